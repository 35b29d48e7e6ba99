package in.mpower.getactive.mapp.android.common.utils.multimedia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A collection of image related utilities for android.
 */
public final class ImageUtils
{
    /**
     * Only the bitmap is decoded before the output stream opens; orientation is read from the file
     * path, so it must still exist until then.
     */
    final private static String TAG = ImageUtils.class.getCanonicalName();

    //parameters for scaling the image
    final static private int quality = 95;
    final static private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    /**
     * These bounds are used only when a picked image is rewritten in place. Through scaleTo, a
     * landscape image is capped by maxWidth and a portrait or square one by maxHeight.
     */
    final static private int maxWidth = 612;
    final static private int maxHeight = 816;

    /**
     * Convert a base 64 encoded string to a {@link android.graphics.Bitmap}
     *
     * @param source - base 64 encoded input.
     * @return - The decoded bitmap or null if it could not be decoded.
     */
    public static Bitmap bitmapFromBase64Encoded(String source)
    {
        Bitmap result = null;

        if (!Assert.isValid(source))
        {
            result = null;
        }
        else
        {
            try
            {
                // Base64.decode throws IllegalArgumentException on malformed input, which is
                // caught below. decodeByteArray returns null when the bytes are not an image, so
                // both cases end in a null result.
                byte[] decoded = Base64.decode(source, Base64.DEFAULT);
                result = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Convert the given bitmap to a base64 encoded string.
     *
     * @param source - the source bitmap which needs to be converted to Base64 Encoded string.
     * @return - The base64 encoded string or null if it could not be encoded.
     */
    public static String bitmapToBase64Encoded(Bitmap source)
    {
        if (source == null)
        {
            return null;
        }
        int bitmapSize = source.getByteCount();
        int bSourceWidth = source.getWidth();
        int bSourceHeight = source.getHeight();
        MediaResolution mediaResolution = new MediaResolution(bSourceWidth, bSourceHeight);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 70 here is separate from the class quality of 95, and JPEG drops any alpha
        // channel. DEFAULT inserts line breaks, which bitmapFromBase64Encoded accepts because it
        // also decodes with DEFAULT.
        source.compress(Bitmap.CompressFormat.JPEG, 70, stream);
        byte[] byteArray = stream.toByteArray();
        int size = byteArray.length;

        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Scale the given image to the given width and height. Aspect ratio for the input image is
     * preserved while resizing.
     */
    public static Bitmap scaleImage(Bitmap bmpImage, int width, int height)
    {

        if (bmpImage == null)
        {
            return null;
        }
        else
        {
            // This never enlarges: a bitmap already inside the bounds keeps its size.
            MediaResolution origMediaResolution = new MediaResolution(bmpImage.getWidth(), bmpImage.getHeight());
            MediaResolution scaledResolution = origMediaResolution.scaleTo(width, height);
            return Bitmap.createScaledBitmap(bmpImage, scaledResolution.getWidth(), scaledResolution.getHeight(), true);
        }

    }

    /**
     * Returns true as soon as a valid url is handed to the loader, before the load finishes.
     * Otherwise it returns true only if the thumbnail decoded, and the progress bar is left
     * untouched in that path.
     */
    public static boolean setImageWithThumbnail(final ImageView imageView, final ProgressBar progressBar, final String url, final String thumbNail)
    {
        boolean bFilled = false;

        if (Assert.isValid(url))
        {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .build();

            if (Assert.isValid(thumbNail))
            {
                // The thumbnail is shown only when the full image is not already in the disk
                // cache, so a cached image is not preceded by the thumbnail.
                File imageCached = DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());
                if ((imageCached == null) && setImageFromThumbnail(imageView, thumbNail))
                {
                    // we set the image from thumbnail, hide the progress bar in here
                    if (progressBar != null)
                    {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
            ImageLoader.getInstance().loadImage(CommonUtil.validateImageUrl(url), options, new SimpleImageLoadingListener()
            {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    imageView.setImageBitmap(loadedImage);
                    // image loaded and available, hide the progressbar
                    if (progressBar != null)
                    {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {
                    // Falls back to the thumbnail on failure; the progress bar is hidden either
                    // way.
                    if (Assert.isValid(thumbNail))
                    {
                        setImageFromThumbnail(imageView, thumbNail);
                    }
                    // image loading is stopped, hide the progressbar
                    if (progressBar != null)
                    {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            });
            bFilled = true;
        }
        else
        {
            bFilled = setImageFromThumbnail(imageView, thumbNail);
        }

        return bFilled;
    }

    private static boolean setImageFromThumbnail(ImageView imageView, String base64ThumbNail)
    {
        boolean bFilled = false;

        if (Assert.isValid(base64ThumbNail))
        {
            Bitmap b = ImageUtils.bitmapFromBase64Encoded(base64ThumbNail);
            if (b != null)
            {
                imageView.setImageBitmap(b);
                bFilled = true;
            }
        }

        return bFilled;
    }

    /**
     * To obtain the image preview
     *
     * @param file     Uri of the image
     * @param activity Current Activity
     * @param reqWidth Required preview width
     * @param height   Required preview height
     * @return Proportionate bitmap, base64 encoded
     * @throws IOException
     */
    public static String fetchImagePreview(final Uri file, final Activity activity, final int reqWidth, final int height) throws IOException
    {
        Bitmap bitmap = getImageBitmapAndHandleImageOrientation(file, activity);

        // The smaller factor wins, so the result fits both bounds with the aspect ratio kept;
        // small images are enlarged too. Example: 1000x500 into 200x200 gives x 0.2 and y 0.4, so
        // the result is 200x100.
        double yScale = height / (double) bitmap.getHeight();
        double xScale = reqWidth / (double) bitmap.getWidth();
        int scaledWidth, scaledHeight;
        if (xScale < yScale)
        {
            scaledHeight = (int) (bitmap.getHeight() * xScale);
            scaledWidth = (int) (bitmap.getWidth() * xScale);
        }
        else
        {
            scaledHeight = (int) (bitmap.getHeight() * yScale);
            scaledWidth = (int) (bitmap.getWidth() * yScale);
        }

        // A side that truncates to 0 on a very thin image is replaced by the requested size,
        // because createScaledBitmap rejects zero sizes. The ratio is lost in that case.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (scaledWidth > 0) ? scaledWidth : reqWidth, (scaledHeight > 0) ? scaledHeight : height, true);

        return bitmapToBase64Encoded(scaled);
    }

    /**
     * Method to retrieve orientation of the image using exif metadata.
     *
     * @param activity - current Activity.
     * @param uri      - image path
     * @return - orientation code
     * @throws IOException - if there is an issue reading the image file.
     */
    private static int getImageOrientation(Activity activity, final Uri uri) throws IOException
    {
        File image = new File(AndroidUtils.getRealPathFromURI(activity, uri));
        // -1 means the resolved path does not exist, and callers then skip rotation.
        int orientation = -1;

        if (image.exists())
        {
            orientation = AndroidUtils.getBitmapOrientation(image.getAbsolutePath());
        }

        return orientation;
    }

    /**
     * To compress the image
     *
     * @param file     Existing file.
     * @param activity Current Activity
     * @throws IOException
     */
    public static void compressAndfixImageOrientation(final Uri file, final Activity activity) throws IOException
    {
        // The whole bitmap is decoded before the output stream is opened on the same Uri, so the
        // source is read before it is overwritten.
        Bitmap original = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), file);
        int orientation = getImageOrientation(activity, file);
        // Rotation is applied to the pixels before rewriting. Bitmap.compress writes no EXIF, so
        // the rewritten file keeps the corrected orientation only in its pixels.
        original = (orientation != -1) ? AndroidUtils.performBitmapOrientation(original, orientation) : original;

        Bitmap scaled = scaleImage(original, ImageUtils.maxWidth, ImageUtils.maxHeight);
        OutputStream os = activity.getContentResolver().openOutputStream(file);
        try
        {
            scaled.compress(ImageUtils.compressFormat, ImageUtils.quality, os);
            os.flush();
        }
        finally
        {
            os.close();
        }
    }

    /**
     * Method to fetch the image with correct orientation specified in the meta data ( exif )
     *
     * @param uri      - path to image
     * @param activity - current activity
     * @return - bitmap which has the correct orientation.
     * @throws IOException - if there is an issue reading the image file.
     */
    private static Bitmap getImageBitmapAndHandleImageOrientation(final Uri uri, final Activity activity) throws IOException
    {
        int orientation = getImageOrientation(activity, uri);
        Bitmap original = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
        original = (orientation != -1) ? AndroidUtils.performBitmapOrientation(original, orientation) : original;
        return original;
    }
}
