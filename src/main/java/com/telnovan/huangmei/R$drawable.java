package com.telnovan.huangmei;

/** The drawables that the screens import under this package; aapt makes them in com.couplower.guang.R. */
public final class R$drawable {
    public static final int face_off = com.couplower.guang.R.drawable.face_off;
    public static final int ic_face_watermark = com.couplower.guang.R.drawable.ic_face_watermark;
}
