package in.mpower.getactive.mapp.android;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import in.mpower.getactive.mapp.android.common.auth.AuthState;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.onboarding.repository.OnboardingRepository;
import stub.backend.Backend;
import stub.backend.User;

/** Test helper: a user registered on the backend stand-in, signed in through the app's own session code. */
public final class SignedIn {

    private SignedIn() {
    }

    public static User user(String email, String name) {
        Backend.start();
        User user = Backend.user(email);
        if (user == null) {
            user = new User(email);
            user.name = name;
            user.orgCode = "ACME";
            Backend.addUser(user);
        }
        String token = Backend.issueToken(user);
        AuthState state = new AuthState(user.email, true, 200, System.currentTimeMillis(), token, false);
        OnboardingRepository.handleUserAuthenticationState(state, user.email, RuntimeEnvironment.getApplication());
        // The login event reaches the modules on a thread of its own: wait until they are registered.
        for (int i = 0; i < 200 && !CommunicationHandler.getInstance().hasInterface("COMMON"); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
        return user;
    }
}
