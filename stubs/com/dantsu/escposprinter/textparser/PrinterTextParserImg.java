/*
 * Stand-in for the ESC/POS Bluetooth printer library that MainActivity was written against, which no
 * registry here serves. Encodes a picture for EscPosPrinter's <img> tag: the width as four hex digits,
 * then each row one bit a pixel, set where the pixel is dark.
 */
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dantsu.escposprinter.EscPosPrinter;

public class PrinterTextParserImg {
    public static String bitmapToHexadecimalString(EscPosPrinter printer, Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int width = bitmap.getWidth();
        StringBuilder hex = new StringBuilder(String.format("%04x", width));
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x0 = 0; x0 < width; x0 += 8) {
                int bits = 0;
                for (int x = x0; x < x0 + 8; x++) {
                    int pixel = x < width ? bitmap.getPixel(x, y) : Color.WHITE;
                    boolean dark = Color.alpha(pixel) >= 128 && Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 384;
                    bits = bits << 1 | (dark ? 1 : 0);
                }
                hex.append(String.format("%02x", bits));
            }
        }
        return hex.toString();
    }
}
