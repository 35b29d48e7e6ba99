/*
 * Runs a fresh install's launch with only the stub backend started and nobody signed in. It builds
 * LaunchActivity and expects it to start OnBoardingActivity and finish itself. It then builds
 * OnBoardingActivity from the exact intent it captured and checks that the first fragment is the
 * login screen with an e-mail field.
 */
package in.mpower.getactive.mapp.android.getactivemodulartwo;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.OnBoardingActivity;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.get_in.LogInFragment;
import stub.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** APP-02: a fresh install, launched from the launcher, shows the onboarding e-mail screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Before
    public void startBackend() {
        // No FreshSession here, so no user is signed in; that is the state that routes the launch
        // to onboarding.
        Backend.start();
    }

    @Test
    public void freshInstallOpensOnboardingEmailScreen() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());

        // Building from the captured intent keeps whatever extras LaunchActivity put on it.
        OnBoardingActivity onBoarding = Robolectric.buildActivity(OnBoardingActivity.class, next).setup().get();
        Fragment shown = onBoarding.getSupportFragmentManager().getFragments().get(0);
        assertTrue(shown instanceof LogInFragment);
        assertNotNull(shown.getView().findViewById(R.id.email_et));
    }
}
