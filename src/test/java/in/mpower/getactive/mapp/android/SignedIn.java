package in.mpower.getactive.mapp.android;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import in.mpower.getactive.mapp.android.common.auth.AuthState;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.onboarding.repository.OnboardingRepository;
import stub.backend.Backend;
import stub.backend.User;

import static org.junit.Assert.assertTrue;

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
        waitFor(200, () -> CommunicationHandler.getInstance().hasInterface("COMMON"));
        return user;
    }

    /**
     * Polls done up to polls times 50 ms apart, idling the main looper between; idles once more and answers whether done
     * held at a poll or holds after that (work the idle runs, such as the next sync, may undo it).
     */
    public static boolean waitFor(int polls, BooleanSupplier done) {
        boolean held = false;
        for (int i = 0; i < polls && !(held = done.getAsBoolean()); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
        return held || done.getAsBoolean();
    }

    /** Taps v as a user would: fails unless a user could see it (see reachable). */
    public static void tap(View v) {
        reachable(v).performClick();
    }

    /** Types text into v as a user would: fails unless a user could see it (see reachable). */
    public static void type(TextView v, CharSequence text) {
        reachable(v).setText(text);
    }

    /** Fails unless v is shown, has a size, and lies inside its window or inside a container that scrolls it there. */
    public static <T extends View> T reachable(T v) {
        ShadowLooper.idleMainLooper();
        String name = v.getId() == View.NO_ID ? v.toString() : v.getResources().getResourceEntryName(v.getId());
        assertTrue(name + " is not shown", v.isShown());
        assertTrue(name + " is " + v.getWidth() + "x" + v.getHeight() + " px", v.getWidth() > 0 && v.getHeight() > 0);
        for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
            if (p.getClass().getSimpleName().matches(".*(Scroll|RecyclerView|ListView|GridView|ViewPager).*")) return v;
        }
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View window = v.getRootView();
        assertTrue(name + " lies outside the window at " + at[0] + "," + at[1],
                at[0] < window.getWidth() && at[1] < window.getHeight() && at[0] + v.getWidth() > 0 && at[1] + v.getHeight() > 0);
        return v;
    }

    /** Fails unless a finger at v's centre lands on v, not on a pinned row or a button over it. Answers that point. */
    public static float[] reaches(View v) {
        assertTrue("something lies over " + v, landsIn(v, v));
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new float[] {at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /** A finger taps v's centre through its window; fails if something lies over it (see reaches). */
    public static void fingerTaps(View v) {
        float[] at = reaches(v);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0], at[1], 0));
        }
    }

    /** Whether a finger at v's centre lands in row: the shown view drawn last there (as the window hands a touch down) is row or lies in it. */
    public static boolean landsIn(View v, View row) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View hit = null;
        for (View next = v.getRootView(); next != null; ) {
            hit = next;
            next = null;
            for (int i = hit instanceof ViewGroup ? ((ViewGroup) hit).getChildCount() - 1 : -1; i >= 0 && next == null; i--) {
                View child = ((ViewGroup) hit).getChildAt(i);
                child.getLocationInWindow(at);
                if (child.getVisibility() == View.VISIBLE && x >= at[0] && y >= at[1] && x < at[0] + child.getWidth() && y < at[1] + child.getHeight()) next = child;
            }
        }
        while (hit != row && hit.getParent() instanceof View) hit = (View) hit.getParent();
        return hit == row;
    }

    /** How many device uploads the server kept for the user. */
    public static int frames(User u) {
        return ((List<?>) u.ext.getOrDefault("deviceFrames", Collections.emptyList())).size();
    }

    /** Waits up to 30 s (a loaded CI machine is slow) for done (see waitFor); fails if it still doesn't hold. */
    public static void await(BooleanSupplier done) {
        assertTrue("timed out", waitFor(600, done));
    }
}
