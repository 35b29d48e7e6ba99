/*
 * Shows one chat image full screen with zoom, taking its source from intent extras in order of
 * preference. A LocalUrl content URI is looked up through the MediaStore DATA column and decoded
 * from that path; failing that, a file named by FileName under the Getactive folder of external
 * storage is decoded; failing both, or with no LocalUrl at all, the URL extra is downloaded
 * through Universal Image Loader behind a blocking progress dialog. Only the two local sources set
 * shareUri and show the share button, which sends the image through a chooser.
 */
package in.mpower.getactive.mapp.android.chat.attachment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import in.mpower.getactive.mapp.android.chat.R;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.views.TouchImageView;

import java.io.File;

public class ImageDisplayActivity extends AppCompatActivity implements View.OnClickListener {

	private String TAG = ImageDisplayActivity.class.getSimpleName();

	private ImageButton ibBack;
	private ImageButton ibShare;

	private ProgressDialog progressDialog;
	private TouchImageView ivAttachment;

	File imgFile = null;
	/**
	 * Source of the shared image: set by whichever local branch succeeds, left null for downloaded
	 * images.
	 */
	Uri shareUri = null;
	String localUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_image_display);

		progressDialog = new ProgressDialog(this);
		// The user cannot dismiss the dialog; only the end of the network load closes it.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("Please wait...");

		ivAttachment = (TouchImageView) findViewById(R.id.ivAttachment);
		ivAttachment.setMaxZoom(4f);
		ibBack = (ImageButton) findViewById(R.id.ibBack);
		ibShare = (ImageButton) findViewById(R.id.ibShare);

		ibBack.setOnClickListener(this);
		ibShare.setOnClickListener(this);

		// Downloaded images are kept in memory and disk caches, so opening the same URL again can
		// skip the network.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();

		localUrl = getIntent().getStringExtra("LocalUrl");

		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		if (localUrl != null) {
			if (localUrl.contains(" ")) {
				localUrl = localUrl.replace(" ", "_");
			}

			// A SecurityException leaves cursor null, which sends control to the file lookup
			// below.
			try {
				cursor = getContentResolver().query(Uri.parse(localUrl), projection, null, null, null);
			} catch (SecurityException e) {
				e.printStackTrace();
			}

			// Three checks must all pass: a cursor exists, it has a first row, and it exposes the
			// DATA column.
			if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(projection[0]) >= 0) {

				// There is at least one row; its DATA column holds the file path to decode.
				cursor.moveToFirst();

				int column_index = cursor.getColumnIndex(projection[0]);

				String imgPath = cursor.getString(column_index);

				Bitmap bitmap = BitmapFactory.decodeFile(imgPath);

				ivAttachment.setImageBitmap(bitmap);
				ibShare.setVisibility(View.VISIBLE);
				cursor.close();

				// The share button sends the content URI, not the decoded file path.
				shareUri = Uri.parse(localUrl);

			} else {
				// A cursor that failed the checks is closed before falling back to the local file.
				if (cursor != null) {
					cursor.close();
				}
				try {
					// The file name comes from the FileName extra, e.g. "a.jpg" gives the path
					// Getactive/a.jpg under external storage.
					imgFile = new File(Environment.getExternalStorageDirectory() + "/Getactive/" + getIntent().getStringExtra("FileName"));
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

				if (imgFile != null && imgFile.exists()) {
					String imgPath = imgFile.getAbsolutePath();

					Bitmap bitmap = BitmapFactory.decodeFile(imgPath);

					ivAttachment.setImageBitmap(bitmap);
					ibShare.setVisibility(View.VISIBLE);

					// Shared as a file URI built from the same file that was decoded.
					shareUri = Uri.fromFile(imgFile);
				} else {
					// Closed when the network load completes, fails or is cancelled.
					progressDialog.show();
					if (Assert.isValid(getIntent().getStringExtra("URL"))) {
						// This runs before layout, so the view reports a size of 0 by 0; the loader
						// then gets no target size and uses its own maximum.
						ImageSize imageSize = ivAttachment.getWidth() > 0 && ivAttachment.getHeight() > 0
								? new ImageSize(ivAttachment.getWidth(), ivAttachment.getHeight()) : null;
						ImageLoader imageLoader = ImageLoader.getInstance();

						imageLoader.loadImage(CommonUtil.validateImageUrl(getIntent().getStringExtra("URL")), imageSize, options,
								new SimpleImageLoadingListener() {
									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										ivAttachment.setImageBitmap(loadedImage);
										progressDialog.dismiss();
										// Share stays hidden: a downloaded image leaves shareUri
										// null.
										ibShare.setVisibility(View.INVISIBLE);
									}

									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										progressDialog.dismiss();
									}

									@Override
									public void onLoadingCancelled(String imageUri, View view) {
										progressDialog.dismiss();
									}
								});
					}
				}
			}
		} else {
			// With no LocalUrl, both local lookups are skipped and the download runs directly,
			// following the same steps as above.
			progressDialog.show();
			if (Assert.isValid(getIntent().getStringExtra("URL"))) {
				ImageSize imageSize = ivAttachment.getWidth() > 0 && ivAttachment.getHeight() > 0
						? new ImageSize(ivAttachment.getWidth(), ivAttachment.getHeight()) : null;
				ImageLoader imageLoader = ImageLoader.getInstance();

				imageLoader.loadImage(CommonUtil.validateImageUrl(getIntent().getStringExtra("URL")), imageSize, options,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								ivAttachment.setImageBitmap(loadedImage);
								progressDialog.dismiss();
								ibShare.setVisibility(View.INVISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								progressDialog.dismiss();
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								progressDialog.dismiss();
							}
						});
			}
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// The two checks are separate ifs; a view has only one id, so at most one runs.
		if (id == R.id.ibBack) {
			finish();
		}

		if (id == R.id.ibShare) {
			if (shareUri != null) {
				shareImage();
			} else {
				// Reached when no local source was found, so there is nothing to share.
				PermissionUtils.showPermissionDeniedToast(this, "Problem in sharing file.");
			}
		}
	}

	private void shareImage() {
		try {
			// ACTION_SEND with the image as EXTRA_STREAM, routed through a chooser so the user
			// picks the target app.
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/*");
			share.putExtra(Intent.EXTRA_STREAM, shareUri);
			startActivity(Intent.createChooser(share, "Share image using"));
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
