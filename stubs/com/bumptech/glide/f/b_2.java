/*
 * Stand-in for the shrunk name "com.bumptech.glide.f.b_2": Glide's request
 * (com.bumptech.glide.request.Request, Glide 3.7.0), the type a RequestHolder stores.
 */
package com.bumptech.glide.f;

import com.bumptech.glide.request.Request;

public interface b_2 extends Request {
}
