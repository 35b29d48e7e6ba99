/*
 * Lets the user pick one gallery image, shows it, and sends its URI with the contest id to
 * FirebaseSelfieDataWriter. The choose button starts the gallery picker. onActivityResult keeps
 * the picked URI and enables upload, and upload() hands both values to the writer, then waits for
 * its completion callback. The activity finishes only after the writer reports no database error;
 * any failure shows a toast and leaves the screen ready for another try.
 */
package in.mpower.getactive.mapp.android.events.selfieContest.SelfieUploadActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.selfieContest.FirebaseUtils.FirebaseSelfieDataWriter;

import java.io.IOException;

/**
 * Picks a photo from the gallery and uploads it as the user's selfie in the contest given by the
 * "contestId" extra; the post appears in the contest once the upload completes.
 */
public class SelfieUploadActivity extends AppCompatActivity {

    /**
     * Marks the gallery pick among the results delivered to onActivityResult; results with any
     * other code are ignored.
     */
    private static final int PICK_SELFIE_REQUEST_CODE = 31;

    private String contestId;
    private Uri selfieUri;
    private ImageView previewIv;
    private Button uploadBtn;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selfie_upload_activity);
        // Null when the starter did not put the extra; it is passed on to the writer as it is.
        contestId = getIntent().getStringExtra("contestId");
        previewIv = findViewById(R.id.selfie_preview_iv);
        uploadBtn = findViewById(R.id.upload_selfie_btn);
        progressBar = findViewById(R.id.selfie_upload_pb);
        findViewById(R.id.back_iv).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.choose_selfie_btn).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_SELFIE_REQUEST_CODE));
        uploadBtn.setOnClickListener(v -> upload());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result leaves the earlier selfie, preview and button state
        // unchanged.
        if (requestCode == PICK_SELFIE_REQUEST_CODE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            selfieUri = data.getData();
            previewIv.setImageURI(selfieUri);
            uploadBtn.setEnabled(true);
        }
    }

    private void upload() {
        showUploading(true);
        try {
            // The callback body goes through runOnUiThread, so the toasts, finish and view changes
            // run on the main thread whichever thread delivers the result.
            FirebaseSelfieDataWriter.uploadSelfie(this, selfieUri.toString(), contestId, (databaseError, databaseReference) ->
                    runOnUiThread(() -> {
                        if (databaseError == null) {
                            Toast.makeText(this, "Selfie uploaded", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            showUploading(false);
                            Toast.makeText(this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }));
        } catch (IOException | DataAdapterException e) {
            showUploading(false);
            Toast.makeText(this, "Unable to upload the selfie", Toast.LENGTH_LONG).show();
        }
    }

    private void showUploading(boolean uploading) {
        progressBar.setVisibility(uploading ? View.VISIBLE : View.GONE);
        // The button stays disabled while an upload runs, so a second tap cannot start another
        // one.
        uploadBtn.setEnabled(!uploading);
    }
}
