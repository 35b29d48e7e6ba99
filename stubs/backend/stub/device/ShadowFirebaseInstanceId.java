// Host token source for FirebaseInstanceId: on a device Google Play services issue the installation's push token (the
// served firebase-iid gets it only from them, so here it would stay null); this issues one per installation, and a new
// one after deleteInstanceId, as Play services do before they call the app's onTokenRefresh.
package stub.device;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(className = "com.google.firebase.iid.FirebaseInstanceId")
public class ShadowFirebaseInstanceId {
    private static String token;

    @Implementation
    protected String getToken() {
        synchronized (ShadowFirebaseInstanceId.class) {
            if (token == null) token = "host-" + UUID.randomUUID();
            return token;
        }
    }

    @Implementation
    protected void deleteInstanceId() {
        synchronized (ShadowFirebaseInstanceId.class) {
            token = null;
        }
    }
}
