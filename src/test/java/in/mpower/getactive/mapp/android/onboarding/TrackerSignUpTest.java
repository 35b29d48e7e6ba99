/*
 * Robolectric tests of sign-up with a third-party tracker. openAuthPage walks the onboarding and
 * device screens until DeviceRegistrationActivity launches an ACTION_VIEW intent for the
 * provider's page, and stores that page's URI in the page field. The test then hands a redirect
 * URI back through redirect() as a new intent and checks what Backend recorded for the user. setUp
 * starts Backend, initializes Firebase only if no app exists, and signs out; the @After method
 * signs out again so a session from one test never reaches the next. The last test covers the
 * fitness-access result screen instead: a refusal must leave proceed and back usable.
 */
package in.mpower.getactive.mapp.android.onboarding;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.onboarding.device_registration.DeviceRegistrationActivity;
import in.mpower.getactive.mapp.android.onboarding.device_registration.DeviceRegistrationViewModel;
import in.mpower.getactive.mapp.android.onboarding.device_registration.change_email_or_device.ChangeEmailOrDeviceFragment;
import in.mpower.getactive.mapp.android.onboarding.device_registration.device_selection.DeviceSelectionFragment;
import in.mpower.getactive.mapp.android.onboarding.device_registration.third_party_device_selection.fitbit.FitbitAuthenticationFragment;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.OnBoardingActivity;
import stub.backend.Backend;
import stub.backend.CoreRoutes;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.onboarding.SignInTest.await;
import static in.mpower.getactive.mapp.android.onboarding.SignInTest.shown;
import static in.mpower.getactive.mapp.android.onboarding.SignUpTest.fillRegistration;
import static in.mpower.getactive.mapp.android.onboarding.SignUpTest.find;
import static in.mpower.getactive.mapp.android.onboarding.SignUpTest.proceedWithTheMiBand;
import static in.mpower.getactive.mapp.android.onboarding.SignUpTest.verifyEmailAndPickAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SU-05 with Fitbit or Garmin: the OAuth page in a Custom Tab, its redirect back to the app, then registration. */
@RunWith(RobolectricTestRunner.class)
public class TrackerSignUpTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        // initializeApp fails when a default app is already registered, so it is called only when
        // none is.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        SignInTest.signedOut();
    }

    @After
    public void signOut() throws Exception {
        SignInTest.signedOut();
    }

    /**
     * Written by openAuthPage from the launched intent's data and read by the test that called it;
     * it stays null until openAuthPage has run.
     */
    private Uri page;

    /** Sign-up up to the tracker's authentication screen, which opens its page in a Custom Tab. */
    private ActivityController<DeviceRegistrationActivity> openAuthPage(String email, int option) throws Exception {
        // The SignUpTest helpers verify the e-mail and fill the form, and fillRegistration's
        // result is the intent that starts DeviceRegistrationActivity, just as the onboarding
        // screen would start it.
        OnBoardingActivity onboarding = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        ActivityController<DeviceRegistrationActivity> c = Robolectric.buildActivity(DeviceRegistrationActivity.class,
                fillRegistration(verifyEmailAndPickAccount(onboarding, email))).setup();
        DeviceRegistrationActivity devices = c.get();
        // The first proceed picks the third-party category, the second confirms the tracker option
        // chosen below, and the third, on the authentication screen, opens the page.
        SignedIn.tap(find(devices, R.id.third_party_rb));
        SignedIn.tap(find(devices, R.id.proceed_fabp));
        await(() -> find(devices, option) != null);
        SignedIn.tap(find(devices, option));
        SignedIn.tap(find(devices, R.id.proceed_fabp));
        // The option screen is gone once its radio group is missing; without this wait the third
        // tap could land on the old screen's proceed button.
        await(() -> find(devices, R.id.proceed_fabp) != null && find(devices, R.id.third_party_choice_rg) == null);
        SignedIn.tap(find(devices, R.id.proceed_fabp));
        // The launch can follow asynchronous work, so the test polls with peek, which leaves the
        // intent queued; getNextStartedActivity then consumes it, so later checks see only
        // launches made after this one.
        await(() -> shadowOf(devices).peekNextStartedActivity() != null);
        Intent tab = shadowOf(devices).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        page = tab.getData();
        return c;
    }

    /** What the browser does with the page's redirect: the app's handler for it gets the URI as a new intent. */
    private static void redirect(ActivityController<DeviceRegistrationActivity> c, String uri) {
        // The intent is built the way a browser sends a redirect; resolveActivity then checks that
        // the manifest's intent filter for this scheme and host really picks
        // DeviceRegistrationActivity before onNewIntent is driven.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(DeviceRegistrationActivity.class.getName(), handler.activityInfo.name);
        c.newIntent(intent);
    }

    private static User registeredAndSignedIn(String email, DeviceRegistrationActivity devices) throws Exception {
        // Success means two things together: AuthManager reports this e-mail as the logged-in
        // user, and the registration activity is finishing.
        await(() -> email.equals(AuthManager.getInstance().getCurrentLoggedInUser()) && devices.isFinishing());
        return Backend.user(email);
    }

    @Test
    public void fitbitCodeFromTheRedirectRegistersTheUserWithTheFitbitAccount() throws Exception {
        ActivityController<DeviceRegistrationActivity> c = openAuthPage("su05fb@acme.example", R.id.fitbit_option_rb);
        // The page's host and its redirect_uri must match the scheme and host that redirect()
        // later sends back.
        assertEquals("www.fitbit.com", page.getHost());
        assertEquals("getactive://fitbitauth", page.getQueryParameter("redirect_uri"));
        // A redirect carrying code=FB505 must be stored as the device's clientToken, which the
        // next assertions read back.
        redirect(c, "getactive://fitbitauth?code=FB505");
        User u = registeredAndSignedIn("su05fb@acme.example", c.get());
        assertEquals("FB505", Backend.str(u.device, "clientToken"));
        assertEquals("fitbit", Backend.str(u.device, "dtype"));
    }

    @Test
    public void garminSignInUrlFromTheServerAndItsCallbackRegisterTheUser() throws Exception {
        ActivityController<DeviceRegistrationActivity> c = openAuthPage("su05gm@acme.example", R.id.garmin_option_rb);
        assertEquals("connect.garmin.example", page.getHost());
        // The callback comes from the page's own oauth_callback parameter, so the test follows
        // whatever URL the server issued, e.g. "<callback>?oauth_token=<token from the
        // page>&oauth_verifier=V5".
        redirect(c, page.getQueryParameter("oauth_callback") + "?oauth_token=" + page.getQueryParameter("oauth_token") + "&oauth_verifier=V5");
        User u = registeredAndSignedIn("su05gm@acme.example", c.get());
        assertTrue(Backend.str(u.device, "devid").startsWith("GARMIN_"));
        // The verifier from the callback has to reach the stored clientToken.
        assertTrue(Backend.str(u.device, "clientToken").endsWith("oauth_verifier=V5"));
    }

    /** SU-05 signed out by a race: the home page's first profile fetch carries the token regn/doreg gave, not none (603). */
    @Test
    public void firstProfileFetchAfterRegistrationCarriesTheNewToken() throws Exception {
        ActivityController<DeviceRegistrationActivity> c = openAuthPage("su05tk@acme.example", R.id.fitbit_option_rb);
        // Cleared so that entry 0 is the first profile fetch made after this registration.
        CoreRoutes.PROFILE_FETCHES.clear();
        // Called after the activity's own observer (openHomePage) and before the 200 branch stores the token: holds the
        // main thread up to 5 s, so a profile load started from openHomePage at once reaches the stand-in first.
        ViewModelProviders.of(c.get()).get(DeviceRegistrationViewModel.class).getRegistrationSuccessfulLiveData().observeForever(ok -> {
            // At most 100 waits of 50 ms, 5 s in all; the loop ends as soon as a fetch has been
            // recorded.
            for (int i = 0; i < 100 && CoreRoutes.PROFILE_FETCHES.isEmpty(); i++) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        redirect(c, "getactive://fitbitauth?code=FB506");
        await(() -> !CoreRoutes.PROFILE_FETCHES.isEmpty());
        String first = CoreRoutes.PROFILE_FETCHES.get(0);
        // assertSame compares User objects, so the token sent on the first fetch must resolve to
        // this very registered user; the message shows which token was sent.
        assertSame("the first profile fetch's token " + first, Backend.user("su05tk@acme.example"), Backend.userForToken(first));
        registeredAndSignedIn("su05tk@acme.example", c.get());
    }

    /** Access denied on Fitbit's page: the redirect carries no code, the screen says so and proceed opens the page again. */
    @Test
    public void fitbitRedirectWithoutACodeLetsTheUserTryAgain() throws Exception {
        ActivityController<DeviceRegistrationActivity> c = openAuthPage("su05fbno@acme.example", R.id.fitbit_option_rb);
        // The redirect has an error parameter and no code, as when access is refused on the page.
        redirect(c, "getactive://fitbitauth?error=access_denied");
        DeviceRegistrationActivity devices = c.get();
        await(() -> find(devices, R.id.error_tv).isShown());
        View proceed = find(devices, R.id.proceed_fabp);
        assertTrue(proceed.isEnabled());
        SignedIn.tap(proceed);
        // openAuthPage already consumed the first launch, so the intent seen here can only come
        // from this proceed tap.
        await(() -> shadowOf(devices).peekNextStartedActivity() != null);
        assertEquals("www.fitbit.com", shadowOf(devices).getNextStartedActivity().getData().getHost());
    }

    /** The e-mail taken meanwhile: back from the change-e-mail screen stays on the Fitbit screen. */
    @Test
    public void backFromChangeEmailStaysOnTheFitbitScreen() throws Exception {
        ActivityController<DeviceRegistrationActivity> c = openAuthPage("su05fbtaken@acme.example", R.id.fitbit_option_rb);
        // Creating the same e-mail with a password after the page has opened makes the
        // registration that follows the redirect find the e-mail taken.
        SignInTest.user("su05fbtaken@acme.example", "Secret#123");
        redirect(c, "getactive://fitbitauth?code=FB507");
        DeviceRegistrationActivity devices = c.get();
        await(() -> shown(devices) instanceof ChangeEmailOrDeviceFragment);
        devices.onBackPressed();
        // Runs the posted fragment work from the back press before the shown screen is checked.
        ShadowLooper.idleMainLooper();
        // The assertion message names the fragment that is actually shown when it fails.
        assertTrue(String.valueOf(shown(devices)), shown(devices) instanceof FitbitAuthenticationFragment);
    }

    /** The change-e-mail screen, restored after the system closed it in the background, still takes the user back to the device choice. */
    @Test
    public void restoredChangeEmailScreenLetsTheUserChooseAnotherDevice() throws Exception {
        ActivityController<DeviceRegistrationActivity> c = openAuthPage("su05fbkept@acme.example", R.id.fitbit_option_rb);
        SignInTest.user("su05fbkept@acme.example", "Secret#123");
        redirect(c, "getactive://fitbitauth?code=FB508");
        await(() -> shown(c.get()) instanceof ChangeEmailOrDeviceFragment);
        Bundle saved = new Bundle();
        // Saving the state before destroy mimics the system closing the activity in the
        // background; the bundle keeps the fragment state that setup(saved) restores on the next
        // line.
        c.pause().saveInstanceState(saved).stop().destroy();
        // The new activity gets the old intent and the saved bundle, so only the restored fragment
        // state can bring back the change-e-mail screen.
        DeviceRegistrationActivity devices = Robolectric.buildActivity(DeviceRegistrationActivity.class, c.get().getIntent()).setup(saved).get();
        SignedIn.tap(find(devices, R.id.choose_another_device_tv));
        await(() -> shown(devices) instanceof DeviceSelectionFragment);
    }

    /** The Mi Band's Google Fit access refused: proceed and back work again, so the user can retry. */
    @Test
    public void refusedFitAccessForTheMiBandLetsTheUserRetry() throws Exception {
        OnBoardingActivity onboarding = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
        DeviceRegistrationActivity devices = proceedWithTheMiBand(
                fillRegistration(verifyEmailAndPickAccount(onboarding, "su05mino@acme.example")));
        ShadowActivity host = shadowOf(devices);
        ShadowActivity.IntentForResult fit = host.getNextStartedActivityForResult();
        // The device-registration screen must have asked for access with request code 123.
        assertEquals(123, fit.requestCode);
        // RESULT_CANCELED with no data is what the test delivers as the user refusing access.
        host.receiveResult(fit.intent, Activity.RESULT_CANCELED, null);
        assertTrue(find(devices, R.id.proceed_fabp).isEnabled());
        assertTrue(find(devices, R.id.back_iv).isEnabled());
    }
}
