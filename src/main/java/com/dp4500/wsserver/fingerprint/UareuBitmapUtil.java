/*
 * Turns a row-major 8-bit grayscale buffer into an opaque ARGB_8888 Bitmap.
 */
package com.dp4500.wsserver.fingerprint;

import android.graphics.Bitmap;

public final class UareuBitmapUtil {

    private UareuBitmapUtil() {
    }

    public static Bitmap bitmapFromGrayscale(byte[] pixels, int width, int height) {
        int numPixels = width * height;
        // Returns null for a null or too-short buffer; bytes beyond width*height are ignored.
        if (pixels == null || pixels.length < numPixels) {
            return null;
        }
        int[] argb = new int[numPixels];
        int i = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Masking makes the signed byte unsigned, so -1 becomes 255, giving white
                // 0xffffffff.
                int g = pixels[i] & 0xff;
                argb[i++] = 0xff000000 | (g << 16) | (g << 8) | g;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }
}
