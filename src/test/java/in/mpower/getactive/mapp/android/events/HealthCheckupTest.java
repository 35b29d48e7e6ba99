package in.mpower.getactive.mapp.android.events;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import in.mpower.getactive.mapp.android.events.healthCheckUp.activity.CheckupConfirmActivity;
import in.mpower.getactive.mapp.android.events.healthCheckUp.activity.CheckupStatusActivity;
import in.mpower.getactive.mapp.android.events.healthCheckUp.activity.HealthCheckupActivity;
import in.mpower.getactive.mapp.android.survey.SurveyActivityTest;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.SurveyActivity;
import stub.backend.EventsRoutes;
import stub.backend.Backend;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.SignedIn.reachable;
import static in.mpower.getactive.mapp.android.SignedIn.tap;
import static in.mpower.getactive.mapp.android.SignedIn.type;
import static in.mpower.getactive.mapp.android.events.TreksActivityTest.await;
import static in.mpower.getactive.mapp.android.events.TreksActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HC-01: book a check-up at the office from its Challenges tile; a slot another user blocked is refused. */
@RunWith(RobolectricTestRunner.class)
public class HealthCheckupTest {
    private User user;

    @Before
    public void signIn() {
        EventsRealmModule.clearData(); // no check-up cached on the device from an earlier test
        user = TreksActivityTest.signIn(TreksActivityTest.USER);
    }

    @Test
    public void slotAlreadyTakenIsRefused() {
        User other = Backend.addUser(new User("other-checkup@acme.example"));
        HealthCheckupActivity a = CheckupOrderTest.pickOfficeSlot(102, picked -> stub.backend.EventsRoutes.blockSlot("102", other)); // taken after I picked it
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("taken"));
    }

    /** HC-02 and HC-03: the free check-up is ordered without payment, then cancelled from its status screen. */
    @Test
    public void freeCheckupIsOrderedThenCancelled() {
        CheckupConfirmActivity confirm = CheckupOrderTest.confirmScreen(100, false);
        tap(confirm.findViewById(R.id.checkout_btn));
        await(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        Intent next = shadowOf(confirm).getNextStartedActivity();
        assertEquals(CheckupStatusActivity.class.getName(), next.getComponent().getClassName());
        JsonObject order = EventsRoutes.ordersOf(user).get(EventsRoutes.ordersOf(user).size() - 1);
        assertEquals("BOOKED", order.get("status").getAsString());

        CheckupStatusActivity status = Robolectric.buildActivity(CheckupStatusActivity.class, next).setup().get();
        await(() -> status.findViewById(R.id.cancel_button).hasOnClickListeners());
        tap(status.findViewById(R.id.cancel_button));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel_yes_button));
        await(() -> "CANCELED".equals(order.get("status").getAsString()));
        assertEquals("CANCELED", order.get("status").getAsString());
    }

    /** HC-01 home and HC-02: for a pin code alone the city comes from the server, and the free home check-up is ordered with no slot reserved. */
    @Test
    public void homeCheckupByPinCodeIsOrdered() {
        CheckupOrderTest.book(homeConfirmScreen());
        JsonObject order = EventsRoutes.ordersOf(user).get(EventsRoutes.ordersOf(user).size() - 1);
        assertEquals("home", order.get("collectionType").getAsString());
        assertEquals("BOOKED", order.get("status").getAsString());
    }

    /** Opens the check-up from its tile for a home collection: gives the pin code (the sheet says when it is missing), slot 100, the address and the phone, and opens the confirm screen. */
    static CheckupConfirmActivity homeConfirmScreen() {
        HealthCheckupActivity a = CheckupOrderTest.annual();
        tap(a.findViewById(R.id.home_btn));
        ShadowLooper.idleMainLooper();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button)); // no pin yet: the sheet says what is missing
        assertEquals("Please enter your pin code", ((TextView) reachable(ShadowDialog.getLatestDialog().findViewById(R.id.error_message_tv))).getText().toString());
        type(ShadowDialog.getLatestDialog().findViewById(R.id.pin_code_value_et), "560034");
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
        EditText city = a.findViewById(R.id.city_et);
        await(() -> "Bengaluru".contentEquals(city.getText()));
        assertEquals("Bengaluru", city.getText().toString());
        Spinner dates = a.findViewById(R.id.date_spinner);
        await(() -> dates.getAdapter() != null && dates.getAdapter().getCount() == 3);
        CheckupOrderTest.pickTime(a, 100);
        type(a.findViewById(R.id.home_address_et), "12 Lake Road");
        type(a.findViewById(R.id.phone_et), "9876543210");
        tap(a.findViewById(R.id.confirm_btn));
        return CheckupOrderTest.confirmScreen(a);
    }

    /** HC-01 after an HRA: a check-up that asks for its HRA first sends the user to it; once answered, it goes on to its slots, not to the HRA again. */
    @Test
    public void hraFirstCheckupGoesOnToSlotsOnceAnswered() {
        HealthCheckupActivity first = CheckupOrderTest.fromTile("Heart check-up", HealthCheckupActivity.class);
        await(() -> shadowOf(first).peekNextStartedActivity() != null);
        Intent survey = shadowOf(first).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());
        SurveyActivity hra = Robolectric.buildActivity(SurveyActivity.class, survey).setup().get();
        SurveyActivityTest.answerHra(hra);
        HealthCheckupActivity back = Robolectric.buildActivity(HealthCheckupActivity.class, shadowOf(hra).getNextStartedActivity()).setup().get();
        Spinner dates = back.findViewById(R.id.date_spinner);
        await(() -> dates.getAdapter() != null && dates.getAdapter().getCount() == 3);
        assertNull(shadowOf(back).getNextStartedActivity());
    }
}
