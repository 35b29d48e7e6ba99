/*
 * Produces a blurred copy of a view or a bitmap. A view is first drawn into an ARGB_8888 bitmap;
 * the bitmap is shrunk to a fifth of each side and run through RenderScript's intrinsic blur with
 * radius 24. The result keeps the reduced size.
 */
package in.mpower.getactive.mapp.android.rewards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

public class BlurBuilder {
    // value 0 < X <= 25
    private static final float BLUR_RADIUS = 24f;

    /**
     * Scaling down first makes the blur cheaper and, because the radius is in pixels, wider
     * relative to the image. For example, a 1080x1920 bitmap becomes 216x384.
     */
    private static final float BITMAP_SCALE = 0.2f;

    @SuppressWarnings("unused")
    public static Bitmap getBlurBitmapForView(View view) {
        Bitmap screenshot = getScreenshot(view);
        return getBlurBitmapForImage(view.getContext(), screenshot);
    }

    public static Bitmap getBlurBitmapForImage(Context context, Bitmap sourceBitmap) {
        final int width = Math.round(sourceBitmap.getWidth() * BITMAP_SCALE);
        final int height = Math.round(sourceBitmap.getHeight() * BITMAP_SCALE);

        Bitmap inputBitmap = Bitmap.createScaledBitmap(sourceBitmap, width, height, false);
        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);

        RenderScript renderScript = RenderScript.create(context);
        // U8_4 means four 8-bit channels per pixel, which is the layout of an ARGB_8888 bitmap
        // such as the one getScreenshot makes.
        ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        Allocation inputAllocation = Allocation.createFromBitmap(renderScript, inputBitmap);
        Allocation outputAllocation = Allocation.createFromBitmap(renderScript, outputBitmap);

        intrinsicBlur.setRadius(BLUR_RADIUS);
        intrinsicBlur.setInput(inputAllocation);
        intrinsicBlur.forEach(outputAllocation);

        // The result must be copied into the bitmap before the allocations are destroyed below.
        outputAllocation.copyTo(outputBitmap);

        inputAllocation.destroy();
        outputAllocation.destroy();
        intrinsicBlur.destroy();
        renderScript.destroy();

        return outputBitmap;
    }

    public static Bitmap getScreenshot(View view) {
        // Uses the view's current size; a view whose width or height is 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
}
