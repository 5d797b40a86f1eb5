package com.garvelin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decodes bitmaps at no more than the size they are shown at, so large images and backgrounds
 * do not take more memory than the screen needs.
 */
public class BitmapUtils {

    /**
     * Decodes a drawable resource sampled down to the screen size of context.
     */
    public static Bitmap decodeSampledBitmapFromResource(Context context, int resId) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);

        options.inSampleSize = calculateInSampleSize(options, metrics.widthPixels, metrics.heightPixels);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /**
     * Decodes the image file at path sampled down towards reqWidth x reqHeight. Null when the
     * file is missing or not an image.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes the largest centred square of the image at srcPath to destPath as a JPEG. An image
     * that is already square is written unchanged in size.
     *
     * @throws IOException when srcPath cannot be decoded or destPath cannot be written
     */
    public static void centreSquareCrop(String srcPath, String destPath) throws IOException {
        Bitmap source = srcPath == null ? null : BitmapFactory.decodeFile(srcPath);
        if (source == null) {
            throw new IOException("Cannot decode image: " + srcPath);
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int side = Math.min(width, height);
        Bitmap square = Bitmap.createBitmap(source, (width - side) / 2, (height - side) / 2, side, side);

        FileOutputStream out = new FileOutputStream(destPath);
        try {
            square.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } finally {
            FileUtils.closeSafely(out);
        }
    }

    /**
     * The largest power of two that keeps both sides at or above the requested size. A
     * requested side of 0 or less (e.g. a view not yet measured) sets no limit on that side.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int width = options.outWidth;
        int height = options.outHeight;
        if (reqWidth <= 0 && reqHeight <= 0) {
            return inSampleSize;
        }
        while ((reqWidth <= 0 || width / (inSampleSize * 2) >= reqWidth)
                && (reqHeight <= 0 || height / (inSampleSize * 2) >= reqHeight)) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
