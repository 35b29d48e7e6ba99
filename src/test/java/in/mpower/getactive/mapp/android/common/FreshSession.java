package in.mpower.getactive.mapp.android.common;

import com.google.firebase.FirebaseApp;

import org.robolectric.RuntimeEnvironment;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.getactivemodulartwo.GetActive;
import stub.backend.Backend;
import stub.backend.User;

/**
 * Test helper: starts the backend stand-in and Firebase, and signs out, through the app's own logout code, a session an
 * earlier test left in the app's singletons (a new process has none; left in place, its cached profile re-points the
 * next sign-in, and its logout thread, if still running, re-registers the logged-out routes over the new ones).
 */
public final class FreshSession {

    private FreshSession() {
    }

    public static void start() throws InterruptedException {
        Backend.start();
        // On a device FirebaseInitProvider does this at process start; Robolectric installs no providers.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        signOut();
    }

    /** Signs the current user out through the app's logout code, if one is signed in (call it in @After too). */
    public static void signOut() throws InterruptedException {
        String user = AuthManager.getInstance().getCurrentLoggedInUser();
        if (user == null) return;
        AuthManager.getInstance().doLogout(user);
        GetActive.onLogout(user);
        // The logout thread unregisters the modules, then registers MAIN_APP for the logged-out app.
        CommunicationHandler routes = CommunicationHandler.getInstance();
        SignedIn.waitFor(200, () -> !routes.hasInterface("COMMON") && routes.hasInterface("MAIN_APP"));
    }

    /** SignedIn.user, then waits until every module of config.txt is registered (CHAT is the last). */
    public static User user(String email, String name) throws InterruptedException {
        User u = SignedIn.user(email, name);
        SignedIn.waitFor(200, () -> CommunicationHandler.getInstance().hasInterface("CHAT"));
        return u;
    }
}
