package com.ixlerel.dev5820.app636799;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {

    /**
     * Only the decode format is set here; other builder fields are untouched.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Decode images as ARGB_8888 where possible.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
