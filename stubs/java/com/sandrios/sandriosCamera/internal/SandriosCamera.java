// Stand-in for the Sandrios camera library (com.sandrios.sandriosCamera): there is no camera device in this build, so
// launching takes the picture at once, as a phone's camera would save it: a small JPEG in the DCIM folder, handed to
// the callback as a photo (type 0).
package com.sandrios.sandriosCamera.internal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.sandrios.sandriosCamera.internal.manager.CameraOutputModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SandriosCamera {
    private boolean showPicker;
    private int pickerType;
    private int mediaAction;
    private boolean cropping;

    public interface CameraCallback {
        void onComplete(CameraOutputModel model);
    }

    private SandriosCamera(Activity activity) {
    }

    public static SandriosCamera with(Activity activity) {
        return new SandriosCamera(activity);
    }

    public SandriosCamera setShowPicker(boolean showPicker) {
        this.showPicker = showPicker;
        return this;
    }

    public SandriosCamera setShowPickerType(int type) {
        pickerType = type;
        return this;
    }

    public SandriosCamera setMediaAction(int mediaAction) {
        this.mediaAction = mediaAction;
        return this;
    }

    public SandriosCamera enableImageCropping(boolean enable) {
        cropping = enable;
        return this;
    }

    public void launchCamera(CameraCallback callback) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("SandriosCamera", "picture not saved", e);
            return;
        }
        callback.onComplete(new CameraOutputModel(0, photo.getPath()));
    }
}
