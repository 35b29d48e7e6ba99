/*
 * A callback for the image loader that shows a loaded bitmap in an ImageView only while the view's
 * String tag still equals the tag given at construction. A view that has since been tagged for
 * another image is left alone. With rounding on, which is the default, it stores the original
 * bitmap as the view's tag and shows a white-bordered circular copy.
 */
package in.mpower.getactive.mapp.android.common.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class CustomImageLoadingListener extends SimpleImageLoadingListener {

    ImageView imageView;

    String imageUriTag;

    boolean isRounded = true;

    public CustomImageLoadingListener(ImageView imageView, String imageUriTag) {
        this.imageView = imageView;
        this.imageUriTag = imageUriTag;
    }

    public CustomImageLoadingListener(ImageView imageView, String imageUriTag, boolean isRounded) {
        this.imageView = imageView;
        this.imageUriTag = imageUriTag;
        this.isRounded = isRounded;
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        super.onLoadingComplete(imageUri, view, loadedImage);

        if (!imageViewIsSame()) {
            return;
        }
        if (isRounded) {
            // Once the raw Bitmap replaces the tag, a later completion for this view reads no
            // String tag. That completion passes the check only if its own tag is null.
            imageView.setTag(loadedImage);
            loadedImage = AndroidUtils.getCircularBitmapWithBorder(loadedImage, 0, Color.WHITE);
        }
        imageView.setImageBitmap(loadedImage);
    }

    private boolean imageViewIsSame() {
        String tag = null;
        // A tag that is not a String, such as the Bitmap stored above, counts as no tag.
        if (imageView.getTag() instanceof String) {
            tag = (String) imageView.getTag();
        }
        // A view with no tag and a listener with no tag also count as the same
        return (tag == null && imageUriTag == null) || (imageUriTag != null && imageUriTag.equals(tag));
    }
}
