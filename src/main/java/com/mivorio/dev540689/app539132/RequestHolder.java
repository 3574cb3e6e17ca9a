package com.mivorio.dev540689.app539132;

import com.bumptech.glide.request.Request;

/**
 * Interface for holders that can store and retrieve a request.
 */
public interface RequestHolder {
    /**
     * Store a request in the holder.
     * @param request request to store
     */
    void setRequest(Request request);

    /**
     * Retrieve the request stored in this holder.
     * @return request
     */
    Request getRequest();
}
