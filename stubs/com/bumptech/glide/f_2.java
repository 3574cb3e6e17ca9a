/*
 * Stand-in for the shrunk name "com.bumptech.glide.f_2" (com.bumptech.glide.GlideBuilder, Glide
 * 3.7.0) as a module's applyOptions sees it: the options the module sets, which
 * com.bumptech.glide.d.a hands on to the real GlideBuilder.
 */
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {

    /** GlideBuilder.setDecodeFormat: the bitmap format Glide decodes to; null keeps its default. */
    public DecodeFormat g;
}
