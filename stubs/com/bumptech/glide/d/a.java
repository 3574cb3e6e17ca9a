/*
 * Stand-in for the shrunk name "com.bumptech.glide.d.a" under which the app writes its Glide module
 * (com.bumptech.glide.module.GlideModule, Glide 3.7.0). A module implements a(f_2) to set its
 * options; Glide's own applyOptions call hands them on to the real GlideBuilder.
 */
package com.bumptech.glide.d;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.f_2;
import com.bumptech.glide.module.GlideModule;

public interface a extends GlideModule {

    /** applyOptions under its shrunk name: the module sets the options it wants on builder. */
    void a(f_2 builder);

    @Override
    default void applyOptions(Context context, GlideBuilder builder) {
        f_2 options = new f_2();
        a(options);
        if (options.g != null) {
            builder.setDecodeFormat(options.g);
        }
    }

    /** The app registers no components of its own. */
    @Override
    default void registerComponents(Context context, Glide glide) {
    }
}
