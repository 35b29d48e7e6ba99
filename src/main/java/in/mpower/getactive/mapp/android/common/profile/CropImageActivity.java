/*
 * Crops an image passed as the launching intent's data URI and returns the result to the caller.
 * It loads the image into a crop view and prepares a fixed PNG file in the app's files directory.
 * When the crop button is tapped, it writes the cropped bitmap to that file and finishes with
 * RESULT_OK and the file's URI under CROPPED_IMAGE. If writing throws, it finishes with
 * RESULT_CANCELED, while a crop error only prints the stack trace and leaves the screen open.
 */
package in.mpower.getactive.mapp.android.common.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;

import in.mpower.getactive.mapp.android.common.AbstractBaseActivity;
import in.mpower.getactive.mapp.android.common.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImageActivity extends AbstractBaseActivity {

    private static final String LOG_TAG = "CropView";
    Uri croppedURI;

    @Override
    protected void handleDataRefresh() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_crop_image);

        Uri selectedImage = getIntent().getData();
        final CropImageView mCropView = (CropImageView) findViewById(R.id.cropImageView);
        mCropView.load(selectedImage).execute(null);

        Button button = (Button) findViewById(R.id.cropButton);
        // The same file name is reused on every run, so each crop overwrites the previous one.
        File file = new File(getFilesDir(), "/tmp_cropped_image.png");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        croppedURI = Uri.fromFile(file);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mCropView.crop(selectedImage).execute(new CropCallback() {
                    @Override public void onSuccess(Bitmap cropped) {
                        FileOutputStream fOut = null;
                        try {
                            fOut = new FileOutputStream(file);
                            // PNG is lossless, so the quality argument has no effect here.
                            cropped.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                            sendImageback(croppedURI);
                        } catch (Exception e) {
                            //   Also possible returned croppedBitmap is null
                            sendImageback(null);
                        } finally {
                            try {
                                if (fOut != null){
                                    fOut.flush();
                                    fOut.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The activity stays open, so the user can tap crop again.
                    @Override public void onError(Throwable e) {
                        e.printStackTrace();
                    }
                });
            }
        });
    }

    /**
     * Builds the result intent. The target class set on it starts nothing, because the intent only
     * goes to setResult, and a null URI turns the result into RESULT_CANCELED.
     */
    private void sendImageback(Uri croppedImagePath) {
        Intent dataMsg = new Intent(CropImageActivity.this,AccountEditActivity.class);
        dataMsg.setFlags(0);
        if (croppedImagePath != null) {
            dataMsg.putExtra("CROPPED_IMAGE", croppedImagePath);
            setResult(Activity.RESULT_OK, dataMsg);
        } else {
            setResult(Activity.RESULT_CANCELED, dataMsg);
        }
        finish();
    }


}
