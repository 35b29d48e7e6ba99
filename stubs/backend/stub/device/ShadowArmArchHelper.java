// Stands in for the device's CPU probe that FFmpegAndroid loads as a native library (libARM_ARCH.so, built for
// Android devices only): this host reports no ARMv7 CPU, so the library refuses to load ffmpeg and the app's
// "not supported" path runs, as on a device it doesn't support.
package stub.device;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.github.hiteshsondhi88.libffmpeg.ArmArchHelper")
public class ShadowArmArchHelper {

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected String cpuArchFromJNI() {
        return "";
    }
}
