/*
 * Robolectric tests of sign-up from the onboarding screen against Backend: e-mail and OTP, Google
 * Fit permission and account, the registration steps, and registering a band through Google Fit.
 * The static helpers chain into one path: verifyEmailAndPickAccount returns the
 * RegistrationActivity intent, fillRegistration turns it into the DeviceRegistrationActivity
 * intent, and proceedWithTheMiBand or BandSignUpTest go on from there.
 * handInFitPermissionAndGoogleAccount answers, in order, the two activity results the app waits
 * on. The other tests cover refused e-mails (taken, outside every organisation, offline), unit
 * handling on the registration screens and the account list's single check.
 */
package in.mpower.getactive.mapp.android.onboarding;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.onboarding.device_registration.change_email_or_device.ChangeEmailOrDeviceFragment;
import in.mpower.getactive.mapp.android.onboarding.device_registration.third_party_device_selection.mi_band.MIBandAuthenticationFragment;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.OnBoardingActivity;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.account_selection.AccountsAdapter;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.account_selection.GoogleAccountPermissionSeekerFragment;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.forgot_password.OTPVerfificationFragment;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_up.SignUpFragment;
import in.mpower.getactive.mapp.android.onboarding.device_registration.DeviceRegistrationActivity;
import in.mpower.getactive.mapp.android.onboarding.registration.RegistrationActivity;
import in.mpower.getactive.mapp.android.onboarding.registration.data.Height;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;
import in.mpower.getactive.mapp.android.onboarding.registration.data.Weight;
import stub.backend.Backend;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.onboarding.SignInTest.await;
import static in.mpower.getactive.mapp.android.onboarding.SignInTest.shown;
import static in.mpower.getactive.mapp.android.onboarding.SignInTest.typeOtp;
import static in.mpower.getactive.mapp.android.onboarding.SignInTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SU-01..SU-03, SU-05 (SU-04 is BandSignUpTest): signing up from the onboarding screen, and the already-registered error. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * setUp builds it on the first onboarding screen; one test replaces it with a sign-in-first
     * activity.
     */
    private OnBoardingActivity activity;

    @After
    public void signOut() throws Exception {
        SignInTest.signedOut();
    }

    @Before
    public void setUp() throws Exception {
        Backend.start();
        // Firebase is set up once per process, then signing out clears any user a previous test
        // left before the activity is built.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        SignInTest.signedOut();
        activity = Robolectric.buildActivity(OnBoardingActivity.class).setup().get();
    }

    private void confirmEmail(String email) {
        // Unlike SignInTest's confirmEmail, nothing is tapped before typing, since email_et is
        // already on the shown screen.
        SignedIn.type((EditText) view(activity, R.id.email_et), email);
        SignedIn.tap(view(activity, R.id.proceed_fabp));
    }

    /** What Google Play services answers: Fit read access granted (request 123), then the picked account. */
    static void handInFitPermissionAndGoogleAccount(Activity activity) throws Exception {
        ShadowActivity host = shadowOf(activity);
        // The Fit permission request is the first activity started for a result;
        // getNextStartedActivityForResult takes it off the list, so the next call reaches the
        // account request.
        ShadowActivity.IntentForResult fit = host.getNextStartedActivityForResult();
        assertEquals(123, fit.requestCode);
        // RESULT_OK with no data answers the permission request as granted.
        host.receiveResult(fit.intent, Activity.RESULT_OK, null);
        // The account is built from a JSON string holding the picked e-mail; later checks look
        // only at that e-mail.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"email\":\"ann.fit@gmail.com\",\"expirationTime\":4102444800,"
                + "\"obfuscatedIdentifier\":\"ann\",\"grantedScopes\":[]}");
        // The second pending request gets the account and a success status under the extra keys
        // the sign-in result carries them in.
        host.receiveResult(host.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
    }

    /** SU-01 and SU-02 up to the registration form: e-mail, OTP, Fit permission and Google account. */
    static Intent verifyEmailAndPickAccount(OnBoardingActivity activity, String email) throws Exception {
        SignedIn.type((EditText) view(activity, R.id.email_et), email);
        SignedIn.tap(view(activity, R.id.proceed_fabp));
        // Each step waits for the next fragment: the OTP screen, then the Google account screen,
        // whose proceed starts the two requests answered below.
        await(() -> shown(activity) instanceof OTPVerfificationFragment);
        typeOtp(activity, Backend.lastOtp(email));
        await(() -> shown(activity) instanceof GoogleAccountPermissionSeekerFragment);
        SignedIn.tap(view(activity, R.id.proceed_fabp));
        handInFitPermissionAndGoogleAccount(activity);
        ShadowActivity host = shadowOf(activity);
        // Registration opens as a new activity, so the wait is for any started activity, which
        // must then be RegistrationActivity.
        await(() -> host.peekNextStartedActivity() != null);
        Intent registration = host.getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), registration.getComponent().getClassName());
        return registration;
    }

    @Test
    public void emailVerifiedByOtpLeadsToGoogleAccountAndRegistrationForm() throws Exception {
        Intent registration = verifyEmailAndPickAccount(activity, "su01@acme.example");
        // The registration data extra is a string carrying the Google account's e-mail, not the
        // one typed on onboarding.
        assertTrue(registration.getStringExtra("extra_reg_user_data").contains("ann.fit@gmail.com"));
    }

    @Test
    public void alreadyRegisteredEmailIsToldToSignIn() throws Exception {
        SignInTest.user("su602@acme.example", "Secret#123");
        confirmEmail("su602@acme.example");
        // The error shows on the same screen, so only its text is awaited, not a fragment change.
        TextView error = view(activity, R.id.error_tv);
        await(() -> error.getText().toString().contains("already registered"));
    }

    /** 605: no organisation has the e-mail's domain and sign-up is not open to all (seed openSignup). */
    @Test
    public void emailOfNoOrganisationIsNotWhitelisted() throws Exception {
        confirmEmail("su605@elsewhere.example");
        TextView error = view(activity, R.id.error_tv);
        await(() -> error.getText().toString().contains("elsewhere.example is not registered with us"));
        // After the refusal the e-mail screen, LogInFragment, is still the one shown.
        assertTrue(shown(activity) instanceof in.mpower.getactive.mapp.android.onboarding.on_boarding.get_in.LogInFragment);
    }

    /** The sign-up screen opened from sign-in's sign-up link, with no network: the e-mail check's failure is shown and the button freed. */
    @Test
    public void signUpScreenCheckedOfflineIsToldThereIsNoInternet() throws Exception {
        activity = Robolectric.buildActivity(OnBoardingActivity.class, new Intent(RuntimeEnvironment.getApplication(), OnBoardingActivity.class)
                .putExtra(OnBoardingActivity.SHOULD_SHOW_SIGN_IN_SCREEN_IN_THE_BEGINNING_KEY, true)).setup().get();
        SignedIn.tap(view(activity, R.id.sign_in_sign_up_tv));
        await(() -> shown(activity) instanceof SignUpFragment);
        // The network goes away only after the sign-up screen is open, so just its e-mail check
        // runs offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        confirmEmail("su46@acme.example");
        // This screen reports through invalid_email_message_tv rather than error_tv.
        TextView error = view(activity, R.id.invalid_email_message_tv);
        await(() -> error.isShown());
        assertTrue(error.getText().toString(), error.getText().toString().contains("No Internet"));
        assertTrue(view(activity, R.id.proceed_fabp).isEnabled());
    }

    /** SU-02's account list: one account checked, then another, then the first again; only the last stays checked. */
    @Test
    public void accountListKeepsOnlyTheLastCheckedAccount() throws Exception {
        java.util.List<String> picked = new java.util.ArrayList<>();
        // A bare Activity hosts the list, so AccountsAdapter is checked apart from the onboarding
        // screens.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new AccountsAdapter(new Account[]{new Account("ann.fit@gmail.com", "com.google"),
                new Account("ann.work@gmail.com", "com.google")}, account -> picked.add(account.name)));
        host.setContentView(list);
        // Each lookup idles the looper first, so the list has laid out and applied the last tap
        // before a row is read.
        java.util.function.IntFunction<RadioButton> row = i -> { ShadowLooper.idleMainLooper(); return (RadioButton) list.getChildAt(i); };
        // Rows 0, 1 and 0 are tapped: three callbacks, and only row 0 ends checked.
        for (int i : new int[]{0, 1, 0}) SignedIn.tap(row.apply(i));
        assertEquals("[ann.fit@gmail.com, ann.work@gmail.com, ann.fit@gmail.com] true false", picked + " " + row.apply(0).isChecked() + " " + row.apply(1).isChecked());
    }

    static <T extends android.view.View> T find(android.support.v4.app.FragmentActivity a, int id) {
        // The same lookup as SignInTest.view, for any FragmentActivity, so it also serves the
        // registration and device screens.
        return shown(a).getView().findViewById(id);
    }

    /** SU-03: the registration steps, name to weight; returns the device registration intent. */
    static Intent fillRegistration(Intent registration) throws Exception {
        // The hook does nothing at any step.
        return fillRegistration(registration, (step, form) -> { });
    }

    /** As above; atStep sees each step's screen before its proceed is tapped. */
    static Intent fillRegistration(Intent registration, java.util.function.BiConsumer<String, RegistrationActivity> atStep) throws Exception {
        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class, registration).setup().get();
        // The name and acknowledgement go in before the loop, so the first step's proceed sees
        // them.
        SignedIn.type((EditText) find(form, R.id.name_et), "Ann Fit");
        SignedIn.tap(find(form, R.id.acknowledge_cb));
        java.util.List<String> seen = new java.util.ArrayList<>();
        // Drains activities already started while the form was built, so the peek below sees only
        // one started by the steps.
        while (shadowOf(form).getNextStartedActivity() != null) {
        }
        // Stops once a step starts an activity, or after six steps; five are expected, so a sixth
        // shows in the assertion below.
        while (shadowOf(form).peekNextStartedActivity() == null && seen.size() < 6) {
            String before = shown(form).getClass().getSimpleName();
            seen.add(before);
            // The gender step is the only one given a value here; the others proceed with what
            // they open on.
            if (before.equals("GenderSelectionFragment")) SignedIn.tap(find(form, R.id.female_rb));
            atStep.accept(before, form);
            SignedIn.tap(find(form, R.id.proceed_fabp));
            // A step is done when the screen's class changes or an activity starts; a timeout is
            // rethrown with the steps seen so far, such as [RegistrationFormFragment,
            // DateOfBirthSelectionFragment] when the date step stalls.
            try { await(() -> shadowOf(form).peekNextStartedActivity() != null || !before.equals(shown(form).getClass().getSimpleName())); }
            catch (AssertionError e) { throw new AssertionError(seen.toString(), e); }
        }
        assertEquals("[RegistrationFormFragment, DateOfBirthSelectionFragment, GenderSelectionFragment, HeightSelectionFragment, "
                + "WeightSelectionFragment]", seen.toString());
        // After the weight step proceeds, the started activity must be device registration; this
        // call also takes it off the list.
        Intent device = shadowOf(form).getNextStartedActivity();
        assertEquals(DeviceRegistrationActivity.class.getName(), device.getComponent().getClassName());
        return device;
    }

    @Test
    public void registrationStepsLeadToDeviceRegistration() throws Exception {
        Intent device = fillRegistration(verifyEmailAndPickAccount(activity, "su03@acme.example"));
        // The device intent carries the whole UserData as a parcelable, holding the typed name and
        // the verified e-mail.
        UserData data = device.getParcelableExtra("user_data");
        assertEquals("Ann Fit", data.getUserName());
        assertEquals("su03@acme.example", data.getUserEmail());
    }

    /** SU-03 in pounds: the 60 kg the weight screen starts at reads 132 lb (not 120), and that is what goes on. */
    @Test
    public void weightInPoundsIsSentAsPounds() throws Exception {
        Intent device = fillRegistration(verifyEmailAndPickAccount(activity, "su03lb@acme.example"), (step, form) -> {
            // Only the unit is changed at the weight step; the value stays the one the screen
            // opened with.
            if (step.equals("WeightSelectionFragment")) SignedIn.tap(find(form, R.id.pound_rb));
        });
        Weight weight = ((UserData) device.getParcelableExtra("user_data")).getWeight();
        // 132 is 60 kg at about 2.2 lb per kg, and the unit goes on as LB.
        assertEquals("132 LB", weight.getValue() + " " + weight.getUnit());
    }

    /** SU-03 opened with a height already held (170 cm): the height screen opens on it and hands it on as centimetres. */
    @Test
    public void heightAlreadyHeldIsShownAndSent() throws Exception {
        Intent registration = verifyEmailAndPickAccount(activity, "su03cm@acme.example");
        // A height object is put right after the opening brace, so "{...}" becomes
        // "{"height":{"value":"170","unit":"CM"},...}" and the form starts with 170 cm held.
        registration.putExtra("extra_reg_user_data", registration.getStringExtra("extra_reg_user_data")
                .replaceFirst("\\{", "{\"height\":{\"value\":\"170\",\"unit\":\"CM\"},"));
        java.util.List<String> shownHeight = new java.util.ArrayList<>();
        Intent device = fillRegistration(registration, (step, form) -> {
            // Records the middle_data text at the height step before its proceed, so the list ends
            // with exactly one entry.
            if (step.equals("HeightSelectionFragment")) shownHeight.add(((TextView) find(form, R.id.middle_data)).getText().toString());
        });
        Height height = ((UserData) device.getParcelableExtra("user_data")).getHeight();
        // The shown "170" and the sent 170 CM are checked together in one string.
        assertEquals("[170] 170 CM", shownHeight + " " + height.getValue() + " " + height.getUnit());
    }

    /** Past the registration form: the Mi Band chosen, and proceed tapped on its Google Fit screen. */
    static DeviceRegistrationActivity proceedWithTheMiBand(Intent intent) throws Exception {
        DeviceRegistrationActivity devices = Robolectric.buildActivity(DeviceRegistrationActivity.class, intent).setup().get();
        // After third_party_rb and proceed, mi_option_rb is null until its screen shows, so it is
        // awaited before the tap.
        SignedIn.tap(find(devices, R.id.third_party_rb));
        SignedIn.tap(find(devices, R.id.proceed_fabp));
        await(() -> find(devices, R.id.mi_option_rb) != null);
        SignedIn.tap(find(devices, R.id.mi_option_rb));
        SignedIn.tap(find(devices, R.id.proceed_fabp));
        await(() -> shown(devices) instanceof MIBandAuthenticationFragment);
        // This proceed starts the Fit permission and account requests that
        // registerMiBandThroughGoogleFit then answers.
        SignedIn.tap(find(devices, R.id.proceed_fabp));
        return devices;
    }

    /** SU-05 past the registration form: the Mi Band through Google Fit, which sends the registration. */
    private static DeviceRegistrationActivity registerMiBandThroughGoogleFit(Intent intent) throws Exception {
        DeviceRegistrationActivity devices = proceedWithTheMiBand(intent);
        // The same two results as in onboarding, here answered on the device screen.
        handInFitPermissionAndGoogleAccount(devices);
        return devices;
    }

    @Test
    public void miBandThroughGoogleFitRegistersAndSignsInTheNewUser() throws Exception {
        DeviceRegistrationActivity devices = registerMiBandThroughGoogleFit(fillRegistration(verifyEmailAndPickAccount(activity, "su05@acme.example")));
        // The new user must be signed in and the device screen finishing once the registration has
        // gone through.
        await(() -> "su05@acme.example".equals(AuthManager.getInstance().getCurrentLoggedInUser()) && devices.isFinishing());
        User user = Backend.user("su05@acme.example");
        assertEquals("Ann Fit", user.name);
        // The server holds a device for the user; which one is not checked here.
        assertNotNull(user.device);
    }

    /** SU-05 with the e-mail taken after its OTP (a peer registers it first): another address on the change-e-mail screen. */
    @Test
    public void emailTakenAfterItsOtpRegistersAnotherAddressAndOpensHome() throws Exception {
        // The OTP and registration steps run while the e-mail is still free.
        Intent intent = fillRegistration(verifyEmailAndPickAccount(activity, "su05taken@acme.example"));
        // The e-mail is taken on the server only now, between its OTP and the registration.
        SignInTest.user("su05taken@acme.example", "Secret#123");
        DeviceRegistrationActivity devices = registerMiBandThroughGoogleFit(intent);
        // The refused registration leads to ChangeEmailOrDeviceFragment instead of home.
        await(() -> shown(devices) instanceof ChangeEmailOrDeviceFragment);
        SignedIn.type((EditText) find(devices, R.id.email_et), "su05other@acme.example");
        SignedIn.tap(find(devices, R.id.proceed_fabp));
        await(() -> "su05other@acme.example".equals(AuthManager.getInstance().getCurrentLoggedInUser()) && devices.isFinishing());
        // The name typed during registration goes with the new address.
        assertEquals("Ann Fit", Backend.user("su05other@acme.example").name);
    }
}
