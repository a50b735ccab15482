/*
 * Decodes an image file into a bitmap downsampled toward a requested width and height. A first
 * decode reads only the file's dimensions, computeSampleSize turns them into an integer sample
 * size, and a second decode loads the pixels at that size in ARGB_8888.
 */
package com.lorrazo.cclebook.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Thumbnail {
    public static Bitmap getBitmap(String url, int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url, options);

        options.inSampleSize = computeSampleSize(options, w, h);

        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(url, options);

    }

    /**
     * Starts from the larger of the width and height ratios, then lowers it by one for each side
     * that would come out smaller than requested. Example: a 1000 x 600 image for 400 x 400 gives
     * ratios 2.5 and 1.5; the height at 2.5 would be 240, below 400, so the scale becomes 1.5 and
     * rounds to 2. A ratio that rounds to 0, from an image under half the target on both sides,
     * becomes 1.
     */
    static int computeSampleSize(BitmapFactory.Options options, int w, int h) {
        float scale = 1;
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;

        float wr = (float) outWidth / w;
        float hr = (float) outHeight / h;
        scale = Math.max(wr, hr);

        int round = Math.round(scale);
        if (round == 0) {
            round = 1;
        } else {
            if (scale > 1) {
                if (outWidth > w && outWidth / scale < w)
                    scale--;
                if (outHeight > h && outHeight / scale < h)
                    scale--;
            }
            System.out.println("candidate" + wr + "  " + hr + "  " + Math.round(scale));
            round = Math.round(scale);
        }
        return round;

    }
}
