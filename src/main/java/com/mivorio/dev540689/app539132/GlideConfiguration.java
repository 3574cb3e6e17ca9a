package com.mivorio.dev540689.app539132;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // PREFER_ARGB_8888 asks for 32-bit pixels, four bytes each.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
