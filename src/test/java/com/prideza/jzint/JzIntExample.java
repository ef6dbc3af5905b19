package com.prideza.jzint;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: an app's call of JzInt, with Robolectric as the Android host. Left out of the
 * plain test run; run it with
 * mvn -B -q test -Dtest=JzIntExample -Dsymbology=13 -Dtext=123456789012 -Dout=ean13.png
 * (also -Dlocation, -Dalignment, -Dwidth, -Dheight).
 */
@RunWith(RobolectricTestRunner.class)
public class JzIntExample {

    @Test
    public void writeBarcode() throws IOException {
        int symbology = Integer.getInteger("symbology", 20);
        String text = System.getProperty("text", "JZINT-123");
        if (!JzInt.isValidBarcodeText(text, symbology)) {
            System.out.println("\"" + text + "\" is not a valid text for symbology " + symbology + "; nothing written");
            return;
        }
        JzintSymbol symbol = new JzintSymbol();
        symbol.symbology = symbology;
        symbol.width = Integer.getInteger("width", 0);
        symbol.height = Integer.getInteger("height", 0);
        Bitmap bitmap = JzInt.create(symbol, text, null, false, true,
                Integer.getInteger("location", JzInt.TEXT_LOCATION_BOTTOM), Integer.getInteger("alignment", JzInt.TEXT_ALIGNMENT_CENTER));
        if (bitmap == null) {
            System.out.println("the encoder refuses \"" + text + "\" for symbology " + symbology + "; nothing written");
            return;
        }
        String out = System.getProperty("out", "barcode.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println(out + ": " + bitmap.getWidth() + " x " + bitmap.getHeight());
    }
}
