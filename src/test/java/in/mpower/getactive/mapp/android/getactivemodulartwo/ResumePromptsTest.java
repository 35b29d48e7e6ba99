/*
 * Checks what NewProfileActivity shows for a signed-in user on the stub backend: the app-rating
 * and weight prompts, the answers they store on the backend's User, and the alert for a
 * low-battery broadcast. Each test seeds a User through AppSessionTest.user and sets the fields
 * that decide which prompts are due. It then signs in, clears the local app rating, and waits for
 * the profile to load before building the screen, because the prompts read the loaded profile. The
 * tests expect a current lastWeightTS to leave out the weight prompt, and an unset appRating to
 * leave out the rating prompt. Dialogs are read from ShadowDialog in the order they were shown.
 */
package in.mpower.getactive.mapp.android.getactivemodulartwo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.common.FreshSession;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.auth.AuthState;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.profile.JAppRating;
import in.mpower.getactive.mapp.android.common.profile.NewProfileActivity;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.OnBoardingActivity;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import stub.backend.Backend;
import stub.backend.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** APP-06, in a process of its own (see AppSessionTest). */
@RunWith(RobolectricTestRunner.class)
public class ResumePromptsTest {

    @Before
    public void setUp() throws Exception {
        FreshSession.start();
    }

    @After
    public void tearDown() throws Exception {
        FreshSession.signOut();
    }

    @Test
    public void resumeAsksForRatingAndWeightAndStoresTheAnswers() throws Exception {
        User u = AppSessionTest.user("app06@acme.example");
        Calendar lastMonth = Calendar.getInstance();
        // A weight last recorded a month ago is old enough for the weight prompt to be expected.
        lastMonth.add(Calendar.MONTH, -1);
        u.lastWeightTS = lastMonth.getTimeInMillis();
        // whenAsked -1 and resp NONE describe a rating never asked for, which this test expects to
        // bring up the rating dialog.
        u.appRating = Backend.GSON.toJsonTree(Backend.obj("whenAsked", -1, "resp", "NONE", "serverUpdateResponse", 200)).getAsJsonObject();
        FreshSession.user(u.email, "Sam Signed");
        // Marks the last weight ask as two days ago: 2 × 86400000 ms = 172800000 ms, that is 48
        // hours back.
        DataStoreManager.saveToDefault("gaweight_lastask", System.currentTimeMillis() - 2 * 86400000L, DataStoreManager.ObjectType.LONG);
        // A rating an earlier session stored locally would stand in for this user's (a fresh install has none); the
        // prompts read this user's profile, so wait until it is the one loaded.
        AndroidUtils.setLocalAppRating(null);
        // Waiting until the profile's app rating is present ensures the prompts read this user's
        // data, not a default or earlier one.
        AppSessionTest.until(() -> ProfileDataManager.getInstance().getData(null) != null && ProfileDataManager.getInstance().getData(null).getAppRating() != null);
        Robolectric.buildActivity(NewProfileActivity.class).setup();
        // lastResume > 0 shows the backend saw the screen's resume; two dialogs means both prompts
        // are up, rating first and weight second.
        AppSessionTest.until(() -> u.lastResume > 0 && ShadowDialog.getShownDialogs().size() == 2);
        // The weight prompt comes after the rating prompt.
        Dialog weight = ShadowDialog.getLatestDialog();
        // 64.5 is exactly representable as a float, so the equality test at the wait below can
        // match exactly.
        SignedIn.type((EditText) weight.findViewById(R.id.weight_popup_value), "64.5");
        SignedIn.tap(weight.findViewById(R.id.weightUpdateBtn));
        AppSessionTest.until(() -> u.weight == 64.5f);
        // Index 0 is the rating dialog; its negative button must be stored on the server as
        // ASK_LATER.
        SignedIn.tap(((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(DialogInterface.BUTTON_NEGATIVE));
        AppSessionTest.until(() -> "ASK_LATER".equals(u.appRating.get("resp").getAsString()));
    }

    /** "Rate Now" opens the store, which pauses the screen at once; the answer is still kept, so coming back asks no more. */
    @Test
    public void rateNowIsKeptWhenTheStorePausesTheScreen() throws Exception {
        User u = AppSessionTest.user("app06rate@acme.example");
        // A weight recorded just now keeps the weight prompt away, so the wait below expects only
        // the rating dialog.
        u.lastWeightTS = System.currentTimeMillis();
        u.appRating = Backend.GSON.toJsonTree(Backend.obj("whenAsked", -1, "resp", "NONE", "serverUpdateResponse", 200)).getAsJsonObject();
        FreshSession.user(u.email, "Sam Signed");
        AndroidUtils.setLocalAppRating(null);
        AppSessionTest.until(() -> ProfileDataManager.getInstance().getData(null) != null && ProfileDataManager.getInstance().getData(null).getAppRating() != null);
        ActivityController<NewProfileActivity> screen = Robolectric.buildActivity(NewProfileActivity.class).setup();
        AppSessionTest.until(() -> ShadowDialog.getShownDialogs().size() == 1);
        SignedIn.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // Runs the queued tap on the main looper so the listener has acted before the screen is
        // paused.
        ShadowLooper.idleMainLooper(); // the dialog hands the tap to its listener, which opens the store
        // Pausing and stopping here acts as the store taking the foreground right after the tap.
        screen.pause().stop();
        // The local rating turning OK shows the answer was kept despite the pause; the server copy
        // is checked next.
        AppSessionTest.until(() -> AndroidUtils.getLocalAppRating().getResp() == JAppRating.RESPONSE.OK);
        assertEquals("OK", u.appRating.get("resp").getAsString());
        // After coming back, a count still at 1 means no second rating dialog was shown.
        screen.restart().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /** Cancel in the weight prompt tells the server the ask was answered; the weight on the profile stays. */
    @Test
    public void cancelInTheWeightPromptKeepsTheWeight() throws Exception {
        User u = AppSessionTest.user("app06cancel@acme.example");
        // A known nonzero weight lets the last check tell a kept weight from one reset to 0.
        u.weight = 64;
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // asked keeps the old timestamp, so the wait below passes only once the server has
        // recorded a newer ask.
        long asked = u.lastWeightTS = lastMonth.getTimeInMillis();
        FreshSession.user(u.email, "Sam Signed");
        DataStoreManager.saveToDefault("gaweight_lastask", System.currentTimeMillis() - 2 * 86400000L, DataStoreManager.ObjectType.LONG);
        AndroidUtils.setLocalAppRating(null);
        // weight() reads 64 only after a profile with health details has loaded.
        AppSessionTest.until(() -> weight() == 64f);
        Robolectric.buildActivity(NewProfileActivity.class).setup();
        AppSessionTest.until(() -> ShadowDialog.getShownDialogs().size() == 1);
        SignedIn.tap(ShadowDialog.getLatestDialog().findViewById(R.id.weightCancelBtn));
        AppSessionTest.until(() -> u.lastWeightTS > asked);
        // waitFor returns false if the weight never reads 0 within the window, so the assertion
        // shows the weight stayed.
        assertFalse(SignedIn.waitFor(40, () -> weight() == 0f));
    }

    /**
     * Returns -1 while the profile or its health details are missing, so a half-loaded profile can
     * match neither 64 nor 0.
     */
    private static float weight() {
        UserProfile p = ProfileDataManager.getInstance().getData(null);
        return p == null || p.getHealthDetails() == null ? -1 : p.getHealthDetails().getWeight();
    }

    /** A band's low-battery broadcast for the signed-in user shows the alert on the screen in front. */
    @Test
    public void lowBatteryBroadcastShowsTheAlert() throws Exception {
        User u = AppSessionTest.user("app06battery@acme.example");
        // A current weight timestamp keeps the weight prompt from showing over the battery alert.
        u.lastWeightTS = System.currentTimeMillis();
        FreshSession.user(u.email, "Sam Signed");
        AndroidUtils.setLocalAppRating(null);
        AppSessionTest.until(() -> ProfileDataManager.getInstance().getData(null) != null);
        Robolectric.buildActivity(NewProfileActivity.class).setup();
        // The e-mail extra names the signed-in user, the case in which the alert is expected.
        Intent low = new Intent("in.mpower.ga.action.SYSTEM_NOTIFY_LOW_BATTERY").putExtra("in.mpower.ga.extra.USER_EMAIL_ID", u.email);
        // setPackage limits delivery to this app's own receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(low.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        String alert = RuntimeEnvironment.getApplication().getString(R.string.system_notification_low_battery);
        // Compares the dialog's message with the app's own string resource, waiting until the
        // dialog in front shows exactly that text.
        AppSessionTest.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && alert.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
    }
}
