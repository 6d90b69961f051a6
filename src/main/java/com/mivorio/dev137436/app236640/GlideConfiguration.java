package com.mivorio.dev137436.app236640;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Glide decodes images as full 32-bit ARGB rather than its lower-memory default format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
