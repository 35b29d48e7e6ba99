package in.mpower.getactive.mapp.android.common;

import org.robolectric.shadows.ShadowLooper;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.getactivemodulartwo.GetActive;
import stub.backend.Backend;

/**
 * Test helper: starts the backend stand-in and signs out, through the app's own logout code, a session an earlier test
 * left in the app's singletons (a new process has none; left in place, its cached profile re-points the next sign-in).
 */
public final class FreshSession {

    private FreshSession() {
    }

    public static void start() throws InterruptedException {
        Backend.start();
        String user = AuthManager.getInstance().getCurrentLoggedInUser();
        if (user == null) return;
        AuthManager.getInstance().doLogout(user);
        GetActive.onLogout(user);
        for (int i = 0; i < 200 && CommunicationHandler.getInstance().hasInterface("COMMON"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }
}
