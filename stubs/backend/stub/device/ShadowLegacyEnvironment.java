// Host fix for Environment: on a device each public folder (getExternalStoragePublicDirectory) is a folder of the external
// storage folder, which an app with legacy storage (this one targets API 28) uses as plain files, so the app reaches a
// public folder's files through either; Robolectric keeps its public folders apart, in a temporary folder of their own.
package stub.device;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@Implements(Environment.class)
public class ShadowLegacyEnvironment extends ShadowEnvironment {
    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        return new File(Environment.getExternalStorageDirectory(), type);
    }
}
