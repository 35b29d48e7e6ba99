// Host fix for DownloadManager.Request: on a device an app targeting API 28 or lower keeps legacy external storage,
// and the platform then makes any public folder it names (the app saves images to "Getactive"); Robolectric's shadow
// refuses all but the standard folders on API 29+, whatever the app's target. Later targets keep that refusal.
package stub.device;

import android.app.DownloadManager;
import android.os.Build;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@Implements(DownloadManager.Request.class)
public class ShadowDownloadRequest extends ShadowDownloadManager.ShadowRequest {
    @RealObject
    private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) throws Exception {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q) return super.setDestinationInExternalPublicDir(dirType, subPath);
        File dir = Environment.getExternalStoragePublicDirectory(dirType);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("Unable to create directory: " + dir.getAbsolutePath());
        setDestinationFromBase(dir, subPath);
        return request;
    }
}
