/*
 * Checks registration through a device link made while signed out. The test logs out, opens the
 * third-party device screen from a deep link carrying an authorization code, and finds the
 * new-user form among the started activities. It fills in and submits the form, then confirms on
 * the stub Backend that the user exists with a device whose clientToken is that code. Finally it
 * signs in as that user and reads the profile's name and age range.
 */
package in.mpower.getactive.mapp.android.activity.device;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.device.ble.NewUserDetailsActivity;
import in.mpower.getactive.mapp.android.activity.device.ble.ThirdPartyDeviceActivity;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.profile.NewProfileActivity;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import stub.backend.Backend;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.activity.device.ThirdPartyLinkTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** DV-07: a logged-out Fitbit link leads to the new-user form, which registers the user with the device. */
@RunWith(RobolectricTestRunner.class)
public class NewUserDetailsTest {

    @Before
    public void setUp() {
        // Starts the stub Backend so the registration and the profile load have a server to talk
        // to.
        Backend.start();
    }

    @Test
    public void newUserIsRegisteredWithTheLinkedDevice() {
        // Signed out, as the sign-out route leaves the app.
        CommunicationHandler.getInstance().navigate("LOGOUT", null, RuntimeEnvironment.getApplication());
        // Logging out completes asynchronously, so the test waits on the login state rather than
        // on the navigate call returning.
        await(() -> !AuthManager.getInstance().isLoggedIn());
        // The deep-link URI carries code=NEWCODE, which the last assertion expects as the device's
        // clientToken.
        Robolectric.buildActivity(ThirdPartyDeviceActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("getactive://fitbitauth?code=NEWCODE"))).setup();
        // A one-element array, because the lambda below cannot assign to a local variable.
        Intent[] form = new Intent[1];
        await(() -> {
            // Takes the next started activity only while the form has not been found. Any activity
            // started before the form is consumed and skipped.
            Intent next = form[0] == null ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() : null;
            if (next != null && NewUserDetailsActivity.class.getName().equals(next.getComponent().getClassName())) form[0] = next;
            return form[0] != null;
        });
        // Built from the found intent, so the form receives whatever that intent carries.
        NewUserDetailsActivity act = Robolectric.buildActivity(NewUserDetailsActivity.class, form[0]).setup().get();
        type(act, R.id.emailId, "newbie@acme.example");
        type(act, R.id.mobileNumber, "9876543210");
        type(act, R.id.fullName, "Nora Newbie");
        type(act, R.id.displayName, "Nora");
        // The password and its confirmation are the same text, so the form's comparison of them
        // cannot block registration.
        type(act, R.id.password, "secret1");
        type(act, R.id.confirmPassword, "secret1");
        type(act, R.id.heightFeet, "5");
        type(act, R.id.heightInches, "5");
        type(act, R.id.weight, "60");
        SignedIn.tap(act.findViewById(R.id.register));
        // Checks for the user before reading its device, which avoids a null dereference while the
        // user does not exist yet.
        await(() -> Backend.user("newbie@acme.example") != null && Backend.user("newbie@acme.example").device != null);
        User u = Backend.user("newbie@acme.example");
        assertEquals("Nora Newbie", u.name);
        assertTrue(Backend.str(u.device, "devid").startsWith("FITBIT_"));
        assertEquals("fitbit", Backend.str(u.device, "dtype"));
        assertEquals("NEWCODE", Backend.str(u.device, "clientToken"));

        // Signed in, the new user belongs to the default org, and the profile shows the age range of the form's date of birth (1 Jan, 30 years ago).
        SignedIn.user("newbie@acme.example", "Nora Newbie");
        // Waits for the profile data to be ready before the profile screen is built.
        await(() -> ProfileDataManager.getInstance().isReady());
        NewProfileActivity profile = Robolectric.buildActivity(NewProfileActivity.class).setup().get();
        // The name appearing shows the screen has loaded, so the age range is read only after
        // this.
        await(() -> "Nora Newbie".equals(((TextView) profile.findViewById(R.id.tvUserName)).getText().toString()));
        assertEquals("26 to 35", ((TextView) profile.findViewById(R.id.tvDob)).getText().toString());
    }

    /**
     * Types text into the form's EditText with the given id, keeping the repeated field entry
     * short.
     */
    private static void type(NewUserDetailsActivity act, int id, String text) {
        SignedIn.type((EditText) act.findViewById(id), text);
    }
}
