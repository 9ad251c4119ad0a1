package com.mivorio.dev614087.app989995;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{
    @Override
    public final void a(f_2 builder)
    {
        // Prefers ARGB_8888 decoding, which keeps full colour and alpha per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
