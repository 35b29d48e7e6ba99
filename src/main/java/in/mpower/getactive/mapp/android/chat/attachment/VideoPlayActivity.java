/*
 * Plays a chat video full screen with standard media controls, from the VideoURL extra or, when a
 * file named by FileName exists in the Getactive folder of external storage, from that file
 * instead. Playback starts once the player reports it is prepared, which also hides the progress
 * bar. Only the local-file case shows the share button, which sends the video through a chooser.
 */
package in.mpower.getactive.mapp.android.chat.attachment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import in.mpower.getactive.mapp.android.chat.R;

import java.io.File;

public class VideoPlayActivity extends AppCompatActivity implements View.OnClickListener {

	private static final String TAG = "VideoPlayActivity";
	private VideoView videoView;
	private ProgressBar progressBar;
	private ImageButton ibBack;
	private ImageButton ibShare;
	private RelativeLayout mainContainer;

	/**
	 * Set from the intent in onCreate and replaced by a file URI when the local copy exists.
	 */
	Uri videoUri = null;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_layout);

		// Must follow setContentView, since initialize looks up the views it inflates.
		initialize();

        try {

            MediaController mediaController = new MediaController(this);

            // Anchoring places the controls over the video view.
            mediaController.setAnchorView(videoView);

            // Uri.parse throws NullPointerException for a missing VideoURL extra; the catch below
            // absorbs it and no source is set.
            videoUri = Uri.parse(getIntent().getStringExtra("VideoURL"));
            File imgFile = new File(Environment.getExternalStorageDirectory() + "/Getactive/" + getIntent().getStringExtra("FileName"));
            // A local copy wins over the remote URL and is the only case that makes sharing
            // visible.
            if (imgFile.exists()) {
                ibShare.setVisibility(View.VISIBLE);
                videoUri = Uri.fromFile(imgFile);
            }

            videoView.setMediaController(mediaController);
            videoView.setVideoURI(videoUri);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

		videoView.requestFocus();

        // Starting in onPrepared means start is not called before the source is ready; until then
        // the progress bar stays up.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.INVISIBLE);
                videoView.start();

            }
        });
	}

	private void initialize() {

        ibBack = (ImageButton) findViewById(R.id.ibBack);
        ibShare = (ImageButton) findViewById(R.id.ibShare);

        // Hidden until onCreate finds a local file.
        ibShare.setVisibility(View.INVISIBLE);

        ibBack.setOnClickListener(this);
        ibShare.setOnClickListener(this);
        mainContainer = (RelativeLayout) findViewById(R.id.mainContent);
        mainContainer.setOnClickListener(this);
		videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// Keeps the spinner drawn above the video view.
		progressBar.bringToFront();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.mainContent) {
		}
        if (id == R.id.ibBack) {
            finish();
        }

        if (id == R.id.ibShare) {
            // Share only fires when a URI exists; the button is visible just for local files.
            if (videoUri != null) {
                shareVideo();
            }
        }
	}

    private void shareVideo() {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("video/*");
            share.putExtra(Intent.EXTRA_STREAM, videoUri);
            startActivity(Intent.createChooser(share, "Share video using"));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
