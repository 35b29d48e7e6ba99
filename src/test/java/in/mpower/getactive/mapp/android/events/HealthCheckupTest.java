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
        HealthCheckupActivity a = pickOfficeSlot(101);
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CheckupConfirmActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void slotAlreadyTakenIsRefused() {
        User other = Backend.addUser(new User("other-checkup@acme.example"));
        stub.backend.EventsRoutes.blockSlot("102", other);
        HealthCheckupActivity a = pickOfficeSlot(102);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("taken"));
    }

    /** HC-02 and HC-03: the free check-up is ordered without payment, then cancelled from its status screen. */
    @Test
    public void freeCheckupIsOrderedThenCancelled() {
        HealthCheckupActivity a = pickOfficeSlot(103);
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

    @Test
    public void timeSheetPickThenConfirm() {
        HealthCheckupActivity a = Robolectric.buildActivity(HealthCheckupActivity.class, EventTilesTest.tap("Start booking", HealthCheckupActivity.class)).setup().get();
        TextView name = a.findViewById(R.id.checkup_name_tv);
        await(() -> "Annual check-up".contentEquals(name.getText()));
        a.findViewById(R.id.office_btn).performClick();
        Spinner dates = a.findViewById(R.id.date_spinner);
        await(() -> dates.getAdapter() != null && dates.getAdapter().getCount() == 3);
        dates.setSelection(2);
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.time_tv).performClick();
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        TimeSelectionBottomSheetUpdate sheet = Robolectric.buildActivity(TimeSelectionBottomSheetUpdate.class, shadowOf(a).getNextStartedActivity()).setup().get();
        android.support.v7.widget.RecyclerView times = sheet.findViewById(R.id.time_select_rv);
        await(() -> { ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS); return times.getChildCount() == 3; });
        times.getChildAt(1).performClick();
        System.err.println("XX finishing=" + sheet.isFinishing() + " time=" + ((TextView) a.findViewById(R.id.time_tv)).getText());
        ((EditText) a.findViewById(R.id.phone_et)).setText("9876543210");
        a.findViewById(R.id.confirm_btn).performClick();
        long t0 = System.currentTimeMillis();
        await(() -> shadowOf(a).peekNextStartedActivity() != null || System.currentTimeMillis() - t0 > 8000);
        System.err.println("XX next=" + shadowOf(a).peekNextStartedActivity() + " dialog=" + (ShadowDialog.getLatestDialog() == null ? null : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())));
        System.err.println("XX taken=" + stub.backend.EventsRoutes.class);
        assertTrue(shadowOf(a).peekNextStartedActivity() != null);
    }

    private HealthCheckupActivity pickOfficeSlot(int slotId) {
        HealthCheckupActivity a = Robolectric.buildActivity(HealthCheckupActivity.class, EventTilesTest.tap("Start booking", HealthCheckupActivity.class)).setup().get();
        TextView name = a.findViewById(R.id.checkup_name_tv);
        await(() -> "Annual check-up".contentEquals(name.getText()));
        a.findViewById(R.id.office_btn).performClick();
        Spinner dates = a.findViewById(R.id.date_spinner);
        await(() -> dates.getAdapter() != null && dates.getAdapter().getCount() == 3);
        dates.setSelection(0);
        ShadowLooper.idleMainLooper();
        String date = (String) dates.getSelectedItem();
        a.timeSelected("08:00 AM", date + "T08:00:00", slotId); // the time sheet hands back the slot tapped
        ((EditText) a.findViewById(R.id.phone_et)).setText("9876543210");
        a.findViewById(R.id.confirm_btn).performClick();
        return a;
    }
}
