/*
 * Copies the bitmap's pixels into an int array and blurs rows and then columns, three times over,
 * each pass a running-sum box average. The result goes into a new ARGB_8888 bitmap. Three box
 * passes together come close to a Gaussian blur. A null source returns null.
 */
package com.calbelix.ioslocker15.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Box blur in plain Java: three passes of a sliding-window average, across and then down.
 */
public class ImageBlur {

    public static Bitmap blurBitmap(Context context, Bitmap source, int radius) {
        if (source == null) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        int[] buffer = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            // Row pass: length w, h lines, step 1 along a row and w between rows. It writes into
            // buffer, and the column pass writes back into pixels, so after the loop pixels holds
            // the blurred image.
            blurLines(pixels, buffer, w, h, 1, w, radius);
            // Column pass: length h, w lines, step w down a column and 1 between columns.
            blurLines(buffer, pixels, h, w, w, 1, radius);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Averages each line of `in` over a window of 2 * radius + 1 pixels (clamped at the edges).
     * `step` moves along a line, `lineStep` from one line to the next.
     */
    private static void blurLines(int[] in, int[] out, int length, int lines, int step, int lineStep, int radius) {
        // With radius 2 the window is 5: each output is the sum of five inputs divided by 5, and
        // the edge pixel is repeated where the window runs off the line.
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            // Primes the sums with the window centred on position 0; indexes below 0 clamp to the
            // first pixel.
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                // >>> keeps alpha unsigned; the other channels are masked with & 0xff.
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Writes the current average, then slides the window: the pixel at i + radius + 1
                // is added and the one at i - radius dropped. Each pixel therefore costs the same
                // work whatever the radius. Integer division truncates.
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int add = in[start + clamp(i + radius + 1, length) * step];
                int drop = in[start + clamp(i - radius, length) * step];
                a += (add >>> 24) - (drop >>> 24);
                r += ((add >> 16) & 0xff) - ((drop >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((drop >> 8) & 0xff);
                b += (add & 0xff) - (drop & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
