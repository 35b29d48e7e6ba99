/*
 * Composes a feed post (a "tile") from typed text, a link with a fetched preview, a gallery or
 * camera image or video, or content shared in from another app. The same screen also edits or
 * re-shares an existing tile, chosen by the isUpdate intent extra. The media handlers fill shared
 * fields: tileType, fileUri, fileName, mimeType and a Base64 thumbnail. The post builders read
 * those fields when the submit button runs onPostButtonClick. Each builder makes a TileItem
 * through TileBuilder and hands it to FeedActions, and media tiles are also queued with
 * FileUploadFeed. Picked images are compressed on an IO thread and copied to a public folder, and
 * once the copy succeeds fileUri points at the copy.
 */
package in.mpower.getactive.mapp.android.feed.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sandrios.sandriosCamera.internal.SandriosCamera;
import com.sandrios.sandriosCamera.internal.manager.CameraOutputModel;

import in.mpower.getactive.mapp.android.GaAnalytics;
import in.mpower.getactive.mapp.android.common.analytics.api.AnalyticApi;
import in.mpower.getactive.mapp.android.common.analytics.api.AppAnalyticEventBuilder;
import in.mpower.getactive.mapp.android.common.analytics.constants.AnalyticParamsConstant;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.common.analytics.models.ContentEventType;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.data.PostData;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.urlPreview.URLParser;
import in.mpower.getactive.mapp.android.common.urlPreview.URLParserCallback;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.PermissionUtils;
import in.mpower.getactive.mapp.android.common.utils.json.GenericMap;
import in.mpower.getactive.mapp.android.common.utils.multimedia.ImageCompressor;
import in.mpower.getactive.mapp.android.common.utils.multimedia.ImageUtils;
import in.mpower.getactive.mapp.android.common.utils.multimedia.VideoCompressor;
import in.mpower.getactive.mapp.android.common.views.CircleImageView;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.firebase.enums.AccessType;
import in.mpower.getactive.mapp.android.feed.firebase.enums.TileType;
import in.mpower.getactive.mapp.android.feed.ui.attachment.FileUploadFeed;
import in.mpower.getactive.mapp.android.feed.ui.attachment.GenerateUniqueTileId;
import in.mpower.getactive.mapp.android.feed.ui.bottomsheet.BottomSheetOptionForMediaUpload;
import in.mpower.getactive.mapp.android.feed.ui.model.TileData;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedActionStatus;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedActions;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedFactory;
import in.mpower.getactive.mapp.android.feed.ui.offline.TileBuilder;
import in.mpower.getactive.mapp.android.feed.utils.Constants;
import in.mpower.getactive.mapp.android.feed.views.AspectRatioImageView;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@GaAnalytics(feature = AppFeature.FEED)
public class CreateTileActivity extends AppCompatActivity implements View.OnClickListener, PlaybackControlView.VisibilityListener , TextWatcher {
    private final String TAG = CreateTileActivity.class.getSimpleName();
    private DataDownloadManager dataDownloadManager = null;

    Toolbar toolbar;
    AspectRatioImageView mTileImage;
    /**
     * Decides which tile-building branch runs at post time. It starts as TEXT and is switched by
     * the media handlers, the link-preview callback and the close buttons.
     */
    TileType tileType = TileType.TEXT;
    private EditText editTextTitlePost = null;
    private EditText editTextDescriptionPost = null;
    /**
     * currentUrl, currentTitle, currentDescription, currentImageBitmap and linkImageUrl are filled
     * by the link-preview callback and read by actionCreateTile when it builds a LINK tile.
     */
    String currentUrl = null;
    ViewGroup dropPreview;
    private Button _submitButton;
    EditText _commentText;
    String currentTitle;
    String currentDescription;
    Bitmap currentImageBitmap;
    String linkImageUrl;
    // Camera
    private Uri fileUri;
    private String fileName;
    private String mimeType;
    private FrameLayout videoFrame;
    private SimpleExoPlayerView simpleExoPlayerView;
    private Button playbutton;
    private DefaultTrackSelector trackSelector;
    SimpleExoPlayer player;
    private boolean shouldAutoPlay = true;
    private BottomSheetOptionForMediaUpload attachmentOptionDialog;
    private LinearLayout linkContainer;
    private View galleryView, cameraView;
    private TextView toolTitle;
    private ImageView ivClose;
    private boolean isCameraPermission;
    private boolean isReadPermission;
    private boolean isWritePermission;
    private CircleImageView profileImage;
    private TextView userName;
    /**
     * Tells validateCameraGalleryPersmission what to do once permissions are granted: 1 opens the
     * gallery picker, 3 loads a shared image and 4 loads a shared video.
     */
    private int attachedMediaType;
    private FeedActions feedAction;
    private TileItem tileItem;
    private String tribeId;
    private String tribeName;
    private String feedId;
    private boolean isTribe;
    private boolean isYourFeed;
    /**
     * Receives the generated tile id under the "TileId" key on every actionCreateTile call and is
     * passed to FileUploadFeed with media tiles, so after several posts it holds the latest id.
     */
    private Map<String, String> tileMapId;
    /**
     * Tribes returned from PostOptionsActivity; when non-empty, onPostButtonClick posts one tile
     * per tribe instead of using tribeId.
     */
    List<Tribe> selectedTribes;
    private String _tileId;
    /**
     * Base64-encoded preview bitmap of the attached image or video; createTileForMedia stores it
     * as the tile's preview.
     */
    private String thumbnail;
    private String userLinkUrl;
    /**
     * Set when the activity was opened by an ACTION_SEND share, so the final branch of
     * onPostButtonClick creates a new tile instead of re-sharing an existing one.
     */
    private AtomicBoolean isExternalShared = new AtomicBoolean(false);
    private boolean isPostToMultiple=false;
    private boolean isCameraOrGallery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_tile);
        initialize();
        handleSharedContent(savedInstanceState);
        feedAction = FeedFactory.getFeedAction();
    }

    private void handleSharedContent(Bundle savedInstanceState) {
        Intent receivedIntent = getIntent();
        if (receivedIntent == null) {
            return;
        }
        String action = receivedIntent.getAction();
        String type = receivedIntent.getType();
        if(Intent.ACTION_SEND.equals(action)) {
            if (type == null) {
                return;
            }
            // Marked before the type is checked, so a share with an unsupported type still counts
            // as external when posting.
            this.isExternalShared.set(true);
            if (type.equals("text/plain")) {
                String intentExtraText = receivedIntent.getStringExtra(Intent.EXTRA_TEXT);
                if (intentExtraText == null) {
                    return;
                }
                dropPreview.setVisibility(View.VISIBLE);
                mTileImage.setVisibility(View.INVISIBLE);
                videoFrame.setVisibility(View.INVISIBLE);
                handleIncomingSharedUrl(intentExtraText);

            } else if (type.startsWith("image/")) {
                Uri imageUri = receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri == null) {
                    return;
                }
                // Stored before asking for permission, because validateCameraGalleryPersmission
                // reads fileUri when it resumes after the grant.
                this.fileUri = imageUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    attachedMediaType = 3;
                    isCameraOrGallery = false;
                    askForPermission(Constants.PERMISSION_REQUEST);
                } else {
                    handleIncomingSharedImage(imageUri);
                }
            } else if(type.startsWith("video/")) {
                Uri videoUri = receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                if(videoUri == null) {
                    return;
                }
                fileUri = videoUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    attachedMediaType = 4;
                    isCameraOrGallery = false;
                    askForPermission(Constants.PERMISSION_REQUEST);
                } else {
                    handleIncomingSharedVideo(videoUri);
                }
            }
        }
    }

    /**
     * Copies the shared video to a local file through CommonUtil and repoints fileUri at it, so
     * the upload works from a plain file URI. It then builds a MINI_KIND thumbnail from that file,
     * and uses it both as the Base64 preview and as the player artwork.
     */
    private void handleIncomingSharedVideo(Uri videoUri) {
        videoUri = Uri.parse(videoUri.toString());
        mTileImage.setVisibility(View.INVISIBLE);
        dropPreview.setVisibility(View.INVISIBLE);
        videoFrame.setVisibility(View.VISIBLE);
        tileType = TileType.VIDEO;
        fileName = CommonUtil.getFileName(this, videoUri);
        mimeType = CommonUtil.getMimeType(this, videoUri);
        File f= CommonUtil.getFileFromURI(this, videoUri, fileName);
        fileUri = Uri.fromFile(f);

        Bitmap bmThumbnail = createThumbnailFromSharedUri(f.getPath());
        // With no thumbnail the player and play button are not set up, but tileType is already
        // VIDEO and fileUri already points at the copy, so posting still goes through the media
        // path.
        if(bmThumbnail == null) {
            // There is problem in ThumBnail creation.
            return;
        }
        thumbnail = ImageUtils.bitmapToBase64Encoded(bmThumbnail);
        setupPlayer(bmThumbnail);
        playbuttonhandle(fileUri.toString());
    }
    /**
     * Each call replaces the play button's listener, so the button opens the most recently
     * attached video in ExoPlayerActivity, flagged as coming from the create screen.
     */
    private void playbuttonhandle(final String videourl){
        playbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(CreateTileActivity.this, ExoPlayerActivity.class).putExtra("VideoURL", videourl)
                        .putExtra("isCreateTile", true));
            }
        });
    }

    /**
     * Overload that resolves a content URI to a file path first; the String overload below takes a
     * path directly.
     */
    private Bitmap createThumbnailFromSharedUri(Uri uri) {
        return ThumbnailUtils.createVideoThumbnail(CommonUtil.getPath(this, uri),
                MediaStore.Video.Thumbnails.MINI_KIND);
    }

    private Bitmap createThumbnailFromSharedUri(String absolutePath) {
        return ThumbnailUtils.createVideoThumbnail(absolutePath,
                MediaStore.Video.Thumbnails.MINI_KIND);
    }

    private void handleIncomingSharedUrl(String intentExtraText) {
        intentExtraText = intentExtraText.trim();
        // The shared text goes into the composer, whose watcher (afterTextChanged) fetches the
        // preview of a link in it and makes the tile a LINK tile once that preview is found.
        _commentText.setText(intentExtraText);
    }

    /**
     * The full bitmap is scaled to 512 by 384 for the Base64 thumbnail, while the view shows the
     * original URI. The content is copied to a local file and then sent for compression and the
     * public-folder copy. It reads the fileUri field rather than the uri parameter for the bitmap
     * and copy, so callers must set fileUri first.
     */
    void handleIncomingSharedImage(Uri uri) {
        tileType = TileType.IMAGE;
        mTileImage.setVisibility(View.VISIBLE);
        dropPreview.setVisibility(View.INVISIBLE);
        videoFrame.setVisibility(View.INVISIBLE);
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri);
            Bitmap viewableImage = ImageUtils.scaleImage(bitmap, 512, 384);
            thumbnail = ImageUtils.bitmapToBase64Encoded(viewableImage);
            fileName = CommonUtil.getFileName(this, fileUri);
            mimeType = CommonUtil.getMimeType(this, fileUri);
            mTileImage.setImageURI(uri); // handle chosen image
            File f = CommonUtil.getFileFromURI(this, fileUri, fileName);
            compressSelectedImage(f);
        } catch (IOException e) {
            // Should not as we already have file or Uri.
            GALogger.i(TAG, " ExceptionIO in shared image" + e.getMessage());
        }
    }

    /**
     * One parser instance is reused for every keystroke; afterTextChanged cancels its pending
     * request before starting a new one.
     */
    private URLParser urlParser = new URLParser();
    /**
     * Once a preview is shown this stays true and afterTextChanged stops parsing, until the
     * preview's close button resets it.
     */
    boolean isLinkPreviewAdded = false;
    private URLParserCallback urlParserCallback = new URLParserCallback() {

        private View mainView;
        private ImageView imageView;
        private View loading;
        private LinearLayout linearLayout;

        // Runs at the start of a fetch. It clears the previous link fields so a stale title or URL
        // cannot leak into the next post, and adds a fresh container to dropPreview.
        @Override
        public void init() {
            GALogger.i("URLParser", "init()");
            currentImageBitmap = null;
            currentTitle = currentDescription = currentUrl = null;

            mainView = getLayoutInflater().inflate(R.layout.main_view, null);
            linearLayout = mainView.findViewById(R.id.external);
            linearLayout.removeAllViews();
            dropPreview.addView(mainView);
        }


        @Override
        public void onComplete(final HashMap<String, String> result) {
            GALogger.i("URLParser", "onComplete()");
            findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            linearLayout.removeAllViews();


            if (result == null || (result.size() == 0) || result.containsKey("error")) {
                GALogger.i("URLParser", "Error: " + (result != null && result.containsKey("error")));
                GALogger.i("URLParser", "Set To Text.");
                tileType = TileType.TEXT;
                setGalleryAndCameraVisibility(true);
            } else {
                isLinkPreviewAdded = true;
                View previewAddedView = getLayoutInflater().inflate(R.layout.preview_content, linearLayout);
                ImageView contentImage = previewAddedView.findViewById(R.id.image_post_set);
                previewAddedView.findViewById(R.id.close).bringToFront();
                previewAddedView.findViewById(R.id.close).setOnClickListener(v -> {
                    tileType = TileType.TEXT;
                    releasePreviewArea();
                    isLinkPreviewAdded = false;
                    setGalleryAndCameraVisibility(true);
                });
                // The image loads asynchronously, so linkImageUrl and currentImageBitmap are set
                // only when the load callback fires, and may still be null if the user posts
                // first.
                UrlImageViewHelper.setUrlDrawable(contentImage, result.get("image"), (imageView, loadedBitmap, url, loadedFromCache) -> {
                    linkImageUrl = result.get("image");
                    if (loadedBitmap != null) {
                        CreateTileActivity.this.currentImageBitmap = loadedBitmap;
                    }
                });
                tileType = TileType.LINK;
                ((TextView) previewAddedView.findViewById(R.id.title)).setText(result.get("title"));
                ((TextView) previewAddedView.findViewById(R.id.url)).setText(result.get("url"));
                ((TextView) previewAddedView.findViewById(R.id.description)).setText(result.get("description"));
            }

            // The link fields are copied even on an error result. For example, a result with title
            // "T", url "u" and an empty description gives currentDescription "u", because an empty
            // or missing description falls back to the URL.
            if (result != null) {
                currentTitle = result.get("title");
                if (result.containsKey("description") && !result.get("description").equals("")) {
                    currentDescription = result.get("description");
                } else currentDescription = result.get("url");
                currentUrl = result.get("url");
            }
        }
    };

    /**
     * Used in edit and share modes: it requires a TileItem under the "object" extra and mirrors
     * its type in tileType, so the share builders branch the same way the original tile did. Media
     * is shown from the stored URL and preview; nothing is re-picked.
     */
    private void updateView() {
        tileItem = (TileItem) getIntent().getSerializableExtra("object");

        _tileId = tileItem.getHeader().getTileId();
        _commentText.setText(tileItem.getTileData().getText());

        toolTitle.setVisibility(View.INVISIBLE);
        linkContainer.setVisibility(View.INVISIBLE);
        if(tileItem.getHeader().getTileType().equals(TileType.IMAGE)){
            tileType = TileType.IMAGE;
            mTileImage.setVisibility(View.VISIBLE);
            videoFrame.setVisibility(View.INVISIBLE);
            dropPreview.setVisibility(View.INVISIBLE);
            ImageUtils.setImageWithThumbnail(mTileImage, null, tileItem.getTileData().getUrl(), tileItem.getTileData().getPreview());
        }else if(tileItem.getHeader().getTileType().equals(TileType.LINK)){
            tileType = TileType.LINK;
            mTileImage.setVisibility(View.INVISIBLE);
            videoFrame.setVisibility(View.INVISIBLE);
            dropPreview.setVisibility(View.VISIBLE);
            displayLinkPreview(tileItem);
        }else if(tileItem.getHeader().getTileType().equals(TileType.VIDEO)){
            tileType = TileType.VIDEO;
            mTileImage.setVisibility(View.INVISIBLE);
            videoFrame.setVisibility(View.VISIBLE);
            dropPreview.setVisibility(View.INVISIBLE);
            // The stored preview is Base64 text, decoded back into the bitmap that serves as
            // player artwork.
            setupPlayer(ImageUtils.bitmapFromBase64Encoded(tileItem
                    .getTileData().getPreview()));
            playbuttonhandle(tileItem.getTileData().getUrl());
        }else {
            tileType = TileType.TEXT;
            mTileImage.setVisibility(View.INVISIBLE);
            videoFrame.setVisibility(View.INVISIBLE);
            dropPreview.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds a read-only link card from the stored link fields; its close button is hidden so the
     * link cannot be removed while editing or sharing. The image loads asynchronously, and a
     * failed load clears it.
     */
    private void displayLinkPreview(TileItem tileItem) {
        View preview = getLayoutInflater().inflate(R.layout.preview_content, null);
        ImageView contentImage = preview.findViewById(R.id.image_post_set);
        preview.findViewById(R.id.close).setVisibility(View.INVISIBLE);
        TextView title =preview.findViewById(R.id.title);
        title.setText(tileItem.getTileData().getLinkTitle());
        ((TextView) preview.findViewById(R.id.url)).setText(tileItem.getTileData().getUrl());
        ((TextView) preview.findViewById(R.id.description)).setText(tileItem.getTileData().getLinkDescription());
        if(tileItem.getTileData().getLinkImageUrl() == null) {
            return;
        }
        ImageLoader.getInstance().loadImage(CommonUtil.validateImageUrl(tileItem.getTileData().getLinkImageUrl())
                , new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        contentImage.setImageBitmap(loadedImage);
                    }
                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        contentImage.setImageBitmap(null);
                    }
                });
        dropPreview.removeAllViews();
        dropPreview.addView(preview);
    }

    private void showBottomSheetFragment() {
        attachmentOptionDialog = new BottomSheetOptionForMediaUpload();
        attachmentOptionDialog.show(getSupportFragmentManager(), "BottomSheet Fragment");
    }

    /**
     * Reads the target tribe and feed from the intent, finds every view and registers this
     * activity as the click listener and composer text watcher. It then sets up the posting
     * target, profile header and edit or share prefill.
     */
    private void initialize() {
        tileMapId = new HashMap<>();
        tribeId = getIntent().getStringExtra("tribeId");
        feedId = getIntent().getStringExtra("feedId");
        //Video Tile
        playbutton = findViewById(R.id.playbutton);
        videoFrame = findViewById(R.id.frameLayout);
        simpleExoPlayerView = findViewById(R.id.videoplayer);
        simpleExoPlayerView.setControllerVisibilityListener(this);
        simpleExoPlayerView.requestFocus();

        toolTitle = findViewById(R.id.tvTile);
        linkContainer = findViewById(R.id.llLink);
        galleryView = findViewById(R.id.tvGallery);
        galleryView.setOnClickListener(this);
        cameraView = findViewById(R.id.tvCamera);
        cameraView.setOnClickListener(this);
        linkContainer.setOnClickListener(this);
        findViewById(R.id.ibBack).setOnClickListener(this);
        dropPreview = findViewById(R.id.drop_preview);
        dropPreview.setOnClickListener(this);
        toolbar = findViewById(R.id.toolbar);
        mTileImage = findViewById(R.id.ivTileImage);
        mTileImage.setOnClickListener(this);
        _submitButton = findViewById(R.id.btnSubmit);
        _submitButton.setOnClickListener(this);
        _commentText = (EditText) findViewById(R.id.tvTileComment);
        _commentText.addTextChangedListener(this);
        profileImage = findViewById(R.id.ivProfile);
        userName = findViewById(R.id.tvUserName);
        ivClose = findViewById(R.id.ivClose);
        ivClose.setOnClickListener(this);
        initPostTarget();
        // buddy list
        List<String> buddiesNameList = new ArrayList<>();
        this.isTribe = getIntent().getBooleanExtra("isTribe", false);
        this.tribeName = getIntent().getStringExtra("tribeName");
        // Without a tribe, posts go to the user's own feed, and the target label then reads the
        // localized "your feed" string, which is also kept as tribeName for PostOptionsActivity.
        this.isYourFeed = !this.isTribe;
        if(isTribe) {
            ((TextView) findViewById(R.id.tvOptionName)).setText(tribeName);
            findViewById(R.id.tvOptionName).setClickable(false);
            findViewById(R.id.tvOptionName).setEnabled(false);
        } else {
            findViewById(R.id.tvOptionName).setClickable(true);
            findViewById(R.id.tvOptionName).setEnabled(true);
            ((TextView) findViewById(R.id.tvOptionName)).setText(getResources().getString(R.string.your_feed));
            tribeName = ((TextView) findViewById(R.id.tvOptionName)).getText().toString();
        }
        displayUserProfile();
        initData(buddiesNameList);
        checkKeyboardVisibility();
    }

    /**
     * Admins get a type spinner and a code field instead of the tappable target label; the spinner
     * holds the enum names so actionCreateTileAdmin can map the choice back with
     * AccessType.valueOf. Only non-admins get a click listener on the target label.
     */
    private void initPostTarget() {
        boolean admin = AuthManager.getInstance().getAuthState().isAdmin();
        findViewById(R.id.tvOptionName).setVisibility(admin ? View.INVISIBLE: View.VISIBLE);
        findViewById(R.id.admintargetType).setVisibility(!admin ? View.INVISIBLE : View.VISIBLE);
        findViewById(R.id.admintarget).setVisibility(admin ? View.VISIBLE : View.INVISIBLE);
        if(admin) {
            Spinner s = (Spinner) findViewById(R.id.admintargetType);
            final String[] type = new String[]{AccessType.LABEL.name(), AccessType.TRIBE.name()};
            final ArrayAdapter<String> ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, type);
            s.setAdapter(ad);
            s.setSelection(ad.getPosition(AccessType.LABEL.name()));
        } else {
            findViewById(R.id.tvOptionName).setOnClickListener(this);
        }
    }

    private void displayUserProfile() {
        // Without a profile the header stays empty; the picture is loaded asynchronously with disk
        // caching and set when it arrives.
        UserProfile userProfile = ProfileDataManager.getInstance().getData(null);
        if(userProfile == null) {
            return;
        }
        if(userProfile.getPersonalDetails() != null) {
            userName.setText(userProfile.getPersonalDetails().getName());
        }
        DisplayImageOptions cacheOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
        ImageLoader.getInstance().loadImage(userProfile.getPicURL(), cacheOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                profileImage.setImageBitmap(loadedImage);
            }
        });
    }

    /**
     * isUpdate 2 is edit mode: the button reads "update" and the target label is locked, since an
     * edit keeps the tile's original audience. isUpdate 3 is share mode. Any other value leaves a
     * blank composer.
     */
    private void initData(List<String> buddiesNameList) {
        if (getIntent().getIntExtra("isUpdate", 0) == 2) {
            // get intent data and set up date when call for update
            _submitButton.setText(getResources().getString(R.string.update));
            findViewById(R.id.tvOptionName).setClickable(false);
            findViewById(R.id.tvOptionName).setEnabled(false);
            updateView();

        } else if (getIntent().getIntExtra("isUpdate", 0) == 3) {
            // get data when call for share
            _submitButton.setText(getResources().getString(R.string.share));
            updateView();

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to preview activity (if there is any)
        }
        // Returns true for every item, so menu selections are treated as consumed here.
        return true;
    }

    /**
     * Builds one tile from the composer state and hands it to FeedActions; it returns false only
     * for a blank TEXT tile or a media tile with no fileUri. onClick re-enables the submit button
     * when this returns false.
     */
    private boolean actionCreateTile(String accessTarget, AccessType type) {
        String tileId = GenerateUniqueTileId.getUniqueId(tileType);
        tileMapId.put("TileId", tileId);

        TileData tileData = new TileData();
        tileData.setText(_commentText.getText().toString());

        if(tileType.equals(TileType.TEXT)) {
            // Text tiles need non-blank text according to Assert.isValid; link and media tiles may
            // be posted without text.
            if(!Assert.isValid(tileData.getText())) {
                return false;
            }
            createPost(baseTileBuilder(tileId, TileType.TEXT, tileData, accessTarget, type).buildWithEmptySocialInfo());

        }else if(tileType.equals(TileType.LINK)){
            tileData.setLinkImageUrl(linkImageUrl);
            tileData.setLinkDescription(currentDescription);
            tileData.setLinkTitle(currentTitle);
            tileData.setUrl(currentUrl);
            createPost(baseTileBuilder(tileId, TileType.LINK, tileData, accessTarget, type).buildWithEmptySocialInfo());

        } else  {
            if(fileUri == null) {
                return false;
            }
            // The video is resolved to a file path and passed with compression settings to the
            // upload queue. This branch returns before the analytics event below, so only TEXT,
            // LINK and image tiles publish create_post.
            if(tileType.equals(TileType.VIDEO)) {
                File videoFileToUpload = new File(CommonUtil.getPath(this, fileUri));
                fileUri = Uri.fromFile(videoFileToUpload);
                createTileForMedia(tileId, tileData, accessTarget, type, new VideoCompressor.Settings(videoFileToUpload, fileName));
                return true;
            }
            createTileForMedia(tileId, tileData, accessTarget, type, null);
        }
        // Log analytics for create tile
        AnalyticApi.publishEvent(
                AppAnalyticEventBuilder.builder()
                        .withEventType(ContentEventType.CREATE)
                        .withName("create_post")
                        .withParam(AnalyticParamsConstant.ITEM_ID, tileId)
                        .withParam(AnalyticParamsConstant.ITEM_CATEGORY, tileType.name()), CreateTileActivity.class);
        return true;
    }

    /**
     * Access target and type are set only when accessTarget passes Assert.isValid, and feedId is
     * attached only for TRIBE or LABEL targets. For example, actionCreateTile(null, BUDDY)
     * produces a tile with no access fields at all.
     */
    private TileBuilder baseTileBuilder(String tileId, TileType tileType, TileData tileData, String accessTarget, AccessType type) {
        TileBuilder tileBuilder = TileBuilder
                .builder()
                .withTileId(tileId)
                .withTileTypeAndData(tileType, tileData);
        if(Assert.isValid(accessTarget)) {
            tileBuilder.withAccessTarget(accessTarget).withAccessType(type);
            if(AccessType.TRIBE.equals(type) || AccessType.LABEL.equals(type)) {
                tileBuilder.withFeedId(feedId);
            }
        }
        return tileBuilder;
    }

    /**
     * The preview and the URL of the local file are stored in the tile before it is posted, and
     * the same TileItem is then queued with FileUploadFeed along with the file details. A null
     * videoSetting means the queued file is an image.
     */
    private void createTileForMedia(String tileId,  TileData tileData, String accessTarget, AccessType type, VideoCompressor.Settings videoSetting) {
        tileData.setPreview(this.thumbnail);
        tileData.setUrl(String.valueOf(this.fileUri));
        TileBuilder tileBuilder = baseTileBuilder(tileId, tileType, tileData, accessTarget, type);
        // Media posted with no target falls back to USER access; text and link tiles with no
        // target keep no access type.
        if(!Assert.isValid(accessTarget)) {
            tileBuilder.withAccessType(AccessType.USER);
        }
        TileItem tileItem = tileBuilder.buildWithEmptySocialInfo();
        createPost(tileItem);
        FileUploadFeed.addNewFile(String.valueOf(fileUri), fileName, String.valueOf(tileType), mimeType, tileMapId, tileItem, videoSetting);
    }

    private void createPost(TileItem item) {
        feedAction.createPost(item, null);
    }


    /**
     * Re-shares an existing tile to the user's own feed under a new id generated from the original
     * tile type. It copies the original link fields or the media preview and URL, so nothing is
     * uploaded again; only the composer text is new. Only the media branch sets BUDDY access.
     */
    private boolean actionShareTile() {
        String tileId = GenerateUniqueTileId.getUniqueId(tileItem.getHeader().getTileType());
        TileData tileData = new TileData();
        tileData.setText(_commentText.getText().toString());
        if(tileType.equals(TileType.TEXT)) {
            createPost(TileBuilder
                    .builder()
                    .withTileId(tileId)
                    .withTileTypeAndData(TileType.TEXT, tileData)
                    .buildWithEmptySocialInfo());
        }else if(tileType.equals(TileType.LINK)){
            tileData.setLinkImageUrl(tileItem.getTileData().getLinkImageUrl());
            tileData.setLinkDescription(tileItem.getTileData().getLinkDescription());
            tileData.setLinkTitle(tileItem.getTileData().getLinkTitle());
            tileData.setUrl(tileItem.getTileData().getUrl());
            createPost(TileBuilder
                    .builder()
                    .withTileId(tileId)
                    .withTileTypeAndData(TileType.LINK, tileData)
                    .buildWithEmptySocialInfo());
        } else  {
            // This local variable shadows the field with the original tile's type.
            TileType tileType = tileItem.getHeader().getTileType();
            tileData.setPreview(tileItem.getTileData().getPreview());
            tileData.setUrl(tileItem.getTileData().getUrl());
            createPost(TileBuilder
                .builder()
                .withTileId(tileId)
                .withTileTypeAndData(tileType, tileData)
                .withAccessType(AccessType.BUDDY)
                .buildWithEmptySocialInfo());
        }
        return true;
    }

    /**
     * Same as actionShareTile, but every branch targets the current tribeId and feedId with TRIBE
     * access.
     */
    private boolean actionShareTileTribe() {
        String tileId = GenerateUniqueTileId.getUniqueId(tileItem.getHeader().getTileType());
        TileData tileData = new TileData();
        tileData.setText(_commentText.getText().toString());
        if(tileType.equals(TileType.TEXT)){
            createPost(TileBuilder
                    .builder()
                    .withTileId(tileId)
                    .withTileTypeAndData(TileType.TEXT, tileData)
                    .withAccessType(AccessType.TRIBE)
                    .withAccessTarget(tribeId)
                    .withFeedId(feedId)
                    .buildWithEmptySocialInfo());
        }else if(tileType.equals(TileType.LINK)){
            tileData.setLinkImageUrl(tileItem.getTileData().getLinkImageUrl());
            tileData.setLinkDescription(tileItem.getTileData().getLinkDescription());
            tileData.setLinkTitle(tileItem.getTileData().getLinkTitle());
            tileData.setUrl(tileItem.getTileData().getUrl());
            createPost(TileBuilder
                    .builder()
                    .withTileId(tileId)
                    .withTileTypeAndData(TileType.LINK, tileData)
                    .withAccessType(AccessType.TRIBE)
                    .withAccessTarget(tribeId)
                    .withFeedId(feedId)
                    .buildWithEmptySocialInfo());
        }  else {
            TileType tileType = tileItem.getHeader().getTileType();
            tileData.setPreview(tileItem.getTileData().getPreview());
            tileData.setUrl(tileItem.getTileData().getUrl());
            createPost(TileBuilder
                    .builder()
                    .withTileId(tileId)
                    .withTileTypeAndData(tileType, tileData)
                    .withAccessType(AccessType.TRIBE)
                    .withAccessTarget(tribeId)
                    .withFeedId(feedId)
                    .buildWithEmptySocialInfo());
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the disposables stops the admin lookup from calling back into a finished
        // activity. The player is released and the URL parser cancelled for the same reason.
        disposables.clear();
        if (player != null) {
            player.release();
            player = null;
        }
        fileUri = null;
        fileName = null;
        if(urlParser != null) {
            urlParser.cancel();
        }
       currentTitle = null;
       currentUrl = null;
       currentDescription = null;
       currentImageBitmap = null;
       linkImageUrl = null;
        if(dataDownloadManager != null) {
            dataDownloadManager.close();
            dataDownloadManager = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the current attachment untouched. Only gallery picks and the
        // post-target selection are handled here; camera results come through the SandriosCamera
        // callback instead.
        super.onActivityResult(requestCode, resultCode, data);
        ContentResolver contentResolver = getContentResolver();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        if (requestCode == Constants.GALLERY_REQUEST) {

            if (data != null && data.getData() != null) {
                // The MIME type is turned into a file extension, and only jpg, jpeg and png take
                // the image path. Any other extension, for example one from a GIF or an MP4, goes
                // to videoCaptured.
                String mimeType = mimeTypeMap.getExtensionFromMimeType(contentResolver.getType(data.getData()));
                fileUri = data.getData();
                if ("jpg".equalsIgnoreCase(mimeType) || "jpeg".equalsIgnoreCase(mimeType) || "png".equalsIgnoreCase(mimeType)) {
                    galleryImageCaptured();
                } else {
                    videoCaptured();
                }
            }

        }else if(requestCode==Constants.POST_SELECTION ){
           if(data == null)return;
            actionPostSelectedTribes(data);
        }
    }

    /**
     * Reads the tribes and the your-feed flag chosen in PostOptionsActivity, and updates the label
     * and the flags onPostButtonClick branches on. If no tribe is chosen, the post goes to your
     * feed.
     */
    private void actionPostSelectedTribes(Intent data) {
        Bundle args = data.getExtras();
        selectedTribes = (ArrayList<Tribe>) args.getSerializable("tribeList");
        isTribe = selectedTribes != null && !selectedTribes.isEmpty();
        isYourFeed = args.getBoolean("isYourFeedSelected") || !isTribe;
        if(isTribe) { // check for tribe selected
            // Examples: your feed plus 3 tribes gives "Your Feed and 3 more"; tribes A, B and C
            // alone give "A and 2 more"; only tribe A gives "A".
            if(isYourFeed) {
                tribeName = String.format("%s and %s more", "Your Feed", selectedTribes.size());
            } else if(selectedTribes.size() == 1) {
                tribeName = selectedTribes.get(0).getName();
            } else {
                tribeName = String.format("%s and %s more", selectedTribes.get(0).getName(), selectedTribes.size() - 1);
            }
        } // check for non personal tribe then append tribe name with more label
        else {
            tribeName = "Your Feed";
        }
        ((TextView) findViewById(R.id.tvOptionName)).setText(tribeName);
    }

    /**
     * Switches the composer to VIDEO and shows the close button above the player. The thumbnail
     * comes from the resolved file path; if it is null the player is not set up, although tileType
     * and fileUri are already set for posting.
     */
    private void videoCaptured() {
        videoFrame.setVisibility(View.VISIBLE);
        dropPreview.setVisibility(View.GONE);
        mTileImage.setVisibility(View.INVISIBLE);
        ivClose.setVisibility(View.VISIBLE);
        ivClose.bringToFront();
        tileType = TileType.VIDEO;
        fileName = CommonUtil.getFileName(this, fileUri);
        mimeType = CommonUtil.getMimeType(this, fileUri);
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(CommonUtil.getPath(this, fileUri),
                MediaStore.Video.Thumbnails.MINI_KIND);
        if(bitmap == null) return;
        thumbnail = ImageUtils.bitmapToBase64Encoded(bitmap);
        setupPlayer(bitmap);
        playbuttonhandle(fileUri.toString());
    }

    /**
     * Looks up the file path in the DATA column and falls back to the URI's own path when the row
     * or column is missing. With a null cursor no bitmap or thumbnail is set. The path is then
     * sent for compression and the public-folder copy.
     */
    private void galleryImageCaptured() {
        tileType = TileType.IMAGE;
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(fileUri, projection, null, null, null);
        if (cursor != null) {
            int idx = cursor.getColumnIndex(projection[0]);
            String filePath = cursor.moveToFirst() && idx >= 0 ? cursor.getString(idx) : fileUri.getPath();
            cursor.close();
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            mTileImage.setImageBitmap(bitmap);
            Bitmap viewableImage = ImageUtils.scaleImage(bitmap, 512, 384);
            thumbnail = ImageUtils.bitmapToBase64Encoded(viewableImage);
        }
        fileName = CommonUtil.getFileName(this, fileUri);
        mimeType = CommonUtil.getMimeType(this, fileUri);
        mTileImage.setVisibility(View.VISIBLE);
        ivClose.setVisibility(View.VISIBLE);
        ivClose.bringToFront();
        dropPreview.setVisibility(View.GONE);
        File f = new File(CommonUtil.getPath(this, fileUri));
        compressSelectedImage(f);
    }

    /**
     * Compression starts before the bitmap is read, so the upload copy is made from the original
     * file. The EXIF rotation fix is applied only to the displayed bitmap and the thumbnail.
     */
    private void cameraImageCaptured() throws IOException {
        tileType = TileType.IMAGE;
        fileName = CommonUtil.getFileName(this, fileUri);
        mimeType = CommonUtil.getMimeType(this, fileUri);
        mTileImage.setVisibility(View.VISIBLE);
        ivClose.setVisibility(View.VISIBLE);
        ivClose.bringToFront();
        dropPreview.setVisibility(View.GONE);
        File f = new File(CommonUtil.getPath(this, fileUri));
        compressSelectedImage(f);
        Bitmap bitmap = checkIfImageRotated(MediaStore.Images.Media.getBitmap(getContentResolver(), fileUri));
        mTileImage.setImageBitmap(bitmap);
        Bitmap viewableImage = ImageUtils.scaleImage(bitmap, 512, 384);
        thumbnail = ImageUtils.bitmapToBase64Encoded(viewableImage);
    }

    private Bitmap checkIfImageRotated(Bitmap bitmap) throws IOException {
        File file = new File(AndroidUtils.getRealPathFromURI(this, fileUri));
        // -1 marks an unknown orientation, used when the file is missing, and then the bitmap is
        // returned as it is.
        int rotation = file.exists() ? AndroidUtils.getBitmapOrientation(file.getAbsolutePath()) : -1;
        if (rotation != -1) {
            return AndroidUtils.performBitmapOrientation(bitmap, rotation);
        } else {
            return bitmap;
        }
    }

    /**
     * Copies a compressed file into the public "Getactive" directory under the last path segment
     * of fname. If the destination's parent directory is not that directory, the method returns
     * without copying.
     */
    private void copySelectedMedia(File srcFile, String fname) {
        File dirPublic = Environment.getExternalStoragePublicDirectory("Getactive");
        dirPublic.mkdirs();
        File destFile = new File(dirPublic, new File(fname).getName());
        if (srcFile.exists()) {
            try {
                // Canonical paths are compared so that a name which would resolve outside the
                // public directory aborts the copy.
                if (!dirPublic.getCanonicalFile().equals(destFile.getCanonicalFile().getParentFile())) {
                    return;
                }
                try (InputStream in = new FileInputStream(srcFile);
                     OutputStream out = new FileOutputStream(destFile)) {

                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    // The 1024-byte buffer is written only up to the count actually read, so the
                    // final partial chunk is not padded.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // fileUri is re-pointed to the copy in the public directory only after a successful copy.
            // The post and upload then use that copy.
            fileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/Getactive/" + destFile.getName()));
        }
    }

    /**
     * The compression runs on an IO thread, and its result is delivered on the main thread, where
     * fileUri is repointed to the copy. Until then, and on failure, fileUri keeps pointing at the
     * picked file.
     */
    private void compressSelectedImage(File file) {
        new ImageCompressor(this)
                .compressToFileAsFlowable(file)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File compressedFile) {
                        copySelectedMedia(compressedFile, fileName);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                    }
                });
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ibBack) {
            finish();
        } else if (id == R.id.tvOptionName) {
            startActivityForResult(new Intent(this, PostOptionsActivity.class).putExtra("tribeName", tribeName), Constants.POST_SELECTION);
        } else if (id == R.id.btnSubmit) {
            // The button is disabled before posting so a double tap cannot create two tiles, and
            // it is enabled again only if onPostButtonClick reports failure synchronously.
            enablePostButton(false);
            if(!onPostButtonClick()) {
                    enablePostButton(true);
            }
        } else if (id == R.id.llLink) {

        } else if (id == R.id.ivClose) {
            // Removing the attachment returns to a TEXT tile and clears the file fields; the
            // thumbnail field keeps its last value.
            tileType = TileType.TEXT;
            fileUri = null;
            fileName = null;
            mTileImage.setImageBitmap(null);
            videoFrame.setVisibility(View.INVISIBLE);
            ivClose.setVisibility(View.INVISIBLE);
        } else if (id == R.id.ivTileImage) {
            // Opening the full image is allowed only in edit mode, where tileItem has been loaded.
            if (getIntent().getIntExtra("isUpdate", 0) == 2) {
                FullImageActivity.transitTo(this, tileItem);
            }
        } else if (id == R.id.drop_preview) {
            if(getIntent().getIntExtra("isUpdate", 0) == 2) {
            }
        } else if (id == R.id.tvGallery) {
            // Remembered so that the permission callback knows to open the gallery.
            attachedMediaType = 1;
            // validate permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                isCameraOrGallery=false;
                askForPermission(Constants.PERMISSION_REQUEST);
            } else {
                commonGalleryMediaPickUp();
            }
        } else if (id == R.id.tvCamera) {
           launchCamera();
        }
    }

    /**
     * Opens the SandriosCamera with cropping enabled. Its callback repoints fileUri to the
     * captured file, and model type 0 is handled as an image while any other type is handled as a
     * video.
     */
    private void launchCamera() {
        SandriosCamera
                .with(this)
                .setShowPicker(true)
                .setShowPickerType(501)
                .setMediaAction(102)
                .enableImageCropping(true)
                .launchCamera(new SandriosCamera.CameraCallback() {
                    @Override
                    public void onComplete(CameraOutputModel model) {
                        try {
                            //Show on screen
                            fileUri = Uri.fromFile(new File(model.getPath()));
                            if(fileUri == null) {
                                Toast.makeText(getApplicationContext(), "Some issue in accessing file.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (model.getType() == 0) {
                                cameraImageCaptured();
                            } else {
                                videoCaptured();
                            }
                        } catch (IOException e) {
                            // A read error is logged only, which leaves the composer with whatever
                            // state it had reached.
                            GALogger.d(TAG, "IOException File Reading" + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Returns whether the submit button should stay disabled. Admins are checked first, then tribe
     * context, then the isUpdate modes, and finally external shares or re-shares. Asynchronous
     * paths return true at once and re-enable the button in their callbacks on failure.
     */
    private boolean onPostButtonClick() {
        boolean success;
        if (AuthManager.getInstance().getAuthState().isAdmin()) {
            success =  actionCreateTileAdmin();
        } else if (isTribe) {
            if (getIntent().getIntExtra("isUpdate", 0) == 3) { // share post in tribe
                success = actionShareTileTribe();
            } else { // post in multiple
                success = true;
                // In the multiple-tribe case each tribe gets its own tile, and feedId is set to
                // that tribe's feed before each call, because baseTileBuilder reads the field.
                if (selectedTribes != null && !selectedTribes.isEmpty()) {
                    Iterator<Tribe> iterator = selectedTribes.iterator();
                    for (; iterator.hasNext(); ) {
                        Tribe tribe = iterator.next();
                        feedId=tribe.getFeedId();
                        actionCreateTile(tribe.getId(), AccessType.TRIBE);
                    }
                } else {
                    success = actionCreateTile(tribeId, AccessType.TRIBE);
                }
                // When your feed is also selected, one more tile is created with no access target,
                // and its result replaces success.
                if(isYourFeed) { // Should not be allowed for ADMIN
                    success = actionCreateTile(null, AccessType.BUDDY);
                }
            }

            if (success) {
                finish();
            }
        } else  if (getIntent().getIntExtra("isUpdate", 0) == 2){
            // update view
            String newDescription = _commentText.getText().toString();
            CreateTileActivity _this = this ;
            feedAction.updateTileDesc(
                    tileItem, newDescription,
                    (tileStatus, error, tileItem1) -> {
                        // On success the returned tile gets the new text and is passed back under
                        // "object", so the caller can refresh its copy without reloading.
                        if(tileStatus.equals(FeedActionStatus.COMPLETED)) {
                            tileItem1.getTileData().setText(newDescription);
                            _this.setResult(RESULT_OK, new Intent().putExtra("object", tileItem1));
                            _this.finish();
                        } else {
                            // Report error and enable button.
                            _this.enablePostButton(true);
                            PermissionUtils.showPermissionDeniedToast(_this, "Error in updating tile, please try later.");
                        }
                    });
            success = true;
        } else if(getIntent().getIntExtra("isUpdate", 0) == 1){
            // Create mode posts into the tribe passed in the intent and reports RESULT_OK to the
            // caller.
            success = actionCreateTile(tribeId, AccessType.TRIBE);
            if(success) {
                setResult(RESULT_OK);
                finish();
            }
        } else if (getIntent().getIntExtra("isUpdate", 0) == 2) {
            String newDescription = _commentText.getText().toString();
            CreateTileActivity _this = this ;
            feedAction.updateTileDesc(
                    tileItem, newDescription,
                    (tileStatus, error, tileItem1) -> {
                        if(tileStatus.equals(FeedActionStatus.COMPLETED)) {
                            tileItem1.getTileData().setText(newDescription);
                            _this.setResult(RESULT_OK, new Intent().putExtra("object", tileItem1));
                            _this.finish();
                        } else {
                            // Report error and enable button.
                            _this.enablePostButton(true);
                            PermissionUtils.showPermissionDeniedToast(_this, "Error in updating tile, please try later.");
                        }
                    });
            success = true;
        } else {
            // The shared flag is cleared after one use, so a later post from this screen falls
            // back to the re-share path.
            if(isExternalShared.get()) { // externally shared content
                success = actionCreateTile(tribeId, AccessType.TRIBE);
                isExternalShared.set(false);
            } else {
                success = actionShareTile();  // share existing post
            }
            if(success) {
                setResult(RESULT_OK);
                finish();
            }
        }
        return success;
    }

    /**
     * Both clickable and enabled are set, so the button both ignores taps and looks disabled.
     */
    private void enablePostButton(boolean b) {
        _submitButton.setClickable(b);
        _submitButton.setEnabled(b);
    }

    /**
     * Holds the subscription of the admin lookup so that onDestroy can dispose it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Admins target a tribe or a label by code. The code is first resolved on the server, and the
     * tile is created in the callback. Returning true right away keeps the button disabled until
     * onNext or onError re-enables it.
     */
    private boolean actionCreateTileAdmin() {
        final CreateTileActivity _this = this;
        final EditText targetId = (EditText) findViewById(R.id.admintarget);
        // The code is trimmed and upper-cased before it is sent, so " ab12 " is sent as "AB12"; a
        // blank code stops here with a toast.
        final String targetCode = targetId.getText().toString().trim().toUpperCase();

        if (targetCode.length() == 0) {
            Toast.makeText(getApplicationContext(), "Please enter a valid Tribe Org or Label code", Toast.LENGTH_LONG).show();
            return false;
        }
        final String targetTypeStr = ((Spinner) findViewById(R.id.admintargetType)).getSelectedItem().toString();

        final Map<String, Object> payLoad = new HashMap<>();
        payLoad.put("code", targetCode);
        payLoad.put("type", targetTypeStr);
        // The request POSTs the code and type as JSON in user mode, with a 60-second read timeout,
        // and parses the reply into a GenericMap.
        Observable<DataDownloadManager.DownloadStatus> request = new DataDownloadManager.DownloadRequest.Builder("https://app.example/api/tribe/feed", null)
                .asUserMode()
                .method(HTTP_METHOD.POST)
                .postData(PostData.with(payLoad))
                .asJSON(GenericMap.class)
                .contentType("application/json")
                .readTimeoutms(60000)
                .asObservable(DataDownloadManager.getInstance());

        request.observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<DataDownloadManager.DownloadStatus>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(DataDownloadManager.DownloadStatus downloadStatus) {
                        boolean ok = false;
                        if (downloadStatus.isSuccess()) {
                            // feedId is temporarily swapped for the feed returned by the server,
                            // because baseTileBuilder reads the field, and is restored afterwards
                            // so later posts use the original feed.
                            String old = _this.feedId;
                            _this.feedId = ((GenericMap) downloadStatus.data).get("feedId").toString();
                            String targetId = ((GenericMap) downloadStatus.data).get("entityId").toString();
                            // The spinner holds enum names, so valueOf maps the selected text
                            // straight back to LABEL or TRIBE.
                            ok = _this.actionCreateTile(targetId, AccessType.valueOf(targetTypeStr));
                            if (!ok)
                                Toast.makeText(getApplicationContext(), "An error occured. PLease try agian", Toast.LENGTH_LONG).show();
                            _this.feedId = old;
                        } else {
                            String msg = "An error occured. PLease try agian";
                            // HTTP 400 is reported as an invalid code, a network failure asks for
                            // connectivity, and anything else gets the generic message.
                            if (downloadStatus.responseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                                msg = "That is an invalid code.";
                            } else if (downloadStatus.isNetworkError()) {
                                msg = "Please turn on the internet";
                            }
                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                        }
                        if(ok) _this.finish();
                        else enablePostButton(true);
                    }

                    @Override
                    public void onError(Throwable e) {
                        _this.enablePostButton(true);
                        Toast.makeText(getApplicationContext(), "An error occured. PLease try agian", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        return true;
    }

    /**
     * Resumes whatever action asked for permission; any value other than 1, 3 or 4 does nothing.
     */
    private void validateCameraGalleryPersmission() {
        switch (attachedMediaType) {
            case 1:
                commonGalleryMediaPickUp();
                break;
            case 3: // shared image
                handleIncomingSharedImage(fileUri);
                break;
            case 4:
                handleIncomingSharedVideo(fileUri);
                break;
        }
    }

    private void commonGalleryMediaPickUp() {
        // The picker is opened on the image collection with a combined image and video type, and
        // its result comes back to onActivityResult under GALLERY_REQUEST.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/* video/*");
        startActivityForResult(intent, Constants.GALLERY_REQUEST);
    }

    final void releasePreviewArea(){
        dropPreview.removeAllViews();
    }

    @Override
    public void onVisibilityChange(int visibility) {
    }

    /**
     * GONE rather than INVISIBLE, so the options free their space while a link preview is shown.
     */
    final void setGalleryAndCameraVisibility(boolean b) {
        int v = b ? View.VISIBLE : View.GONE;
        galleryView.setVisibility(v);
        cameraView.setVisibility(v);
    }

    private void setupPlayer(Bitmap bitmap){
        // Any earlier player is released first, so attaching a second video does not leave two
        // players holding resources.
        if (player != null) {
            player.release();
        }
        Handler mainHandler = new Handler();
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
         trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        player = ExoPlayerFactory.newSimpleInstance(CreateTileActivity.this,trackSelector);
        // The thumbnail is shown as the player view's default artwork, which gives the composer a
        // still picture of the video.
        simpleExoPlayerView.setDefaultArtwork(bitmap);
        simpleExoPlayerView.setPlayer(player);
        String userAgent = Util.getUserAgent(this, "Getactive");
        DataSource.Factory mediaDataSourceFactory = new DefaultDataSourceFactory(this,userAgent,
                bandwidthMeter);
        MediaSource videoSource = new ExtractorMediaSource(Uri.parse(""),
                mediaDataSourceFactory, new DefaultExtractorsFactory(), mainHandler, null);
        player.prepare(videoSource);
        player.setPlayWhenReady(shouldAutoPlay);
    }


    private void askForPermission(Integer requestCode) {
        // All three permissions are required together. If any is missing, all three are requested,
        // and the result comes back in onRequestPermissionsResult.
        if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            validateCameraGalleryPersmission();
        } else {
            ActivityCompat.requestPermissions(
                    CreateTileActivity.this,
                    new String[]{android.Manifest.permission.CAMERA,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode
            );
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {

            case Constants.PERMISSION_REQUEST:
                if (grantResults.length > 0) {
                    // The grant results are read in the order requested: camera, read storage,
                    // then write storage. Only when all three are granted is the pending action
                    // resumed; otherwise nothing happens.
                    isCameraPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    isReadPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    isWritePermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    if (isCameraPermission && isReadPermission && isWritePermission) {
                        validateCameraGalleryPersmission();
                    }
                } else {
                    // An empty result array, which can happen when the request is interrupted, is
                    // reported as a denial.
                    PermissionUtils.showPermissionDeniedToast(CreateTileActivity.this, "Camera and storage permission require");
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // While an image or video is attached, or once a link preview is shown, typing does not
        // start another preview fetch.
        if(tileType.equals(TileType.IMAGE) || tileType.equals(TileType.VIDEO)) {
            return;
        }
        if(isLinkPreviewAdded){
            return;
        }
        // Cancel any pending preview request
        urlParser.cancel();
        String postText = s.toString();
        // Clearing the text removes any half-built preview and hides the spinner; an empty string
        // has no URLs, so no new fetch starts.
        if (postText.length() == 0) {
            // Input kept empty by user
            findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
            dropPreview.removeAllViews();
        }

        List<String> urlList = URLParser.getFormattedUrl(postText);
        // A fetch starts only when URLParser finds at least one URL. The gallery and camera
        // options are hidden meanwhile, and the callback shows them again if the preview fails.
        if (urlList != null && urlList.size() > 0) {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            setGalleryAndCameraVisibility(false);
            urlParser.fetchLinkPreview(postText, urlParserCallback);
        }
    }

    /**
     * Both the URL constructor and toURI must accept the string; for example, "example" fails
     * because it has no protocol.
     */
    private boolean isValidUrlOrNot(String str) {
        try {
            new URL(str).toURI();
            return true;
        } catch (Exception e) {
            GALogger.d(TAG, "Exception message:  " + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    private void hideKeyBoard() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The composer's window token identifies which window's keyboard to hide.
        imm.hideSoftInputFromWindow(_commentText.getWindowToken(), 0);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its font handling apply to the views
        // this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void checkKeyboardVisibility(){
    }

}
