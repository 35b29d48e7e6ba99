/*
 * Plays one video from the intent's "VideoURL" extra in an ExoPlayer view under a toolbar.
 * onCreate sets up the toolbar, asks VideoCacheProxyFactory for a proxy URL, and prepares the
 * player with either that proxy URL or the raw extra, depending on "isCreateTile". The lifecycle
 * callbacks release the player in onPause on API 23 and below, and in onStop above 23.
 * releasePlayer saves the auto-play flag and resume point, publishes a view_video analytics event
 * carrying the playback position, and then nulls the player. setupPlayer is called only from
 * onCreate.
 */
package in.mpower.getactive.mapp.android.feed.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.exoplayer2.C;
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
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import in.mpower.getactive.mapp.android.GaAnalytics;
import in.mpower.getactive.mapp.android.common.analytics.api.AnalyticApi;
import in.mpower.getactive.mapp.android.common.analytics.api.AppAnalyticEventBuilder;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.common.analytics.models.ContentEventType;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.feed.FeedAnalyticEventConstant;
import in.mpower.getactive.mapp.android.feed.R;

@GaAnalytics(feature = AppFeature.FEED)
public class ExoPlayerActivity extends AppCompatActivity implements PlaybackControlView.VisibilityListener {

    private static final String APP_NAME = ExoPlayerActivity.class.getSimpleName();

    /**
     * Set in setupPlayer and reset to null by releasePlayer; the null check in releasePlayer makes
     * repeated release calls do nothing.
     */
    SimpleExoPlayer player;

    private DefaultTrackSelector trackSelector;
    private SimpleExoPlayerView simpleExoPlayerView;
    /**
     * Starts true and is set true again on a new intent; releasePlayer overwrites it with the
     * player's play-when-ready flag, and setupPlayer passes it to setPlayWhenReady.
     */
    private boolean shouldAutoPlay;
    /**
     * Filled by updateResumePosition when the player is released and reset to C.INDEX_UNSET /
     * C.TIME_UNSET by onNewIntent; onSaveInstanceState reads resumePosition when no player exists.
     */
    private int resumeWindow;
    private long resumePosition;
    private Toolbar toolbar;
    private static final String POS_KEY = "pos";

    public ExoPlayerActivity() {
        shouldAutoPlay = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exo_player);
        // The proxy URL is requested on every start, but it is played only when "isCreateTile" is
        // absent or false.
        String proxyUrl = initViews();

        String url;
        // A missing extra defaults to false, so an intent without the flag plays the proxy URL.
        if (getIntent().getBooleanExtra("isCreateTile", false)) {
            url = getIntent().getStringExtra("VideoURL");
            setupPlayer(url);
        } else {
            setupPlayer(proxyUrl);
        }
    }

    /**
     * The same bandwidth meter goes to the adaptive track selector and to the data source factory,
     * so measured download speed drives track choice. ExtractorMediaSource plays the URL as a
     * single progressive file, and a null listener means no source events are reported.
     */
    private void setupPlayer(String url) {
        Handler handler = new Handler();
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
        simpleExoPlayerView = findViewById(R.id.player_view);
        simpleExoPlayerView.setControllerVisibilityListener(this);
        simpleExoPlayerView.requestFocus();
        simpleExoPlayerView.setPlayer(player);
        // The user agent string is built from the app context plus the "Getactive" name.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "Getactive"), bandwidthMeter);
        Uri uri = Uri.parse(url);
        MediaSource mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(), handler, null);
        player.prepare(mediaSource);
        player.setPlayWhenReady(shouldAutoPlay);
    }

    /**
     * Makes the toolbar the action bar with a white back arrow, and sets a title of a single white
     * space so no title text shows. Returns the proxy form of the "VideoURL" extra.
     */
    private String initViews() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.bringToFront();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'> </font>"));
        String url = getIntent().getStringExtra("VideoURL");
        return VideoCacheProxyFactory.getNotThreadSafeInstance(this).getProxyUrl(url);
    }

    private void updateResumePosition() {
        resumeWindow = player.getCurrentWindowIndex();
        // Negative content positions are clamped to 0.
        resumePosition = Math.max(0, player.getContentPosition());
    }

    private void clearResumePosition() {
        resumeWindow = C.INDEX_UNSET;
        resumePosition = C.TIME_UNSET;
    }

    /**
     * Releases the current player, which publishes its view event, then resets auto-play and the
     * resume point. setIntent makes later getIntent calls read the new extras.
     */
    @Override
    public void onNewIntent(Intent intent) {
        releasePlayer();
        shouldAutoPlay = true;
        clearResumePosition();
        setIntent(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 an activity can stay visible while paused (multi-window), so player work is
        // tied to onStart/onStop there and to onResume/onPause on older versions.
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if ((Util.SDK_INT <= 23 || player == null)) {
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked; an empty or denied result logs and closes the
        // screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initializePlayer();
        } else {
            GALogger.i("Exo", "no storage permisiions");
            finish();
        }
    }

    private void initializePlayer() {
    }

    /**
     * State is read before player.release() because the released player can no longer report it.
     * Nulling the fields afterwards means the home button's release followed by finish triggers no
     * second event from onPause or onStop.
     */
    private void releasePlayer() {
        if (player != null) {
            shouldAutoPlay = player.getPlayWhenReady();
            updateResumePosition();
            // The position is boxed to Long so it can be passed as the analytics parameter.
            Long position = player.getCurrentPosition();
            AnalyticApi.publishEvent(AppAnalyticEventBuilder
                    .builder()
                    .withEventType(ContentEventType.VIEW)
                    .withName("view_video")
                    .withParam(FeedAnalyticEventConstant.VIEW_VIDEO_TIME, position), ExoPlayerActivity.class);
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    @Override
    public void onVisibilityChange(int visibility) {

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The player view gets each key event first, for example media keys for its controls; the
        // activity handles only those the view does not consume.
        return simpleExoPlayerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Position in milliseconds, or the saved resume point (at least 0) when no player exists.
        bundle.putLong(POS_KEY, player != null ? player.getCurrentPosition() : Math.max(0L, resumePosition));
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getLong returns 0 when "pos" is absent, so the seek then goes to the start.
        long restoredPosition = savedInstanceState.getLong(POS_KEY);
        player.seekTo(restoredPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Releasing before finish publishes the view event right away, rather than waiting for
            // the lifecycle callbacks.
            releasePlayer();
            finish();
        }

        if (id == R.id.mnuCopy) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the raw "VideoURL" extra, not the proxy URL, under the label "label".
            ClipData clip = ClipData.newPlainText("label", getIntent().getStringExtra("VideoURL"));
            clipboard.setPrimaryClip(clip);
        }
        // Returns true for every item, handled or not.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_video, menu);
        return true;
    }
}
