// Stand-in for the Sandrios camera library (com.sandrios.sandriosCamera): there is no camera device in this build, so launching captures nothing and the callback is never called.
package com.sandrios.sandriosCamera.internal;

import android.app.Activity;
import android.util.Log;

import com.sandrios.sandriosCamera.internal.manager.CameraOutputModel;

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
        Log.i("SandriosCamera", "no camera in this build: nothing captured");
    }
}
