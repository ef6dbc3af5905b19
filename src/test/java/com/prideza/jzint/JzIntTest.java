/*
 * Robolectric tests of JzInt's bitmap output: each test builds a JzintSymbol through symbol(),
 * calls JzInt.create directly or through withText, then reads pixels back. Text is found by
 * textRows, which takes the middle row as a pure bar row and keeps only the rows of the top or
 * bottom fifth that differ from it. textIn and textSpan then look for dark pixels in those rows.
 * Further tests cover sampled scaling, the GS1 check digit and the per-symbology validity check.
 */
package com.prideza.jzint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JzIntTest {

    private static JzintSymbol symbol(int symbology, int width, int height) {
        JzintSymbol symbol = new JzintSymbol();
        symbol.symbology = symbology;
        symbol.width = width;
        symbol.height = height;
        return symbol;
    }

    /**
     * Fixes the third argument to null and the fifth to true, as the README example does, so each
     * test varies only symbol, text, removeBlank, location and alignment.
     */
    private static Bitmap withText(JzintSymbol symbol, String content, boolean removeBlank, int textLocation, int textAlignment) {
        return JzInt.create(symbol, content, null, removeBlank, true, textLocation, textAlignment);
    }

    private static int[] row(Bitmap bitmap, int y) {
        int[] pixels = new int[bitmap.getWidth()];
        // The stride equals the width and one row is read, so the array holds exactly that row's
        // width values.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
        return pixels;
    }

    private static boolean isDark(int pixel) {
        // Needs both alpha above 128 and red below 128, so transparent background (alpha 0) and
        // white both count as light, while opaque black (alpha 255, red 0) counts as dark.
        return Color.alpha(pixel) > 128 && Color.red(pixel) < 128;
    }

    /** The rows of the first or last fifth of the bitmap that differ from its middle (bar) row. */
    private static int[][] textRows(Bitmap bitmap, boolean top) {
        // For a 120 px bitmap the band is 24 rows, and the bottom band runs from row 96 to 119.
        // Rows equal to the middle row are dropped, so bars that reach into the band are not taken
        // for text.
        int[] bars = row(bitmap, bitmap.getHeight() / 2);
        int band = bitmap.getHeight() / 5;
        int from = top ? 0 : bitmap.getHeight() - band;
        return IntStream.range(from, from + band).mapToObj(y -> row(bitmap, y)).filter(r -> !Arrays.equals(r, bars)).toArray(int[][]::new);
    }

    private static boolean textIn(Bitmap bitmap, boolean top) {
        return Arrays.stream(textRows(bitmap, top)).flatMapToInt(Arrays::stream).anyMatch(JzIntTest::isDark);
    }

    /** The first and last dark columns of the bottom text rows. */
    private static int[] textSpan(Bitmap bitmap) {
        // With no dark pixel the span stays {width, -1}, which fails every span assertion below.
        int first = bitmap.getWidth();
        int last = -1;
        for (int[] pixels : textRows(bitmap, false)) {
            for (int x = 0; x < pixels.length; x++) {
                if (isDark(pixels[x])) {
                    first = Math.min(first, x);
                    last = Math.max(last, x);
                }
            }
        }
        return new int[]{first, last};
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
    }

    @Test
    public void createGivesDarkBarsOnTransparentBackgroundAtZintSize() {
        Bitmap ean13 = JzInt.create(symbol(13, 0, 0), "123456789012");
        assertSize(226, 116, ean13);  // 113 modules of 2 px
        Bitmap code128 = JzInt.create(symbol(20, 0, 0), "ABC");
        assertSize(136, 116, code128);  // start, 3 characters, check: 11 modules each; stop: 13
        for (Bitmap bitmap : new Bitmap[]{ean13, code128}) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Drawn without text, every pixel must be exactly transparent or black, with no grey
            // from smoothing, and the bottom-right pixel must be transparent.
            assertTrue(Arrays.stream(pixels).allMatch(p -> p == Color.TRANSPARENT || p == Color.BLACK));
            assertTrue(Arrays.stream(pixels).anyMatch(p -> p == Color.BLACK));
            assertEquals(Color.TRANSPARENT, pixels[pixels.length - 1]);
        }
    }

    @Test
    public void refusedTextGivesNull() {
        // EAN-13 takes digits only, so letters make create return null.
        assertNull(JzInt.create(symbol(13, 0, 0), "12AB"));
        JzintSymbol symbol = symbol(13, 200, 150);
        assertNull(withText(symbol, "12AB", false, JzInt.TEXT_LOCATION_BOTTOM, JzInt.TEXT_ALIGNMENT_CENTER));
        // the caller's symbol gets its values back
        assertTrue(symbol.show_hrt == 1 && symbol.width == 200 && symbol.height == 150);
    }

    @Test
    public void scaleSampleBitmapKeepsEdgesSharp() {
        // A black and a white pixel scaled by three each way must give three black and three white
        // columns in every row, with no blended pixel between them.
        Bitmap source = Bitmap.createBitmap(new int[]{Color.BLACK, Color.WHITE}, 2, 1, Bitmap.Config.ARGB_8888);
        Bitmap scaled = JzInt.scaleSampleBitmap(source, 6, 3);
        assertSize(6, 3, scaled);
        for (int y = 0; y < 3; y++) {
            int[] expected = {Color.BLACK, Color.BLACK, Color.BLACK, Color.WHITE, Color.WHITE, Color.WHITE};
            assertTrue(Arrays.equals(expected, row(scaled, y)));
        }
    }

    @Test
    public void normalTextStandsWhereTextLocationPutsIt() {
        // Each case gives a location, whether text is expected in the top band, and whether it is
        // expected in the bottom band; TEXT_LOCATION_NONE expects neither.
        int[][] cases = {{JzInt.TEXT_LOCATION_TOP, 1, 0}, {JzInt.TEXT_LOCATION_BOTTOM, 0, 1}, {JzInt.TEXT_LOCATION_NONE, 0, 0}};
        for (int[] c : cases) {
            Bitmap bitmap = withText(symbol(20, 300, 120), "ABC123", false, c[0], JzInt.TEXT_ALIGNMENT_CENTER);
            assertSize(300, 120, bitmap);
            assertEquals("top text, location " + c[0], c[1] == 1, textIn(bitmap, true));
            assertEquals("bottom text, location " + c[0], c[2] == 1, textIn(bitmap, false));
        }
    }

    @Test
    public void textAlignmentPlacesTheText() {
        int[] left = textSpan(withText(symbol(20, 300, 120), "ABC123", false, JzInt.TEXT_LOCATION_BOTTOM, JzInt.TEXT_ALIGNMENT_LEFT));
        int[] center = textSpan(withText(symbol(20, 300, 120), "ABC123", false, JzInt.TEXT_LOCATION_BOTTOM, JzInt.TEXT_ALIGNMENT_CENTER));
        int[] right = textSpan(withText(symbol(20, 300, 120), "ABC123", false, JzInt.TEXT_LOCATION_BOTTOM, JzInt.TEXT_ALIGNMENT_RIGHT));
        int[] justify = textSpan(withText(symbol(20, 300, 120), "ABC123", false, JzInt.TEXT_LOCATION_BOTTOM, JzInt.TEXT_ALIGNMENT_JUSTIFY));
        // On a 300 px width, left text must start before column 5 and right text must end after
        // column 294.
        assertTrue(left[0] < 5 && right[1] > 294);
        // Centred text must have first plus last near 299, so its midpoint lies near 149.5, and it
        // must start between the left and the right text.
        assertTrue(left[0] < center[0] && center[0] < right[0] && Math.abs(center[0] + center[1] - 299) < 5);
        // Justified text must start at the left edge and span more than twice the width of the
        // centred text.
        assertTrue(justify[0] < 5 && justify[1] - justify[0] > 2 * (center[1] - center[0]));
    }

    @Test
    public void outOfRangeLocationAndAlignmentFallBackToBottomCenter() {
        // 7 and -1 match no location or alignment constant, and the result must equal the
        // bottom-centre bitmap pixel for pixel.
        Bitmap fallback = withText(symbol(20, 300, 120), "ABC123", false, 7, -1);
        assertTrue(fallback.sameAs(withText(symbol(20, 300, 120), "ABC123", false, JzInt.TEXT_LOCATION_BOTTOM, JzInt.TEXT_ALIGNMENT_CENTER)));
    }

    @Test
    public void eanTextAndRemoveBlankWidth() {
        // Each case gives text, removeBlank and width. The untrimmed widths, 226 for EAN-13 and
        // 162 for EAN-8, are zint's own; the trimmed widths are 14 and 28 px narrower.
        Object[][] cases = {{"123456789012", false, 226}, {"123456789012", true, 212}, {"1234567", false, 162}, {"1234567", true, 134}};
        for (Object[] c : cases) {
            Bitmap bitmap = withText(symbol(13, (int) c[2], 150), (String) c[0], (boolean) c[1], JzInt.TEXT_LOCATION_BOTTOM, JzInt.TEXT_ALIGNMENT_CENTER);
            assertSize((int) c[2], 150, bitmap);
            // trimmed, the bars reach the right edge; else the blank margin stands there
            assertEquals(c[1], isDark(bitmap.getPixel(bitmap.getWidth() - 1, 75)));
            assertTrue(textIn(bitmap, false));
            assertFalse(textIn(bitmap, true));
        }
    }

    @Test
    public void upcText() {
        // UPC-A (34) takes 11 digits and UPC-E (37) takes 7, each drawn at its untrimmed width.
        Bitmap upcA = withText(symbol(34, 226, 150), "12345678901", false, JzInt.TEXT_LOCATION_BOTTOM, JzInt.TEXT_ALIGNMENT_CENTER);
        Bitmap upcE = withText(symbol(37, 134, 150), "0123450", false, JzInt.TEXT_LOCATION_BOTTOM, JzInt.TEXT_ALIGNMENT_CENTER);
        assertSize(226, 150, upcA);
        assertSize(134, 150, upcE);
        assertTrue(textIn(upcA, false) && textIn(upcE, false));
        // UPC-E's check digit (right of module 101) is that of the expanded UPC-A number:
        // 01200000345 and 00090100005 both give 5
        Bitmap sameCheck = withText(symbol(37, 134, 150), "0009015", false, JzInt.TEXT_LOCATION_BOTTOM, JzInt.TEXT_ALIGNMENT_CENTER);
        // Crops columns 120 to 133 of both bitmaps, the rightmost 14 of 134, and compares them, so
        // two different inputs must draw the same check digit there.
        assertTrue(Bitmap.createBitmap(upcE, 120, 0, 14, 150).sameAs(Bitmap.createBitmap(sameCheck, 120, 0, 14, 150)));
    }

    @Test
    public void itf14TextWithBarsRescaledToHeight() {
        // ITF-14 (89) takes 13 digits. A 20 px font is set so that the text is drawn at that size
        // while the bars are rescaled to fit the 100 px height.
        JzintSymbol symbol = symbol(89, 330, 100);
        symbol.fontsize = 20;
        Bitmap bitmap = withText(symbol, "1234567890123", false, JzInt.TEXT_LOCATION_BOTTOM, JzInt.TEXT_ALIGNMENT_CENTER);
        assertSize(330, 100, bitmap);
        // the 14 digits, check digit included, stand centred
        int[] span = textSpan(bitmap);
        // first plus last near 329 puts the text midpoint near 164.5, the centre of 330 columns.
        assertTrue(span[0] > 0 && Math.abs(span[0] + span[1] - 329) < 4);
    }

    @Test
    public void noHumanReadableTextGivesBarcodeAtAskedSize() {
        JzintSymbol symbol = symbol(20, 300, 100);
        symbol.show_hrt = 0;
        Bitmap bitmap = withText(symbol, "ABC123", false, JzInt.TEXT_LOCATION_BOTTOM, JzInt.TEXT_ALIGNMENT_CENTER);
        assertSize(300, 100, bitmap);
        assertFalse(textIn(bitmap, true) || textIn(bitmap, false));
        // at zint's own width, a new height alone still scales
        symbol = symbol(20, 0, 50);
        symbol.show_hrt = 0;
        bitmap = withText(symbol, "ABC123", false, JzInt.TEXT_LOCATION_BOTTOM, JzInt.TEXT_ALIGNMENT_CENTER);
        // The expected width is taken from an unscaled create of the same text, so only the height
        // changes.
        assertSize(JzInt.create(symbol(20, 0, 0), "ABC123").getWidth(), 50, bitmap);
    }

    @Test
    public void getCheckBitIsGs1Mod10() {
        // GS1 weights from the right are 3, 1, 3 and so on: 3·3+9+3·3+3+3·3+1+8·3+3+6·3+0+0·3+4 =
        // 89, and (10 − 89 mod 10) mod 10 = 1.
        assertEquals(1, JzInt.getCheckBit("400638133393"));
        // A letter among the digits is expected to give 0.
        assertEquals(0, JzInt.getCheckBit("4006381333a3"));
    }

    @Test
    public void isValidBarcodeTextFollowsEachSymbology() {
        // Null and empty text fail for any symbology, even 58, which accepts "any text" further
        // down.
        assertFalse(JzInt.isValidBarcodeText(null, 20));
        assertFalse(JzInt.isValidBarcodeText("", 58));
        // Code 39 (8) accepts capitals, digits, space and - $ / + %, and refuses lower case.
        assertTrue(JzInt.isValidBarcodeText("CODE-39 $/+%", 8));
        assertFalse(JzInt.isValidBarcodeText("code39", 8));
        // Code 128 (20) accepts printable ASCII and refuses é.
        assertTrue(JzInt.isValidBarcodeText("Code 128!", 20));
        assertFalse(JzInt.isValidBarcodeText("\u00e9", 20));
        // EAN (13) takes exactly 7 or 12 digits; 8 digits or a letter fail.
        assertTrue(JzInt.isValidBarcodeText("1234567", 13) && JzInt.isValidBarcodeText("123456789012", 13));
        assertFalse(JzInt.isValidBarcodeText("12345678", 13) || JzInt.isValidBarcodeText("12345a7", 13));
        assertTrue(JzInt.isValidBarcodeText("1234567890123", 89));
        assertFalse(JzInt.isValidBarcodeText("123456789012", 89));
        assertTrue(JzInt.isValidBarcodeText("12345678901", 34));
        assertFalse(JzInt.isValidBarcodeText("1234567890", 34));
        // UPC-E needs 7 digits starting with 0 or 1, so a leading 2 or a 6-digit text fails.
        assertTrue(JzInt.isValidBarcodeText("0123456", 37) && JzInt.isValidBarcodeText("1123456", 37));
        assertFalse(JzInt.isValidBarcodeText("2123456", 37) || JzInt.isValidBarcodeText("012345", 37));
        assertTrue(JzInt.isValidBarcodeText("any text", 58));
    }
}
