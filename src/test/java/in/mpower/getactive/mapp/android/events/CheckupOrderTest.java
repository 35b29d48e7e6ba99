package in.mpower.getactive.mapp.android.events;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.payumoney.sdkui.ui.activities.PayUmoneyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import in.mpower.getactive.mapp.android.events.healthCheckUp.HealthCheckUpAPIHandler;
import in.mpower.getactive.mapp.android.events.healthCheckUp.activity.CheckupConfirmActivity;
import in.mpower.getactive.mapp.android.events.healthCheckUp.activity.CheckupStatusActivity;
import in.mpower.getactive.mapp.android.events.healthCheckUp.activity.HealthCheckupActivity;
import in.mpower.getactive.mapp.android.events.healthCheckUp.bottomsheet.RescheduleBottomSheet;
import in.mpower.getactive.mapp.android.events.healthCheckUp.bottomsheet.TimeSelectionBottomSheetUpdate;
import stub.backend.Backend;
import stub.backend.EventsRoutes;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.SignedIn.fingerTaps;
import static in.mpower.getactive.mapp.android.SignedIn.reachable;
import static in.mpower.getactive.mapp.android.SignedIn.tap;
import static in.mpower.getactive.mapp.android.SignedIn.type;
import static in.mpower.getactive.mapp.android.events.TreksActivityTest.await;
import static in.mpower.getactive.mapp.android.events.TreksActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HC-02 paid and HC-03 reschedule (of an office and a lab order), each from the check-up tile on Challenges. */
@RunWith(RobolectricTestRunner.class)
public class CheckupOrderTest {
    private User user;

    @Before
    public void signIn() {
        EventsRealmModule.clearData();
        user = TreksActivityTest.signIn("checkup-orders@acme.example");
        for (JsonObject o : EventsRoutes.ordersOf(user)) // the user cancels what an earlier test booked, so the tile offers booking again
            if (!"CANCELED".equals(o.get("status").getAsString())) HealthCheckUpAPIHandler.cancelCheckupOrder(o.get("orderId").getAsLong()).blockingGet();
    }

    /** HC-02: a check-up with two chargeable tests shows every test chosen, free and charged, and goes to PayUmoney; its unpaid answer leaves the confirm screen with an error, unordered. */
    @Test
    public void paidCheckupStaysUnorderedWhenPayUmoneyAnswersUnpaid() {
        CheckupConfirmActivity confirm = confirmScreen(201, true);
        assertEquals("₹1350.0", ((TextView) confirm.findViewById(R.id.total_payable_tv)).getText().toString());
        RecyclerView tests = confirm.findViewById(R.id.tests_rv);
        String[] rows = {"Complete blood count", "Vitamin B12", "Vitamin D"};
        ShadowLooper.idleMainLooper();
        for (int n = 0; n < rows.length; n++) { // as the list lays them out: a user scrolls the screen, not the list in it
            View row = tests.getLayoutManager().findViewByPosition(n);
            assertTrue(rows[n], row != null && texts(reachable(row)).contains(rows[n]));
        }
        tap(confirm.findViewById(R.id.checkout_btn));
        await(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        Intent checkout = shadowOf(confirm).getNextStartedActivity();
        PayUmoneyActivity payu = Robolectric.buildActivity(PayUmoneyActivity.class, checkout).setup().get();
        shadowOf(confirm).receiveResult(checkout, shadowOf(payu).getResultCode(), shadowOf(payu).getResultIntent());
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Transaction fail"));
        assertFalse(confirm.isFinishing());
        assertNull(shadowOf(confirm).getNextStartedActivity());
        assertTrue(EventsRoutes.ordersOf(user).stream().allMatch(o -> o.get("status").getAsString().equals("CANCELED")));
    }

    /** HC-03: the booked office check-up moves to a slot picked on the reschedule sheet's Date and Time tabs. */
    @Test
    public void bookedCheckupIsRescheduled() {
        CheckupStatusActivity status = book(202);
        reschedule(status, 0, () -> { });
        JsonObject order = EventsRoutes.ordersOf(user).get(EventsRoutes.ordersOf(user).size() - 1);
        await(() -> "RESCHEDULED".equals(order.get("status").getAsString()) && ShadowToast.getLatestToast() != null);
        assertEquals(300, order.get("slotId").getAsInt());
        assertEquals("Checkup rescheduled successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(((TextView) status.findViewById(R.id.time_value_tv)).getText().toString().startsWith("08:00"));
    }

    /** HC-03 rule: a slot another user takes while the sheet is open is refused, and the order keeps its slot. */
    @Test
    public void slotTakenMeanwhileIsRefusedOnReschedule() {
        CheckupStatusActivity status = book(200);
        User rival = Backend.addUser(new User("rival-checkup@acme.example"));
        reschedule(status, 1, () -> EventsRoutes.blockSlot("301", rival));
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("This slot has just been taken, please pick another", ShadowToast.getTextOfLatestToast());
        JsonObject order = EventsRoutes.ordersOf(user).get(EventsRoutes.ordersOf(user).size() - 1);
        assertEquals("BOOKED", order.get("status").getAsString());
        assertEquals(200, order.get("slotId").getAsInt());
    }

    /** HC-01 at a lab and HC-03: at a lab's own pin code the user is offered that lab alone, picks a day, is booked there, then moves the order to another day on the Date page alone. */
    @Test
    public void labCheckupIsBookedThenRescheduledByDate() {
        HealthCheckupActivity a = annual();
        tap(a.findViewById(R.id.lab_btn));
        ShadowLooper.idleMainLooper();
        type(ShadowDialog.getLatestDialog().findViewById(R.id.pin_code_value_et), "560038");
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button));
        Spinner labs = a.findViewById(R.id.lab_spinner), dates = a.findViewById(R.id.date_spinner);
        await(() -> labs.getAdapter() != null && labs.getAdapter().getCount() == 1 && dates.getAdapter() != null);
        reachable(labs);
        reachable(dates).setSelection(1);
        ShadowLooper.idleMainLooper();
        type(a.findViewById(R.id.phone_et), "9876543210");
        tap(a.findViewById(R.id.confirm_btn));
        CheckupStatusActivity status = book(confirmScreen(a));
        TextView address = status.findViewById(R.id.booking_address_tv);
        String lab = "Acme Labs Indiranagar\n12 100 Feet Road"; // the lab at 560038
        await(() -> address.getText().toString().startsWith(lab));
        assertTrue(address.getText().toString(), reachable(address).getText().toString().startsWith(lab));
        JsonObject order = EventsRoutes.ordersOf(user).get(EventsRoutes.ordersOf(user).size() - 1);
        assertEquals("lab", order.get("collectionType").getAsString());
        reschedule(status, -1, () -> { });
        await(() -> "RESCHEDULED".equals(order.get("status").getAsString()));
        assertEquals("RESCHEDULED", order.get("status").getAsString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(Backend.now() + 3 * 86400000L)) + "T00:00:00", order.get("scheduledAt").getAsString());
    }

    /** Opens the reschedule sheet, picks the third day on the Date tab and the slot at the index on the Time tab (a lab order, slot -1: none), and confirms. */
    private static void reschedule(CheckupStatusActivity status, int slot, Runnable meanwhile) {
        tap(status.findViewById(R.id.reschedule_button));
        await(() -> shadowOf(status).peekNextStartedActivity() != null);
        RescheduleBottomSheet sheet = Robolectric.buildActivity(RescheduleBottomSheet.class, shadowOf(status).getNextStartedActivity()).setup().get();
        await(() -> sheet.findViewById(R.id.month_1_rv) != null);
        RecyclerView month1 = sheet.findViewById(R.id.month_1_rv), month2 = sheet.findViewById(R.id.month_2_rv), times = sheet.findViewById(R.id.time_select_rv);
        await(() -> month1.getChildCount() + month2.getChildCount() == 3);
        View confirm = ((View) month1.getParent()).findViewById(R.id.confirm_button);
        assertEquals(slot < 0 ? "a lab order's Date page has no Confirm" : "the Date page shows a Confirm that does nothing", slot < 0, confirm.isShown());
        RecyclerView last = month2.getChildCount() > 0 ? month2 : month1; // the third day, maybe in the next month
        tap(last.getChildAt(last.getChildCount() - 1));
        if (slot >= 0) {
            await(() -> times.getChildCount() == 3);
            meanwhile.run();
            tap(times.getChildAt(slot));
            confirm = ((View) times.getParent()).findViewById(R.id.confirm_button);
        }
        tap(confirm);
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.reschedule_yes_button_dialog));
        ShadowLooper.idleMainLooper(); // the main thread shows the loader before the answer comes, as on a device
    }

    static CheckupStatusActivity book(int slotId) {
        return book(confirmScreen(slotId, false));
    }

    static CheckupStatusActivity book(CheckupConfirmActivity confirm) {
        tap(confirm.findViewById(R.id.checkout_btn));
        await(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(CheckupStatusActivity.class, shadowOf(confirm).getNextStartedActivity()).setup().get();
    }

    /** Picks the office slot (see pickOfficeSlot), optionally adds both chargeable tests, and opens the confirm screen. */
    static CheckupConfirmActivity confirmScreen(int slotId, boolean extras) {
        HealthCheckupActivity a = pickOfficeSlot(slotId, picked -> {
            for (int i = 1; extras && i >= 0; i--) // the last first: an added test leaves the list on offer
                tap(((RecyclerView) picked.findViewById(R.id.available_tests_rv)).getChildAt(i).findViewById(R.id.add_additional_test_button));
        });
        return confirmScreen(a);
    }

    /** Opens the confirm screen that the check-up screen starts on its Confirm. */
    static CheckupConfirmActivity confirmScreen(HealthCheckupActivity a) {
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(CheckupConfirmActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    /** Opens the annual check-up from its tile, once its name shows. */
    static HealthCheckupActivity annual() {
        HealthCheckupActivity a = fromTile("Start booking", HealthCheckupActivity.class);
        TextView name = a.findViewById(R.id.checkup_name_tv);
        await(() -> "Annual check-up".contentEquals(name.getText()));
        return a;
    }

    /**
     * Taps the time field and, on the time sheet it opens, the slot (slot ids are day * 100 + n, n from 0). The sheet lies at
     * the window's bottom, 0.6 of its height, and a finger on its title leaves it open.
     */
    static void pickTime(HealthCheckupActivity a, int slotId) {
        tap(a.findViewById(R.id.time_tv));
        TimeSelectionBottomSheetUpdate sheet = Robolectric.buildActivity(TimeSelectionBottomSheetUpdate.class, shadowOf(a).getNextStartedActivity()).setup().get();
        RecyclerView times = sheet.findViewById(R.id.time_select_rv);
        await(() -> times.getChildCount() == 3);
        assertFalse("the booking sheet shows a Confirm that does nothing", sheet.findViewById(R.id.confirm_button).isShown());
        View window = sheet.getWindow().getDecorView(), frame = sheet.findViewById(R.id.common_bottomsheet_frame_layout);
        int[] at = new int[2];
        frame.getLocationInWindow(at);
        assertEquals("the sheet's bottom", window.getHeight(), at[1] + frame.getHeight());
        assertEquals("the sheet's share of the window", 0.6, frame.getHeight() / (double) window.getHeight(), 0.05);
        fingerTaps(reachable(sheet.findViewById(R.id.header)));
        ShadowLooper.idleMainLooper();
        assertFalse("a finger on the sheet's title closes it", sheet.isFinishing());
        tap(times.getChildAt(slotId % 100));
        assertTrue(sheet.isFinishing());
    }

    /** Opens the check-up from its tile and picks the office, the slot's day and the slot; runs meanwhile, then gives the phone and confirms. */
    static HealthCheckupActivity pickOfficeSlot(int slotId, Consumer<HealthCheckupActivity> meanwhile) {
        HealthCheckupActivity a = annual();
        tap(a.findViewById(R.id.office_btn));
        Spinner dates = a.findViewById(R.id.date_spinner);
        await(() -> dates.getAdapter() != null && dates.getAdapter().getCount() == 3);
        reachable(dates).setSelection(slotId / 100 - 1);
        ShadowLooper.idleMainLooper();
        pickTime(a, slotId);
        meanwhile.accept(a);
        type(a.findViewById(R.id.phone_et), "9876543210");
        tap(a.findViewById(R.id.confirm_btn));
        return a;
    }

    /** Opens the Challenges tab, taps the tile that shows the text and starts the screen it opens. */
    public static <A extends Activity> A fromTile(String text, Class<A> screen) {
        return Robolectric.buildActivity(screen, EventTilesTest.tap(text, screen)).setup().get();
    }
}
