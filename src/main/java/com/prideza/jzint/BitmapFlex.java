package com.prideza.jzint;

import android.graphics.Bitmap;

/**
 * Scales by sampling the source's pixels, without filtering, so bar edges stay sharp.
 */
public class BitmapFlex {

    public static Bitmap flex(Bitmap source, int destWidth, int destHeight) {
        return Bitmap.createScaledBitmap(source, destWidth, destHeight, false);
    }
}
