package com.mivorio.dev540689.app539132;

import com.bumptech.glide.f.b_2;

/**
 * Interface for holders that can store and retrieve a request.
 */
public interface RequestHolder {
    /**
     * Store a request in the holder.
     * @param request request to store
     */
    void setRequest(b_2 request);

    /**
     * Retrieve the request stored in this holder.
     * @return request
     */
    b_2 getRequest();
}
