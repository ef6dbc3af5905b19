/*
 * Turns barcode text into Android bitmaps by calling the native encodeBarcode, from the zbcode
 * library loaded when the class initialises, and then, for several symbologies, drawing the
 * human-readable digits with a Canvas. The two-argument create converts the native RGB byte
 * triplets into ARGB pixels and makes pure white transparent. The seven-argument create zeroes the
 * symbol's show_hrt, width and height, runs that plain encode, then restores them, taking the
 * plain bitmap's size wherever width or height was not positive. With text off it only scales;
 * otherwise drawBarcodeText dispatches on symbol.symbology to a routine that places the text,
 * appending a getCheckBit digit where that routine draws one, and most routines then crop or pad
 * rows to reach symbol.height. The JzintSymbol is shared mutable state: every drawing routine
 * reads its width, height and fontsize, and a call may leave them changed.
 */
package com.prideza.jzint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Arrays;

public class JzInt {

    static {
        // Runs once when the class is first initialised; if the library cannot be loaded, class
        // initialisation fails with an UnsatisfiedLinkError rather than at the first native call.
        System.loadLibrary("zbcode");
    }

    private static final String TAG = "JzInt";

    /**
     * Fields used to position the barcode number relative to the barcode.
     */
    public static final int TEXT_LOCATION_NONE = 0x00;
    /**
     * The full create replaces any value outside NONE..BOTTOM with BOTTOM. NONE is honoured only
     * by drawNormalText and drawITF14Text, which then just scale the plain barcode; the
     * fixed-layout routines always draw their digits at the bottom.
     */
    public static final int TEXT_LOCATION_TOP = 0x01;
    public static final int TEXT_LOCATION_BOTTOM = 0x02;

    /**
     * Fields used to align the barcode number within the barcode width.
     */
    public static final int TEXT_ALIGNMENT_LEFT = 0x00;
    /**
     * Values outside LEFT..JUSTIFY become CENTER in the full create. Only drawNormalText and
     * drawITF14Text read the alignment; the other routines place each digit group at fixed module
     * offsets.
     */
    public static final int TEXT_ALIGNMENT_CENTER = 0x01;
    public static final int TEXT_ALIGNMENT_RIGHT = 0x02;
    public static final int TEXT_ALIGNMENT_JUSTIFY = 0x03;

    /**
     * Used for CODE_39 and CODE_128 symbologies.
     */
    public static final String DIGITS_CODE_39 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%";
    public static final String DIGITS_CODE_128 = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ`\u00ac!\"\u00a3$%^*()~=#{}[];':,./?/*-_+&#060;&#062;&#064;&#038;";

    private static final boolean DRAW_POSITION_LINE = false;

    /**
     * Generate barcode use specific barcode text.
     *
     * @param symbol  The Jzint symbol.Please check the JzintSymbol class.
     * @param content The barcode text.
     * @return The barcode bitmap, or null if encoding failed.
     */
    public static Bitmap create(JzintSymbol symbol, String content) {
        // A null result is treated as failure and passed to the caller; otherwise the result
        // carries the size and a pixel buffer that the loop below reads three bytes per pixel.
        BitmapResult result = encodeBarcode(symbol, content);
        if (result == null) {
            Log.d(TAG, "generate barcode failed");
            return null;
        }

        Bitmap bmp = Bitmap.createBitmap(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);
        byte[] rgb = result.getPixels();
        // One ARGB int per pixel; the loop steps i by three bytes and j by one pixel, so rgb is
        // expected to hold width*height RGB triplets in row order.
        int[] colors = new int[bmp.getWidth() * bmp.getHeight()];
        for (int i = 0, j = 0; i < rgb.length; ++j, i += 3) {
            // Each byte is masked with 0xFF because Java bytes are signed: without it a channel
            // such as 0x80 would sign-extend and overwrite the higher channels. Example: bytes
            // 0x12, 0x34, 0x56 give 0xFF123456, fully opaque.
            colors[j] = ((0xFF << 24) | ((rgb[i] & 0xFF) << 16) | ((rgb[i + 1] & 0xFF) << 8) | (rgb[i + 2] & 0xFF));
            // white background becomes transparent
            if (colors[j] == Color.WHITE) {
                // Only exact opaque white (0xFFFFFFFF) matches, so near-white pixels stay opaque.
                colors[j] = Color.TRANSPARENT;
            }

        }
        // The stride equals the bitmap width, so the int array is copied row by row without gaps.
        bmp.setPixels(colors, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return bmp;
    }

    /**
     * Generate barcode use specific barcode text.
     *
     * @param symbol        The Jzint symbol.Please check the JzintSymbol class.
     * @param content       The barcode text.
     * @param typeface      The barcode text's style.
     * @param removeBlank   True to trim the blank area of EAN-8 and EAN-13 barcodes.
     * @param antiAlias     Whether the text is drawn anti-aliased.
     * @param textLocation  The barcode number relative of the barcode.
     * @param textAlignment The barcode number text mode.
     * @return bitmap
     */
    public static Bitmap create(JzintSymbol symbol, String content, Typeface typeface, boolean removeBlank, boolean antiAlias, int textLocation, int textAlignment) {
        // Clamping here means the drawing routines only ever receive the constants defined above;
        // alignment gets the same treatment with CENTER as the fallback.
        if (textLocation < TEXT_LOCATION_NONE || textLocation > TEXT_LOCATION_BOTTOM) {
            textLocation = TEXT_LOCATION_BOTTOM;
        }

        if (textAlignment < TEXT_ALIGNMENT_LEFT || textAlignment > TEXT_ALIGNMENT_JUSTIFY) {
            textAlignment = TEXT_ALIGNMENT_CENTER;
        }

        // These are saved because the plain encode below runs with all three set to zero; they are
        // put back on failure, and on success width and height are replaced by resolved values.
        int show_hrt = symbol.show_hrt;
        int width = symbol.width;
        int height = symbol.height;

        symbol.show_hrt = 0;
        symbol.width = 0;
        symbol.height = 0;

        // Sizes under 8 are raised to 8 on the symbol itself and stay raised after this call
        // returns, even on failure.
        if (symbol.fontsize < 8) {
            symbol.fontsize = 8;
        }

        // generate barcode without text
        Bitmap barcodeWithoutText = create(symbol, content);
        // On a failed encode the three zeroed fields are restored so the caller's symbol keeps its
        // requested size and text flag.
        if (barcodeWithoutText == null) {
            symbol.show_hrt = show_hrt;
            symbol.width = width;
            symbol.height = height;
            return null;
        }

        // A non-positive requested size means the plain bitmap's own size. Example: width 0 and
        // height 80 with a 202x50 plain bitmap resolve to 202x80.
        if (width <= 0) {
            width = barcodeWithoutText.getWidth();
        }
        if (height <= 0) {
            height = barcodeWithoutText.getHeight();
        }

        // From here on the drawing routines read symbol.width and symbol.height as the target
        // size, so the symbol keeps these resolved values rather than the zeros or negatives the
        // caller passed.
        symbol.width = width;
        symbol.height = height;
        symbol.show_hrt = show_hrt;

        // generate barcode with text
        Bitmap barcodeBitmapWithText;
        // With the text flag off no text is drawn; the plain bitmap is returned unchanged when it
        // already has the target size, otherwise stretched to it.
        if (symbol.show_hrt == 0) {
            if (symbol.width == barcodeWithoutText.getWidth() && symbol.height == barcodeWithoutText.getHeight()) {
                // if the image size matches, skip the scale, just return
                barcodeBitmapWithText = barcodeWithoutText;
            } else {
                // try to scale the barcode bitmap
                barcodeBitmapWithText = scaleBitmap(barcodeWithoutText, symbol.width, symbol.height);
            }
        } else {
            // draw word
            barcodeBitmapWithText = drawBarcodeText(symbol, barcodeWithoutText, content, typeface, removeBlank, antiAlias, textLocation, textAlignment);
        }
        return barcodeBitmapWithText;
    }

    /**
     * Hands the bitmap and target size straight to BitmapFlex.flex and returns its result; the
     * Matrix-based scaleBitmap below is the one the drawing routines use.
     */
    public static Bitmap scaleSampleBitmap(Bitmap source, int destWidth, int destHeight) {
        return BitmapFlex.flex(source, destWidth, destHeight);
    }

    /**
     * Returns null for null input and the same instance, not a copy, when the size already
     * matches; otherwise a new bitmap scaled separately on each axis, so the aspect ratio is not
     * kept. Example: 202x50 to 404x60 scales by 2.0 across and 1.2 down.
     */
    private static Bitmap scaleBitmap(Bitmap source, int destWidth, int destHeight) {
        if (source == null) {
            return null;
        }

        if (source.getWidth() == destWidth && source.getHeight() == destHeight) {
            return source;
        }

        Matrix matrix = new Matrix();
        float scaleWidth = (float) destWidth / source.getWidth();
        float scaleHeight = (float) destHeight / source.getHeight();
        matrix.postScale(scaleWidth, scaleHeight);
        // The filter flag turns on bilinear filtering, so at non-integer factors bar edges can
        // come out as intermediate colours.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Returns the input unchanged, at its plain size, when it is null or recycled, when text is
     * off, for a symbology not listed below, or when symbology 13 content is neither 7 nor 12
     * characters, since barcode then stays null.
     */
    private static Bitmap drawBarcodeText(JzintSymbol symbol, Bitmap source, String content, Typeface typeface, boolean removeBlank, boolean antiAlias, int textLocation, int textAlignment) {
        if (source == null || source.isRecycled()) {
            return source;
        }

        if (symbol.show_hrt == 0) {
            return source;
        }

        Bitmap barcode = null;
        // The symbologies grouped first share drawNormalText, which draws the content as one line;
        // the others have dedicated routines that append a check digit, and all but drawITF14Text
        // place digit groups at fixed module offsets.
        switch (symbol.symbology) {
            // symbologies whose text is drawn as a single line
            case 1:
            case 8:
            case 20:
            case 23:
            case 24:
            case 25:
            case 60:
            case 129:
            case 141:
                barcode = drawNormalText(symbol, source, content, typeface, removeBlank, antiAlias, textLocation, textAlignment);
                break;
            // Content length selects the layout: 7 digits go to drawEAN8Text and 12 to
            // drawEAN13Text, each drawing one extra digit from getCheckBit.
            case 13:
                if (content.length() == 7) {
                    barcode = drawEAN8Text(symbol, source, content, typeface, removeBlank, antiAlias);
                } else if (content.length() == 12) {
                    barcode = drawEAN13Text(symbol, source, content, typeface, removeBlank, antiAlias);
                }
                break;
            case 34:
                barcode = drawUPCAText(symbol, source, content, typeface, removeBlank, antiAlias);
                break;
            case 37:
                barcode = drawUPCEText(symbol, source, content, typeface, removeBlank, antiAlias);
                break;
            case 89:
                barcode = drawITF14Text(symbol, source, content, typeface, removeBlank, antiAlias, textLocation, textAlignment);
                break;
            default:
                barcode = source;
                break;
        }

        if (null == barcode) {
            return source;
        }
        return barcode;
    }

    /**
     * Draws the content as one line above or below the bars after scaling the bars to symbol.width
     * and shrinking the font if the text is wider; the combined bitmap is then cropped or padded
     * to the target height.
     */
    private static Bitmap drawNormalText(JzintSymbol symbol, Bitmap source, String content,
                                         Typeface typeface, boolean removeBlank, boolean antiAlias, int textLocation, int textAlignment) {

        // With no text location only a scale to the full target size is done, giving exactly
        // symbol.width x symbol.height.
        if (textLocation == TEXT_LOCATION_NONE) {
            return scaleBitmap(source, symbol.width, symbol.height);
        }

        Paint textPaint = new Paint();
        textPaint.setAntiAlias(antiAlias);
        textPaint.setColor(parseRGBAToColor(symbol));
        // The typeface is applied only when one is given and it differs from the Paint's default,
        // so null keeps the default font.
        if (typeface != null && !typeface.equals(textPaint.getTypeface())) {
            textPaint.setTypeface(typeface);
        }

        textPaint.setStrokeWidth(1.0f);
        textPaint.setTextSize(symbol.fontsize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();

        // Only the width is adjusted here; height is settled after the text is added, so the fit
        // check below compares against the final width.
        if (symbol.width != source.getWidth()) {
            source = scaleBitmap(source, symbol.width, source.getHeight());
        }

        float fontSize = symbol.fontsize;
        float strWidth = textPaint.measureText(content);
        float strHeight = fm.descent - fm.ascent;
        // Too-wide text has its size scaled by the ratio of widths and is measured again. Example:
        // size 20, text 300 px, bitmap 240 px gives size 16.
        if (strWidth > source.getWidth()) {    // content longer than bitmap
            fontSize = fontSize * source.getWidth() / strWidth;
            textPaint.setTextSize(fontSize);
            fm = textPaint.getFontMetrics();
            strWidth = textPaint.measureText(content);
            strHeight = fm.descent - fm.ascent;
        }

        // draw content
        float stringX;
        float stringY;

        float bitMapWidth = source.getWidth();
        // The new canvas is one text line taller than the bars; the cast below truncates a
        // fractional height.
        float bitmapHeight = source.getHeight() + strHeight;

        float bitmapX = 0;
        float bitmapY = 0;

        Bitmap bmpWithText = Bitmap.createBitmap((int) bitMapWidth, (int) bitmapHeight, source.getConfig());
        Canvas canvas = new Canvas(bmpWithText);

        switch (textAlignment) {
            case TEXT_ALIGNMENT_LEFT:
                stringX = 0;
                break;
            case TEXT_ALIGNMENT_RIGHT:
                stringX = bitMapWidth - strWidth;
                break;
            case TEXT_ALIGNMENT_JUSTIFY:
                stringX = 0;
                if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                        && strWidth < bitMapWidth) {
                    // Justify spreads the spare width over the characters as letter spacing in
                    // ems. Example: 240 px width, 200 px text, 10 characters at size 16 give 40 /
                    // 10 / 16 = 0.25 em. Below API 21 setLetterSpacing does not exist, so the text
                    // simply stays left-aligned.
                    textPaint.setLetterSpacing((bitMapWidth - strWidth) / content.length() / fontSize);
                    fm = textPaint.getFontMetrics();
                    strWidth = textPaint.measureText(content);
                    strHeight = fm.descent - fm.ascent;
                }
                break;
            case TEXT_ALIGNMENT_CENTER:
            default:
                stringX = (bitMapWidth - strWidth) / 2;
        }
        // For TOP the bars move down one text height and the baseline sits one descent above that
        // line; any other location puts the bars at the top and the baseline one descent above the
        // bottom edge.
        switch (textLocation) {
            case TEXT_LOCATION_TOP:
                bitmapY = strHeight;
                stringY = strHeight - fm.descent;
                break;
            default:
                stringY = bitmapHeight - fm.descent;
        }

        canvas.drawBitmap(source, bitmapX, bitmapY, null);
        canvas.drawText(content, stringX, stringY, textPaint);

        // resize barcode + text
        // 10 as a tolerance, because we can not get specified heights in sometimes.
        int realHeight = Math.max(Math.max(0, bmpWithText.getHeight() - source.getHeight()) + 10, symbol.height);
        // realHeight is the larger of the text band plus the 10 px tolerance and the requested
        // height. Example: a 130 px bitmap over 110 px bars has a 20 px band, so the minimum is
        // 30; a request of 120 crops 10 rows, one of 150 adds 20.
        if (realHeight == bmpWithText.getHeight()) {
            return bmpWithText;
        } else if (realHeight < bmpWithText.getHeight()) {
            // Cropping keeps the rows holding the text, the top ones for TOP and the bottom ones
            // otherwise, so the bars lose height on the side away from the text.
            if (textLocation == TEXT_LOCATION_TOP) {
                return Bitmap.createBitmap(bmpWithText, 0, 0, bmpWithText.getWidth(), realHeight);
            }
            return Bitmap.createBitmap(bmpWithText, 0, bmpWithText.getHeight() - realHeight, bmpWithText.getWidth(), realHeight);
        } else {
            // Growing repeats the bar edge farthest from the text into the new rows: the last row
            // below for TOP, the first row above otherwise.
            int[] pixels = new int[bmpWithText.getWidth() * realHeight];
            int extraHeight = realHeight - bmpWithText.getHeight();
            if (textLocation == TEXT_LOCATION_TOP) {
                // expand below
                int offset = bmpWithText.getWidth() * bmpWithText.getHeight() - bmpWithText.getWidth();
                // The whole bitmap is copied to the start of the buffer, and offset points at its
                // last row, which the loop repeats into the rows after the image.
                bmpWithText.getPixels(pixels, 0, bmpWithText.getWidth(), 0, 0, bmpWithText.getWidth(), bmpWithText.getHeight());
                int[] pixelColorRow = Arrays.copyOfRange(pixels, offset, offset + bmpWithText.getWidth());
                // write pixels of last line to extra height
                for (int i = extraHeight; i > 0; --i) {
                    // i counts down from extraHeight to 1, filling rows h to realHeight-1 in
                    // order.
                    System.arraycopy(pixelColorRow, 0, pixels, pixels.length - pixelColorRow.length * i, pixelColorRow.length);
                }
            } else {
                // expand above
                int offset = bmpWithText.getWidth() * extraHeight;
                // The bitmap is copied extraHeight rows down, leaving the top rows for the loop to
                // fill with the bitmap's first row, which now sits at offset.
                bmpWithText.getPixels(pixels, offset, bmpWithText.getWidth(), 0, 0, bmpWithText.getWidth(), bmpWithText.getHeight());
                int[] pixelColorRow = Arrays.copyOfRange(pixels, offset, bmpWithText.getWidth() + offset);
                // write pixels of first line to extra height
                for (int i = 0; i < extraHeight; ++i) {
                    System.arraycopy(pixelColorRow, 0, pixels, pixelColorRow.length * i, pixelColorRow.length);
                }
            }
            // Builds a new bitmap from the assembled pixels with the same width and config.
            return Bitmap.createBitmap(pixels, bmpWithText.getWidth(), realHeight, bmpWithText.getConfig());
        }
    }

    /**
     * Lays out an 81-module width with the seven digits split into a group of four and a group of
     * three plus the check digit, optionally trims to 67 modules, and then settles the height.
     */
    private static Bitmap drawEAN8Text(JzintSymbol symbol, Bitmap source, String content,
                                       Typeface typeface, boolean removeBlank, boolean antiAlias) {
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(antiAlias);
        textPaint.setColor(parseRGBAToColor(symbol));

        if (typeface != null && !typeface.equals(textPaint.getTypeface())) {
            textPaint.setTypeface(typeface);
        }

        textPaint.setStrokeWidth(1.0f);

        textPaint.setTextSize(symbol.fontsize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();

        // calculate the word width
        float fontSize = symbol.fontsize;
        float strWidth = textPaint.measureText(content);
        float strHeight = fm.descent - fm.ascent;
        float barcodeWidth;
        // With removeBlank, symbol.width is taken as the trimmed width, so the full width is
        // scaled up by 81/67. Example: width 134 gives 162 and a 2 px module, and the trim below
        // returns to 134.
        if (removeBlank) {
            barcodeWidth = symbol.width * 81 / 67.0f;
        } else {
            barcodeWidth = symbol.width;
        }
        float multiple = barcodeWidth / 81.0f;  // width of one module

        // Room for one digit group, 27 modules less 4 px, compared below with half the measured
        // width of the seven digits.
        float totalWordWidth = 27.0f * multiple - 4.0f;

        // The bars are stretched across to the full width so the module positions used for the
        // text match the bitmap; height is handled at the end.
        if (barcodeWidth != source.getWidth()) {
            source = scaleBitmap(source, (int) barcodeWidth, source.getHeight());
        }

        // Text too wide: from API 21 negative letter spacing removes the excess spread over four
        // characters, capped at 1 em; earlier releases shrink the font instead. Example: a 2 px
        // module gives 50 px of room; a 120 px string has 60 px per half, so spacing at size 20 is
        // -(10 / 4 / 20) = -0.125 em.
        if (totalWordWidth < strWidth / 2.0f) {  // the text content is long
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                float letterSpace = (strWidth / 2.0f - totalWordWidth) / 4.0f / fontSize;
                if (letterSpace >= 1.0f) {
                    letterSpace = 1.0f;
                }
                textPaint.setLetterSpacing(-letterSpace);
            } else {
                fontSize = symbol.fontsize * totalWordWidth / (strWidth / 2.0f);
                textPaint.setTextSize(fontSize);
            }
        } else if (totalWordWidth > strWidth / 2.0f) {  // the text content is short and font size is same
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                textPaint.setLetterSpacing((totalWordWidth - strWidth / 2.0f) / 4.0f / fontSize);
            }
        }
        // Metrics are read again so strHeight follows a shrunk font size.
        fm = textPaint.getFontMetrics();
        strHeight = fm.descent - fm.ascent;

        float bitmapX = 0;
        float bitmapY = 0;

        // The new bitmap is 90% of the bar height plus one text line, so the text band covers the
        // lowest tenth of the bars drawn at the top.
        Bitmap bmpWithText = Bitmap.createBitmap(source.getWidth(), (int) (source.getHeight() * 0.9f + strHeight), source.getConfig());

        Canvas canvas = new Canvas(bmpWithText);
        // The following text uses a baseline of 0.9 times the bar height minus the ascent, putting
        // glyph tops where the band starts; the first four digits start at module 11, the rest
        // plus check digit at module 43. Example: a 2 px module gives x 22 and 86.
        canvas.drawBitmap(source, bitmapX, bitmapY, null);

        // draw text
        canvas.drawText(content.substring(0, 4), multiple * 11.0f, source.getHeight() * 0.9f - fm.ascent, textPaint);
        // draw text and check code
        canvas.drawText(content.substring(4) + getCheckBit(content), multiple * 43.0f, source.getHeight() * 0.9f - fm.ascent, textPaint);

        // The remove blank trim start is(3+1+3)*multiple, and end is 74*multiple.
        if (removeBlank) {
            // Example: a 2 px module starts the trim at x 14 with width 134, matching the
            // requested width.
            bmpWithText = Bitmap.createBitmap(bmpWithText, (int) (multiple * 7.0f), 0, (int) (multiple * 67.0f), bmpWithText.getHeight());
        }

        // Target height is the larger of the band below the bars plus 20% of the bar height and
        // symbol.height. Example: 100 px bars and a 24 px line make a 114 px bitmap with a 14 px
        // band, so the minimum is 34; a request of 120 adds six copies of the top row.
        int realHeight = (int) Math.max(Math.max(0, bmpWithText.getHeight() - source.getHeight()) + source.getHeight() * 0.2f, symbol.height);
        if (realHeight == bmpWithText.getHeight()) {
            return bmpWithText;
        } else if (realHeight < bmpWithText.getHeight()) {
            // Cropping keeps the bottom rows, so the text stays and the bars lose their top.
            return Bitmap.createBitmap(bmpWithText, 0, bmpWithText.getHeight() - realHeight, bmpWithText.getWidth(), realHeight);
        } else {
            int[] pixels = new int[bmpWithText.getWidth() * realHeight];
            int extraHeight = realHeight - bmpWithText.getHeight();
            // expand above
            int offset = bmpWithText.getWidth() * extraHeight;
            bmpWithText.getPixels(pixels, offset, bmpWithText.getWidth(), 0, 0, bmpWithText.getWidth(), bmpWithText.getHeight());
            int[] pixelColorRow = Arrays.copyOfRange(pixels, offset, offset + bmpWithText.getWidth());
            // write pixels of first line to extra height
            for (int i = 0; i < extraHeight; ++i) {
                System.arraycopy(pixelColorRow, 0, pixels, pixelColorRow.length * i, pixelColorRow.length);
            }
            return Bitmap.createBitmap(pixels, bmpWithText.getWidth(), realHeight, bmpWithText.getConfig());
        }
    }

    /**
     * Same scheme as drawEAN8Text on a 113-module width: the first digit sits alone at the left,
     * the next six form one group, the last five plus the check digit the other, and removeBlank
     * trims to 106 modules.
     */
    private static Bitmap drawEAN13Text(JzintSymbol symbol, Bitmap source, String content,
                                        Typeface typeface, boolean removeBlank, boolean antiAlias) {
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(antiAlias);
        textPaint.setColor(parseRGBAToColor(symbol));

        if (typeface != null && !typeface.equals(textPaint.getTypeface())) {
            textPaint.setTypeface(typeface);
        }

        textPaint.setStrokeWidth(1.0f);

        // calculate the text width
        float barcodeWidth = symbol.width;
        if (removeBlank) {
            // With removeBlank, symbol.width is the trimmed width, scaled up by 113/106. Example:
            // width 212 gives 226 and a 2 px module.
            barcodeWidth = barcodeWidth * 113.0f / 106.0f;
        }
        float multiple = barcodeWidth / 113.0f;  // width of one module

        float totalWordWidth = 42.0f * multiple - 4.0f;

        if (barcodeWidth != source.getWidth()) {
            source = scaleBitmap(source, (int) barcodeWidth, source.getHeight());
        }

        textPaint.setTextSize(symbol.fontsize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();

        // calculate text height
        float fontSize = symbol.fontsize;
        float strWidth = textPaint.measureText(content);
        // Width of six average characters, the size of each drawn group, since strWidth spans all
        // twelve digits.
        float groupWidth = strWidth * 6f / content.length();
        float strHeight = fm.descent - fm.ascent;

        // Fitting works as in drawEAN8Text but spreads the difference over six characters.
        if (totalWordWidth < groupWidth) {  // the text content is long and current font size should be scale down
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                float letterSpace = (groupWidth - totalWordWidth) / 6.0f / fontSize;
                if (letterSpace >= 1.0f) {
                    letterSpace = 1.0f;
                }
                textPaint.setLetterSpacing(-letterSpace);
            } else {
                fontSize = symbol.fontsize * totalWordWidth / groupWidth;
                textPaint.setTextSize(fontSize);
            }
        } else if (totalWordWidth > groupWidth) {  // the text content is short and font size is same
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                textPaint.setLetterSpacing((totalWordWidth - groupWidth) / 6.0f / fontSize);
            }
        }
        fm = textPaint.getFontMetrics();
        strHeight = fm.descent - fm.ascent;

        // draw the content
        float bitmapX = 0;
        float bitmapY = 0;

        Bitmap bmpWithText = Bitmap.createBitmap(source.getWidth(), (int) (source.getHeight() * 0.9f + strHeight), source.getConfig());
        Canvas canvas = new Canvas(bmpWithText);
        canvas.drawBitmap(source, bitmapX, bitmapY, null);
        // The lone first digit is centred on module 5.5 using the average character width measured
        // before any spacing or size change. Example: a 2 px module and 10 px characters give x =
        // 11 - 5 = 6.
        canvas.drawText(content.substring(0, 1), multiple * 11.0f / 2.0f - strWidth / content.length() / 2.0f, bmpWithText.getHeight() - fm.descent, textPaint);
        // Digits two to seven start at module 14.
        canvas.drawText(content.substring(1, 7), multiple * 14.0f, bmpWithText.getHeight() - fm.descent, textPaint);
        int check = getCheckBit(content);
        // The last five digits and the check digit start at module 61.
        canvas.drawText(content.substring(7) + check, multiple * 61.0f, bmpWithText.getHeight() - fm.descent, textPaint);

        // keep the left 106 modules, dropping the blank area at the right
        if (removeBlank) {
            // Example: a 2 px module keeps 212 px, the requested width.
            bmpWithText = Bitmap.createBitmap(bmpWithText, 0, 0, (int) (multiple * 106.0f), bmpWithText.getHeight());
        }

        // Height is settled as in drawEAN8Text: crop from the top or repeat the first row upwards.
        int realHeight = (int) Math.max(Math.max(0, bmpWithText.getHeight() - source.getHeight()) + source.getHeight() * 0.2f, symbol.height);
        if (realHeight == bmpWithText.getHeight()) {
            return bmpWithText;
        } else if (realHeight < bmpWithText.getHeight()) {
            return Bitmap.createBitmap(bmpWithText, 0, bmpWithText.getHeight() - realHeight, bmpWithText.getWidth(), realHeight);
        } else {
            int[] pixels = new int[bmpWithText.getWidth() * realHeight];
            int extraHeight = realHeight - bmpWithText.getHeight();
            // expand above
            int offset = bmpWithText.getWidth() * extraHeight;
            bmpWithText.getPixels(pixels, offset, bmpWithText.getWidth(), 0, 0, bmpWithText.getWidth(), bmpWithText.getHeight());
            int[] pixelColorRow = Arrays.copyOfRange(pixels, offset, offset + bmpWithText.getWidth());
            // write pixels of first line to extra height
            for (int i = 0; i < extraHeight; ++i) {
                System.arraycopy(pixelColorRow, 0, pixels, pixelColorRow.length * i, pixelColorRow.length);
            }
            return Bitmap.createBitmap(pixels, bmpWithText.getWidth(), realHeight, bmpWithText.getConfig());
        }
    }

    /**
     * Lays out eleven digits plus the check digit on a 113-module width: first digit at the left
     * edge, groups of five at modules 20 and 59, and the check digit at module 105; the bitmap is
     * not trimmed.
     */
    private static Bitmap drawUPCAText(JzintSymbol symbol, Bitmap source, String content,
                                       Typeface typeface, boolean removeBlank, boolean antiAlias) {
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(antiAlias);
        textPaint.setColor(parseRGBAToColor(symbol));
        if (typeface != null && !typeface.equals(textPaint.getTypeface())) {
            textPaint.setTypeface(typeface);
        }

        textPaint.setStrokeWidth(1.0f);

        float barcodeWidth = symbol.width;
        float multiple = barcodeWidth / 113.0f;  // width of one module

        float totalWordWidth = 34.0f * multiple - 4.0f;

        if (barcodeWidth != source.getWidth()) {
            source = scaleBitmap(source, (int) barcodeWidth, source.getHeight());
        }

        textPaint.setTextSize(symbol.fontsize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();

        float fontSize = symbol.fontsize;
        float strWidth = textPaint.measureText(content);
        // Average width of five characters, the size of each middle group.
        float groupWidth = strWidth * 5f / content.length();
        float strHeight = fm.descent - fm.ascent;

        // Fitting works as in drawEAN8Text but spreads the difference over five characters.
        if (totalWordWidth < groupWidth) {  // the text content is long and current font size should be scale down
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                float letterSpace = (groupWidth - totalWordWidth) / 5.0f / fontSize;
                if (letterSpace >= 1.0f) {
                    letterSpace = 1.0f;
                }
                textPaint.setLetterSpacing(-letterSpace);
            } else {
                fontSize = symbol.fontsize * totalWordWidth / groupWidth;
                textPaint.setTextSize(fontSize);
            }
        } else if (totalWordWidth > groupWidth) {  // the text content is short and font size is same
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                textPaint.setLetterSpacing((totalWordWidth - groupWidth) / 5.0f / fontSize);
            }
        }
        fm = textPaint.getFontMetrics();
        strHeight = fm.descent - fm.ascent;

        float bitmapX = 0;
        float bitmapY = 0;

        Bitmap bmpWithText = Bitmap.createBitmap(source.getWidth(), (int) (source.getHeight() * 0.9f + strHeight), source.getConfig());
        Canvas canvas = new Canvas(bmpWithText);
        canvas.drawBitmap(source, bitmapX, bitmapY, null);
        canvas.drawText(content.substring(0, 1), 0, bmpWithText.getHeight() - fm.descent, textPaint);
        canvas.drawText(content.substring(1, 6), multiple * 20f, bmpWithText.getHeight() - fm.descent, textPaint);
        canvas.drawText(content.substring(6), multiple * 59f, bmpWithText.getHeight() - fm.descent, textPaint);
        // The check digit is computed over all eleven digits. Example: 03600029145 gives 3 * 14 +
        // 16 = 58, so the digit is 2.
        int check = getCheckBit(content);
        canvas.drawText(String.valueOf(check), multiple * 105f, bmpWithText.getHeight() - fm.descent, textPaint);

        // Height is settled as in drawEAN8Text.
        int realHeight = (int) Math.max(Math.max(0, bmpWithText.getHeight() - source.getHeight()) + source.getHeight() * 0.2f, symbol.height);
        if (realHeight == bmpWithText.getHeight()) {
            return bmpWithText;
        } else if (realHeight < bmpWithText.getHeight()) {
            return Bitmap.createBitmap(bmpWithText, 0, bmpWithText.getHeight() - realHeight, bmpWithText.getWidth(), realHeight);
        } else {
            int[] pixels = new int[bmpWithText.getWidth() * realHeight];
            int extraHeight = realHeight - bmpWithText.getHeight();
            // expand above
            int offset = bmpWithText.getWidth() * extraHeight;
            bmpWithText.getPixels(pixels, offset, bmpWithText.getWidth(), 0, 0, bmpWithText.getWidth(), bmpWithText.getHeight());
            int[] pixelColorRow = Arrays.copyOfRange(pixels, offset, offset + bmpWithText.getWidth());
            // write pixels of first line to extra height
            for (int i = 0; i < extraHeight; ++i) {
                System.arraycopy(pixelColorRow, 0, pixels, pixelColorRow.length * i, pixelColorRow.length);
            }
            return Bitmap.createBitmap(pixels, bmpWithText.getWidth(), realHeight, bmpWithText.getConfig());
        }
    }

    /**
     * Lays out seven digits on a 113-module width: the first at the left edge, the remaining six
     * as one group at module 20, and at module 101 a check digit computed from the eleven-digit
     * expansion below.
     */
    private static Bitmap drawUPCEText(JzintSymbol symbol, Bitmap source, String content,
                                       Typeface typeface, boolean removeBlank, boolean antiAlias) {
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(antiAlias);
        textPaint.setColor(parseRGBAToColor(symbol));
        if (typeface != null && !typeface.equals(textPaint.getTypeface())) {
            textPaint.setTypeface(typeface);
        }

        textPaint.setStrokeWidth(1.0f);

        // calculate the text width
        float barcodeWidth = symbol.width;
        float multiple = barcodeWidth / 113.0f;  // width of one module

        float totalWordWidth = 73.0f * multiple - 4.0f;

        if (barcodeWidth != source.getWidth()) {
            source = scaleBitmap(source, (int) barcodeWidth, source.getHeight());
        }

        textPaint.setTextSize(symbol.fontsize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();

        // calculate words' height
        float fontSize = symbol.fontsize;
        float strWidth = textPaint.measureText(content);
        // Six average characters, the width of the main group.
        float groupWidth = strWidth * 6f / content.length();
        float strHeight = fm.descent - fm.ascent;

        if (totalWordWidth < groupWidth) {  // the text content is long and current font size should be scale down
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                float letterSpace = (groupWidth - totalWordWidth) / 6.0f / fontSize;
                if (letterSpace >= 1.0f) {
                    letterSpace = 1.0f;
                }
                textPaint.setLetterSpacing(-letterSpace);
            } else {
                fontSize = symbol.fontsize * totalWordWidth / groupWidth;
                textPaint.setTextSize(fontSize);
            }
        } else if (totalWordWidth > groupWidth) {  // the text content is short and font size is same
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                textPaint.setLetterSpacing((totalWordWidth - groupWidth) / 6.0f / fontSize);
            }
        }
        fm = textPaint.getFontMetrics();
        strHeight = fm.descent - fm.ascent;

        float bitmapX = 0;
        float bitmapY = 0;

        Bitmap bmpWithText = Bitmap.createBitmap(source.getWidth(), (int) (source.getHeight() * 0.9f + strHeight), source.getConfig());
        Canvas canvas = new Canvas(bmpWithText);
        canvas.drawBitmap(source, bitmapX, bitmapY, null);
        canvas.drawText(content.substring(0, 1), 0, bmpWithText.getHeight() - fm.descent, textPaint);
        canvas.drawText(content.substring(1), multiple * 20f, bmpWithText.getHeight() - fm.descent, textPaint);
        // The check digit is that of the UPC-A number that the seven digits expand to.
        String upcA = content;
        // Content of any other length goes to getCheckBit unchanged.
        if (content.length() == 7) {
            char last = content.charAt(6);
            // The last digit picks the expansion, and each branch yields eleven digits. Example:
            // 0123452 ends in 2, so it becomes 012 + 2 + 0000 + 345 = 01220000345, whose check
            // digit is 3.
            upcA = last <= '2' ? content.substring(0, 3) + last + "0000" + content.substring(3, 6)
                    : last == '3' ? content.substring(0, 4) + "00000" + content.substring(4, 6)
                    : last == '4' ? content.substring(0, 5) + "00000" + content.charAt(5)
                    : content.substring(0, 6) + "0000" + last;
        }
        int check = getCheckBit(upcA);
        canvas.drawText(String.valueOf(check), multiple * 101f, bmpWithText.getHeight() - fm.descent, textPaint);

        // Height is settled as in drawEAN8Text.
        int realHeight = (int) Math.max(Math.max(0, bmpWithText.getHeight() - source.getHeight()) + source.getHeight() * 0.2f, symbol.height);
        if (realHeight == bmpWithText.getHeight()) {
            return bmpWithText;
        } else if (realHeight < bmpWithText.getHeight()) {
            return Bitmap.createBitmap(bmpWithText, 0, bmpWithText.getHeight() - realHeight, bmpWithText.getWidth(), realHeight);
        } else {
            int[] pixels = new int[bmpWithText.getWidth() * realHeight];
            int extraHeight = realHeight - bmpWithText.getHeight();
            // expand above
            int offset = bmpWithText.getWidth() * extraHeight;
            bmpWithText.getPixels(pixels, offset, bmpWithText.getWidth(), 0, 0, bmpWithText.getWidth(), bmpWithText.getHeight());
            int[] pixelColorRow = Arrays.copyOfRange(pixels, offset, offset + bmpWithText.getWidth());
            // write pixels of first line to extra height
            for (int i = 0; i < extraHeight; ++i) {
                System.arraycopy(pixelColorRow, 0, pixels, pixelColorRow.length * i, pixelColorRow.length);
            }
            return Bitmap.createBitmap(pixels, bmpWithText.getWidth(), realHeight, bmpWithText.getConfig());
        }
    }

    /**
     * Draws the content plus its check digit as one line like drawNormalText, but fits the bars to
     * symbol.height minus the text height beforehand, so no crop or pad follows.
     */
    private static Bitmap drawITF14Text(JzintSymbol symbol, Bitmap source, String content,
                                        Typeface typeface, boolean removeBlank, boolean antiAlias, int textLocation, int textAlignment) {
        // Without text the bars are just scaled to the full target size.
        if (textLocation == TEXT_LOCATION_NONE) {
            return scaleBitmap(source, symbol.width, symbol.height);
        }
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(antiAlias);
        textPaint.setColor(parseRGBAToColor(symbol));
        if (typeface != null && !typeface.equals(textPaint.getTypeface())) {
            textPaint.setTypeface(typeface);
        }

        textPaint.setStrokeWidth(1.0f);

        textPaint.setTextSize(symbol.fontsize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();

        if (symbol.width != source.getWidth()) {
            source = scaleBitmap(source, symbol.width, source.getHeight());
        }

        // The check digit is appended before measuring so fitting and alignment use the full drawn
        // string: 13 digits become 14.
        content = content + getCheckBit(content);  // the drawn text
        float fontSize = symbol.fontsize;
        float strWidth = textPaint.measureText(content);
        float strHeight = fm.descent - fm.ascent;
        if (strWidth > source.getWidth()) {    // content longer than bitmap
            fontSize = fontSize * source.getWidth() / strWidth;
            textPaint.setTextSize(fontSize);
            fm = textPaint.getFontMetrics();
            strWidth = textPaint.measureText(content);
            strHeight = fm.descent - fm.ascent;
        }

        // Current code resize barcode to make sure the text is shown
        if (symbol.height != source.getHeight() + (int) strHeight) {
            // The bars get symbol.height minus the truncated text height so bars plus text match
            // the request. Example: height 120 with a 22.4 px line gives 98 px bars.
            source = scaleBitmap(source, source.getWidth(), symbol.height - (int) strHeight);
        }

        // draw content
        float stringX;
        float stringY;

        float bitMapWidth = source.getWidth();
        float bitmapHeight = source.getHeight() + strHeight;

        float bitmapX = 0;
        float bitmapY = 0;

        Bitmap bmpWithText = Bitmap.createBitmap((int) bitMapWidth, (int) bitmapHeight, source.getConfig());
        switch (textAlignment) {
            case TEXT_ALIGNMENT_LEFT:
                stringX = 0;
                break;
            case TEXT_ALIGNMENT_RIGHT:
                stringX = bitMapWidth - strWidth;
                break;
            case TEXT_ALIGNMENT_JUSTIFY:
                stringX = 0;
                if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                        && strWidth < bitMapWidth) {
                    // Justify works as in drawNormalText, over the 14 drawn characters.
                    textPaint.setLetterSpacing((bitMapWidth - strWidth) / content.length() / fontSize);
                    fm = textPaint.getFontMetrics();
                    strWidth = textPaint.measureText(content);
                    strHeight = fm.descent - fm.ascent;
                }
                break;
            case TEXT_ALIGNMENT_CENTER:
            default:
                stringX = (bitMapWidth - strWidth) / 2;
        }
        switch (textLocation) {
            case TEXT_LOCATION_TOP:
                bitmapY = strHeight;
                stringY = strHeight - fm.descent;
                break;
            default:
                stringY = bitmapHeight - fm.descent;
        }

        Canvas canvas = new Canvas(bmpWithText);
        canvas.drawBitmap(source, bitmapX, bitmapY, null);
        canvas.drawText(content, stringX, stringY, textPaint);
        // Returned as drawn; its height is the bars plus the text height, truncated.
        return bmpWithText;
    }

    /**
     * Computes a modulo-10 check digit: the rightmost digit and every second one leftwards are
     * summed and tripled, the others are added, and the result is the step up to the next multiple
     * of ten. Example: 1234567 gives (7+5+3+1)*3 + (6+4+2) = 60, so the digit is 0.
     */
    public static int getCheckBit(String content) throws NumberFormatException {
        try {
            int baseCount = content.length();
            int totalCount = 0;
            int c;
            for (int i = baseCount - 1; i >= 0; i -= 2) {
                // Subtracting 48 maps '0'..'9' to 0..9; any other character lands outside that
                // range and is rejected.
                c = content.charAt(i) - 48;
                if (c < 0 || c > 9) {
                    throw new NumberFormatException();
                }
                totalCount += c;
            }
            totalCount *= 3;
            for (int i = baseCount - 2; i >= 0; i -= 2) {
                c = content.charAt(i) - 48;
                if (c < 0 || c > 9) {
                    throw new NumberFormatException();
                }
                totalCount += c;
            }
            // Subtracting from 1000 keeps the operand non-negative for sums up to 1000. Example:
            // sum 37 gives 963 % 10 = 3.
            return (1000 - totalCount) % 10;
        } catch (Exception e) {
            // Every exception, the NumberFormatException for a non-digit and a
            // NullPointerException for null content alike, is printed and 0 returned, so callers
            // never see the declared exception and cannot tell it from a real digit 0. Empty
            // content also yields 0.
            e.printStackTrace();
        }
        return 0;
    }

    private static int parseRGBAToColor(JzintSymbol symbol) {
        byte[] rgb = new byte[symbol.fgcolour.length];
        // Eight bytes are read as RRGGBBAA and rotated to AARRGGBB, the order Color.parseColor
        // takes for eight hex digits. Example: 000000FF becomes #FF000000, opaque black.
        if (rgb.length == 8) {
            System.arraycopy(symbol.fgcolour, 6, rgb, 0, 2);
            System.arraycopy(symbol.fgcolour, 0, rgb, 2, 6);
        } else {
            // Any other length is used as is, so six hex characters give an opaque colour.
            System.arraycopy(symbol.fgcolour, 0, rgb, 0, symbol.fgcolour.length);
        }

        // The bytes become text through the platform default charset; if the result is not a
        // colour Color.parseColor accepts, it throws IllegalArgumentException.
        String color = "#" + new String(rgb);
        return Color.parseColor(color);
    }


    /**
     * Checks content against per-symbology rules; null or empty text fails, and symbologies
     * without a rule accept anything.
     */
    public static boolean isValidBarcodeText(String text, int symbology) {
        if (null == text || text.length() < 1) {
            return false;
        }

        if (symbology == 8) {
            for (char c : text.toCharArray()) {
                // Each character must appear in DIGITS_CODE_39, so lowercase letters fail.
                if (!DIGITS_CODE_39.contains(String.valueOf(c))) {
                    return false;
                }
            }
            return true;
        } else if (symbology == 20) {
            // Only characters up to 127 pass.
            for (char c : text.toCharArray()) {
                if (c > 127) {//ASCII
                    return false;
                }
            }
            return true;
        } else if (symbology == 13) {
            // EAN-8 or EAN-13 without check digit
            return isAllNumber(text) && (text.length() == 7 || text.length() == 12);
        } else if (symbology == 89) {
            // Thirteen digits; drawITF14Text adds the fourteenth.
            return isAllNumber(text) && text.length() == 13;
        } else if (symbology == 34) {
            // Eleven digits; drawUPCAText adds the check digit.
            return isAllNumber(text) && text.length() == 11;
        } else if (symbology == 37) {
            // Seven digits whose first is 0 or 1.
            if (isAllNumber(text) && text.length() == 7) {
                char c = text.charAt(0);
                if (c == '0' || c == '1')
                    return true;
            }
            return false;
        }

        // Symbologies without a rule, including the drawNormalText group apart from 8 and 20, pass
        // unchecked.
        return true;
    }

    /**
     * Accepts only ASCII '0'..'9'; an empty string returns true, but every caller checks the
     * length as well.
     */
    private static boolean isAllNumber(String s) {
        for (char c : s.toCharArray()) {
            if (c < 48 || 57 < c)
                return false;
        }
        return true;
    }

    /**
     * Implemented in the zbcode library; create treats a null return as failure and otherwise
     * reads the pixel bytes as RGB triplets for width x height pixels.
     */
    protected native static BitmapResult encodeBarcode(JzintSymbol symbol, String barcodeText);
}
