// Host fix for FFmpegAndroid's debug check: on a device the package manager keeps its own copy of ApplicationInfo,
// so the library masking ApplicationInfo.flags in place only touches the app's copy; under Robolectric the two are
// one object and the mask would clear FLAG_INSTALLED. This reads the flag without writing it.
package stub.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.github.hiteshsondhi88.libffmpeg.Util")
public class ShadowFFmpegUtil {

    @Implementation
    protected static boolean isDebug(Context context) {
        return (context.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
