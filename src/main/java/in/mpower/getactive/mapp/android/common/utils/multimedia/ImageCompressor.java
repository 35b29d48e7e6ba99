/*
 * Shrinks an image file to at most 1280 pixels on its longer side and writes it as an 80-quality
 * JPEG in the app cache's compressed folder, returning the new file. The work runs inside a
 * single-item Flowable, so it happens on whichever scheduler the caller subscribes on. A file that
 * does not decode as an image ends the Flowable with an IOException.
 */
package in.mpower.getactive.mapp.android.common.utils.multimedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import io.reactivex.Flowable;

/**
 * Re-encodes a picked image as a JPEG no larger than 1280 px on its longer side, in the cache.
 */
public class ImageCompressor {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 80;
    private final Context context;

    public ImageCompressor(Context context) {
        this.context = context;
    }

    public Flowable<File> compressToFileAsFlowable(File file) {
        return Flowable.fromCallable(() -> compressToFile(file));
    }

    private File compressToFile(File file) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while the halved result would still reach 1280. A 4000 px side
        // stops at 2 and decodes to about 2000 px, which the exact scale below then brings to
        // 1280.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("Not an image: " + file);
        }
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        File dir = new File(context.getCacheDir(), "compressed");
        dir.mkdirs();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Keeps the name before the last dot, so photo.png becomes photo.jpg, and a later file
        // with the same base name overwrites an earlier output. A leading-dot name such as .hidden
        // keeps its whole name.
        File out = new File(dir, (dot > 0 ? name.substring(0, dot) : name) + ".jpg");
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os);
        }
        return out;
    }
}
