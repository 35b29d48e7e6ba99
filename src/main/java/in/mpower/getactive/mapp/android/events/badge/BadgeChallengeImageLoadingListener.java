/*
 * Image-loader callback that shows a badge as a progress fill: the full image sits behind at low
 * opacity, and a copy on top is clipped from the bottom up to the given percent.
 */
package in.mpower.getactive.mapp.android.events.badge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class BadgeChallengeImageLoadingListener extends SimpleImageLoadingListener {

	ImageView imageView;
	Activity activity;
	int percent = 0;

	public BadgeChallengeImageLoadingListener(ImageView imageView, Activity activity, int percent) {
		this.imageView = imageView;
		this.activity = activity;
		this.percent = percent;
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		super.onLoadingComplete(imageUri, view, loadedImage);

		// setBackground exists from API 16 onward; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			imageView.setBackground(new BitmapDrawable(activity.getResources(), loadedImage));
		}
		else {
			imageView.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), loadedImage));
		}
		// 50 out of 255 gives a faint backdrop.
		imageView.getBackground().setAlpha(50);

		// A separate BitmapDrawable, so the background's alpha does not dim this layer.
		ClipDrawable mImageDrawable = new ClipDrawable(new BitmapDrawable(activity.getResources(), loadedImage),
				Gravity.BOTTOM, ClipDrawable.VERTICAL);
		imageView.setImageDrawable(mImageDrawable);
		// ClipDrawable levels run from 0 to 10000, so percent 40 becomes 4000 and shows the bottom
		// 40 percent of the image.
		mImageDrawable.setLevel(percent * 100);
	}

}
