package com.prideza.jzint;

/**
 * What encodeBarcode returns: width x height pixels, three bytes (red, green, blue) each, row by row.
 */
public class BitmapResult {
    private final int width;
    private final int height;
    private final byte[] pixels;

    public BitmapResult(int width, int height, byte[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getPixels() {
        return pixels;
    }
}
