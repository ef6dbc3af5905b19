package com.prideza.jzint;

/**
 * The Java side of zint's zint_symbol, with its field names. The native encoder reads symbology,
 * show_hrt, height (in modules, when positive) and fgcolour; JzInt's text drawing reads width,
 * height (in pixels) and fontsize.
 */
public class JzintSymbol {
    public int symbology = 20;  // Code 128, zint's default
    public int show_hrt = 1;
    public int width;
    public int height;
    public int fontsize;
    /** ASCII hex, "RRGGBB" or "RRGGBBAA". */
    public byte[] fgcolour = "000000".getBytes();
}
