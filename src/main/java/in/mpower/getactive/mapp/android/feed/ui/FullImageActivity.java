/*
 * Shows one zoomable full-screen image from the "URL" extra, using the "thumb" extra as a
 * placeholder, and logs a view event or a display error. The user can save the image through
 * DownloadManager or share it through the system chooser. On API 23 and above, save and share go
 * through askForPermission, and isShare tells validateStoragePermission which of the two to run
 * once read and write storage access is held. transitTo builds the launching intent, and
 * downloadFile registers a receiver that matches the completion broadcast against downloadId.
 */
package in.mpower.getactive.mapp.android.feed.ui;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.GaAnalytics;
import in.mpower.getactive.mapp.android.common.analytics.api.AnalyticApi;
import in.mpower.getactive.mapp.android.common.analytics.api.AppAnalyticEventBuilder;
import in.mpower.getactive.mapp.android.common.analytics.constants.AnalyticParamsConstant;
import in.mpower.getactive.mapp.android.common.analytics.constants.FireBaseEventName;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.common.analytics.models.ContentEventType;
import in.mpower.getactive.mapp.android.common.analytics.models.ErrorEventType;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.PermissionUtils;
import in.mpower.getactive.mapp.android.common.utils.multimedia.ImageUtils;
import in.mpower.getactive.mapp.android.common.views.TouchImageView;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.utils.Constants;

import java.io.File;

@GaAnalytics(feature = AppFeature.FEED)
public class FullImageActivity extends AppCompatActivity implements View.OnClickListener {

    private String TAG = FullImageActivity.class.getSimpleName();
    private TouchImageView ivAttachment;
    private ImageButton ibBack;
    private ImageButton ibShare;
    private Toolbar toolbar;
    /**
     * Holds only the most recent enqueued download, so if the user saves twice (for example ids 5
     * then 6), the completion broadcast for 5 is ignored.
     */
    private long downloadId;
    private boolean isWritePermission;
    private boolean isReadPermission;
    /**
     * Set before the permission request and read when the result arrives, so the chosen action
     * survives the permission dialog.
     */
    private boolean isShare;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView; Android rejects it once content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_display);
        // Must run first because the toolbar it finds is installed as the action bar next.
        initializeView();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'> </font>"));
        processImage();

    }

    private void processImage() {
        String imageUrl = getIntent().getStringExtra("URL");
        String tileId = getIntent().getStringExtra("tileId");
        String thumbnail = getIntent().getStringExtra("thumb");
        // A false return means the image could not be set; that leads to an error event with
        // category IMAGE and a toast instead of a view event.
        boolean isSet = ImageUtils.setImageWithThumbnail(ivAttachment, progressBar, imageUrl, thumbnail);

        if (!isSet) {
            AnalyticApi.publishEvent(AppAnalyticEventBuilder
                    .builder()
                    .withEventType(ErrorEventType.APP)
                    .withName("display_error")
                    .withParam(AnalyticParamsConstant.ITEM_ID, tileId)
                    .withParam(AnalyticParamsConstant.ITEM_CATEGORY, "IMAGE"), FullImageActivity.class);
            PermissionUtils.showPermissionDeniedToast(this, "Cant display the image. Please try later.");
        } else {
            AnalyticApi.publishEvent(AppAnalyticEventBuilder
                    .builder()
                    .withEventType(ContentEventType.VIEW)
                    .withName(FireBaseEventName.VIEW_ITEM.name())
                    .withParam(AnalyticParamsConstant.ITEM_ID, tileId)
                    .withParam(AnalyticParamsConstant.ITEM_CATEGORY, "IMAGE"), FullImageActivity.class);
        }

    }

    private void initializeView() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.bringToFront();
        progressBar = findViewById(R.id.progressBar);
        progressBar.bringToFront();
        ivAttachment = findViewById(R.id.ivImage);
        // Pinch zoom is capped at four times.
        ivAttachment.setMaxZoom(4f);
        ibBack = findViewById(R.id.ibBack);
        ibBack.bringToFront();
        ibShare = findViewById(R.id.ibShare);
        ibShare.bringToFront();
        ibBack.setOnClickListener(this);
        ibShare.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }


        if (id == R.id.mnuSave) {
            AnalyticApi.publishEvent(AppAnalyticEventBuilder
                    .builder()
                    .withEventType(ContentEventType.SAVE)
                    .withName("save_image")
                    .withParam(AnalyticParamsConstant.ITEM_ID, getIntent().getStringExtra("tileId")), FullImageActivity.class);
            // Below API 23 storage access is granted at install time, so saving goes straight to
            // the download.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isShare = false;
                askForPermission(Constants.PERMISSION_REQUEST);
            } else {
                downloadFile(getIntent().getStringExtra("URL"));
            }
        }
        if (id == R.id.mnuShare) {
            AnalyticApi.publishEvent(AppAnalyticEventBuilder
                    .builder()
                    .withEventType(ContentEventType.SHARE)
                    .withName("share_image")
                    .withParam(AnalyticParamsConstant.ITEM_ID, getIntent().getStringExtra("tileId")), FullImageActivity.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isShare = true;
                askForPermission(Constants.PERMISSION_REQUEST);
            } else {
                shareImageFile();
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image, menu);
        return true;
    }

    /**
     * Ignores broadcasts for other download ids, including the 0 default for a missing extra. On a
     * matching completion it unregisters itself and shows the save message.
     */
    private final BroadcastReceiver attachmentDownloadCompleteReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            if (FullImageActivity.this.downloadId != downloadId) {
                return;
            }
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                try {
                    // Wrapped in try/catch because onDestroy also unregisters, and unregistering
                    // twice throws.
                    unregisterReceiver(attachmentDownloadCompleteReceive);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PermissionUtils.showPermissionDeniedToast(FullImageActivity.this, "File saved at sdcard/0/emulated/Getactive");
            }
        }
    };

    private void downloadFile(String URL) {
        // A null or empty URL registers nothing and enqueues nothing.
        if (URL == null || (URL != null && URL.isEmpty())) {
            return;
        }
        Uri uri = Uri.parse(URL);

        // The receiver is registered before enqueue so a fast completion broadcast is not missed.
        registerReceiver(attachmentDownloadCompleteReceive, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        DownloadManager.Request request = new DownloadManager.Request(uri);
        // Wi-Fi or mobile data is allowed, but not while roaming.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setMimeType(getMimeType(uri.toString()));
        request.setTitle(CommonUtil.getFileName(this, uri));
        // Media scanning lets the saved file appear in galleries. The notification stays visible
        // during the download and after it completes.
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The same file name, taken from CommonUtil.getFileName, is used both as the notification
        // title and as the file name under the public "Getactive" directory.
        request.setDestinationInExternalPublicDir("Getactive", CommonUtil.getFileName(this, uri));
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        downloadId = dm.enqueue(request);
    }

    private String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        return extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) : null;
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered.
        try {
            unregisterReceiver(attachmentDownloadCompleteReceive);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibBack) {
            finish();
        } else if (v.getId() == R.id.ibShare) {
            // Asks for storage and then shares, as the Share menu item does.
            isShare = true;
            askForPermission(Constants.PERMISSION_REQUEST);
        }
    }

    /**
     * If either storage permission is missing, both are requested together and the action waits
     * for onRequestPermissionsResult. Otherwise the pending save or share runs at once.
     */
    private void askForPermission(Integer requestedCode) {
        if (ContextCompat.checkSelfPermission(FullImageActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(FullImageActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(FullImageActivity.this, permissions, requestedCode);
        } else {
            validateStoragePermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results come back in request order, so index 0 is read and index 1 is write. An empty
        // array, as delivered when the request is interrupted, shows a toast and does nothing
        // else.
        switch (requestCode) {
            case Constants.PERMISSION_REQUEST: {
                if (grantResults.length > 0) {
                    isReadPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    isWritePermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (isReadPermission && isWritePermission) {
                        validateStoragePermission();
                    } else {
                        PermissionUtils.showPermissionDeniedToast(this, "Storage Permission was not granted.");
                    }
                } else {
                    PermissionUtils.showPermissionDeniedToast(this, "Camera and storage permission require");
                }
            }
            break;
        }
    }

    private void validateStoragePermission() {
        // Dispatches on isShare, which the save or share entry point set before asking for
        // permission.
        if (isShare) {
            shareImageFile();
        } else {
            downloadFile(getIntent().getStringExtra("URL"));
        }
    }

    /**
     * Shares the copy that Universal Image Loader already cached on disk under the URL key. It
     * decodes that file, inserts it into MediaStore as "IMG_" plus the current milliseconds, and
     * shares the returned content URI. If the file is not cached, cannot be decoded, or the insert
     * fails, it returns silently.
     */
    private void shareImageFile() {
        File mediaImage = ImageLoader.getInstance().getDiskCache().get(getIntent().getStringExtra("URL"));
        if (mediaImage == null) {
            return;
        }
        Bitmap imageBitmap = BitmapFactory.decodeFile(mediaImage.getPath());
        if (imageBitmap == null) {
            return;
        }
        // insertImage returns the new row's URI string, or null if the insert failed.
        String location = MediaStore.Images.Media.insertImage(FullImageActivity.this.getContentResolver(), imageBitmap, "IMG_" + System.currentTimeMillis(), null);
        if (location == null) {
            return;
        }
        Uri uri = Uri.parse(location);
        openFile(uri);
    }


    private void openFile(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/*");
        // The read grant lets the receiving app open the MediaStore content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Share image using"));
    }

    /**
     * Passes the full image URL, tile id and preview to the activity under the "URL", "tileId" and
     * "thumb" keys that processImage reads. The preview goes through getScaledThumbnail first.
     */
    public static void transitTo(Context context, TileItem tileItem) {
        Intent intent = new Intent(context, FullImageActivity.class).putExtra("URL", tileItem.getTileData().getUrl())
                .putExtra("tileId", tileItem.getHeader().getTileId());
        intent.putExtra("thumb",getScaledThumbnail(tileItem.getTileData().getPreview()));
        context.startActivity(intent);
    }
    /**
     * A 300,000-character preview is decoded to a bitmap and re-encoded by ImageUtils, while a
     * 100,000-character, null or invalid preview is returned unchanged. If decoding fails, the
     * original string is returned.
     */
    private static String getScaledThumbnail(String previewString) {
        Bitmap bitmap;
        // only re-encode previews of 256K characters or more
        if (Assert.isValid(previewString) && previewString.length() >= 256 * 1024) {
            bitmap = ImageUtils.bitmapFromBase64Encoded(previewString);
            if (bitmap == null) {
                return previewString;
            }
            previewString = ImageUtils.bitmapToBase64Encoded(bitmap);
        }
        return previewString;
    }
}
