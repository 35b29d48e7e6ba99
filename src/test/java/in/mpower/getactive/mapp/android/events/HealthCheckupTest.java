package in.mpower.getactive.mapp.android.events;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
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
import in.mpower.getactive.mapp.android.events.healthCheckUp.bottomsheet.TimeSelectionBottomSheetUpdate;
import stub.backend.EventsRoutes;
import stub.backend.Backend;
import stub.backend.User;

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
    public void officeSlotIsBlockedThenConfirmScreenOpens() {
        HealthCheckupActivity a = pickOfficeSlot(101, () -> { });
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CheckupConfirmActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void slotAlreadyTakenIsRefused() {
        User other = Backend.addUser(new User("other-checkup@acme.example"));
        HealthCheckupActivity a = pickOfficeSlot(102, () -> stub.backend.EventsRoutes.blockSlot("102", other)); // taken after I picked it
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("taken"));
    }

    /** HC-02 and HC-03: the free check-up is ordered without payment, then cancelled from its status screen. */
    @Test
    public void freeCheckupIsOrderedThenCancelled() {
        HealthCheckupActivity a = pickOfficeSlot(100, () -> { });
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        CheckupConfirmActivity confirm = Robolectric.buildActivity(CheckupConfirmActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        confirm.findViewById(R.id.checkout_btn).performClick();
        await(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        Intent next = shadowOf(confirm).getNextStartedActivity();
        assertEquals(CheckupStatusActivity.class.getName(), next.getComponent().getClassName());
        JsonObject order = EventsRoutes.ordersOf(user).get(EventsRoutes.ordersOf(user).size() - 1);
        assertEquals("BOOKED", order.get("status").getAsString());

        CheckupStatusActivity status = Robolectric.buildActivity(CheckupStatusActivity.class, next).setup().get();
        await(() -> status.findViewById(R.id.cancel_button).hasOnClickListeners());
        status.findViewById(R.id.cancel_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_yes_button).performClick();
        await(() -> "CANCELED".equals(order.get("status").getAsString()));
        assertEquals("CANCELED", order.get("status").getAsString());
    }

    /** HC-01 home and HC-02: for a pin code alone the city comes from the server, and the free home check-up is ordered with no slot reserved. */
    @Test
    public void homeCheckupByPinCodeIsOrdered() {
        HealthCheckupActivity a = Robolectric.buildActivity(HealthCheckupActivity.class, EventTilesTest.tap("Start booking", HealthCheckupActivity.class)).setup().get();
        TextView name = a.findViewById(R.id.checkup_name_tv);
        await(() -> "Annual check-up".contentEquals(name.getText()));
        a.findViewById(R.id.home_btn).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.pin_code_value_et)).setText("560034");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        EditText city = a.findViewById(R.id.city_et);
        await(() -> "Bengaluru".contentEquals(city.getText()));
        assertEquals("Bengaluru", city.getText().toString());
        Spinner dates = a.findViewById(R.id.date_spinner);
        await(() -> dates.getAdapter() != null && dates.getAdapter().getCount() == 3);
        pickTime(a, 100);
        ((EditText) a.findViewById(R.id.home_address_et)).setText("12 Lake Road");
        ((EditText) a.findViewById(R.id.phone_et)).setText("9876543210");
        a.findViewById(R.id.confirm_btn).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        CheckupConfirmActivity confirm = Robolectric.buildActivity(CheckupConfirmActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        confirm.findViewById(R.id.checkout_btn).performClick();
        await(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        JsonObject order = EventsRoutes.ordersOf(user).get(EventsRoutes.ordersOf(user).size() - 1);
        assertEquals("home", order.get("collectionType").getAsString());
        assertEquals("BOOKED", order.get("status").getAsString());
    }

    /** Taps the time field and, on the time sheet it opens, the slot (slot ids are day * 100 + n, n from 0). */
    static void pickTime(HealthCheckupActivity a, int slotId) {
        a.findViewById(R.id.time_tv).performClick();
        TimeSelectionBottomSheetUpdate sheet = Robolectric.buildActivity(TimeSelectionBottomSheetUpdate.class, shadowOf(a).getNextStartedActivity()).setup().get();
        RecyclerView times = sheet.findViewById(R.id.time_select_rv);
        await(() -> times.getChildCount() == 3);
        times.getChildAt(slotId % 100).performClick();
        assertTrue(sheet.isFinishing());
    }

    private HealthCheckupActivity pickOfficeSlot(int slotId, Runnable meanwhile) {
        HealthCheckupActivity a = Robolectric.buildActivity(HealthCheckupActivity.class, EventTilesTest.tap("Start booking", HealthCheckupActivity.class)).setup().get();
        TextView name = a.findViewById(R.id.checkup_name_tv);
        await(() -> "Annual check-up".contentEquals(name.getText()));
        a.findViewById(R.id.office_btn).performClick();
        Spinner dates = a.findViewById(R.id.date_spinner);
        await(() -> dates.getAdapter() != null && dates.getAdapter().getCount() == 3);
        dates.setSelection(slotId / 100 - 1);
        ShadowLooper.idleMainLooper();
        pickTime(a, slotId);
        meanwhile.run();
        ((EditText) a.findViewById(R.id.phone_et)).setText("9876543210");
        a.findViewById(R.id.confirm_btn).performClick();
        return a;
    }
}
