package com.mivorio.dev842139.app1005919;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder options) {
        // Assigns the builder's g the ARGB_8888 preference, leaving other options unchanged.
        options.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
