/*
 * Robolectric tests of the notification bell list, its row actions, FCM pushes handed straight to
 * the app's services, and token registration, all against the stub backend. Before each test the
 * backend is started, a sender Peer with an address made unique by a static counter is created,
 * and the fixed recipient ME is signed in. List tests open the bell through CommunicationHandler
 * navigation and read rows by binding view holders themselves. Push tests build a RemoteMessage
 * from a Bundle, pass it to a created service and count what the shadow NotificationManager holds.
 */
package in.mpower.getactive.mapp.android.notification;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import in.mpower.getactive.mapp.android.SignedIn;

import java.util.Set;
import java.util.function.BooleanSupplier;

import in.mpower.getactive.mapp.android.Peer;
import in.mpower.getactive.mapp.android.chat.ChatTest;
import in.mpower.getactive.mapp.android.common.fcmTokenManager.FCMInstanceIDService;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.events.healthCheckUp.activity.HealthCheckupActivity;
import in.mpower.getactive.mapp.android.events.selfieContest.selfieContestActivity.SelfieContestActivityV2;
import in.mpower.getactive.mapp.android.notification.WithPagination.NotificationAPIHandler;
import in.mpower.getactive.mapp.android.notification.WithPagination.NotificationListActivity;
import in.mpower.getactive.mapp.android.notification.fcm.BuddyRequestNotificationReceiver;
import in.mpower.getactive.mapp.android.notification.fcm.FCMNotificationJobService;
import in.mpower.getactive.mapp.android.notification.fcm.FCMNotificationService;
import stub.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NT-01..NT-07: the notification list, its actions, pushes handed in as the FCM host would, and the FCM token. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * The recipient of every invite and push in these tests, and the user signed in by setUp.
     */
    private static final String ME = "notif@acme.example";
    /**
     * Static so it keeps counting across test methods even though JUnit builds a new instance for
     * each; it makes each sender's address and the expected "Notifier" + n message text distinct,
     * and is reused for fresh user and device ids.
     */
    private static int n;
    private Peer peer;
    private Context app;

    /**
     * The backend starts before the sender Peer is created and ME signs in.
     */
    @Before
    public void setUp() {
        Backend.start();
        // Incremented before use, so the first test's sender is np1 and its messages read
        // "Notifier1 ...".
        n++;
        peer = new Peer("np" + n + "@acme.example", "Notifier" + n);
        Peer.signIn(ME, "Notified");
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * A short alias for SignedIn.await used throughout this class.
     */
    static void waitFor(BooleanSupplier done) {
        SignedIn.await(done);
    }

    /**
     * Navigation is started from a plain host Activity and the intent it started is used to build
     * the list activity, so the list opens with whatever the app's own navigation put into that
     * intent.
     */
    private NotificationListActivity openBell() {
        Activity header = Robolectric.buildActivity(Activity.class).setup().get();
        CommunicationHandler.getInstance().navigate("NAV_NOTIFICATIONS", null, header);
        return Robolectric.buildActivity(NotificationListActivity.class, shadowOf(header).getNextStartedActivity()).setup().get();
    }

    /** The row of the list showing the message, or null. */
    private static View row(RecyclerView rv, String message) {
        // Creates and binds a fresh holder for each adapter position instead of reading laid-out
        // children, so rows off screen are found too; a null adapter ends the loop at once and
        // yields null.
        RecyclerView.Adapter a = rv.getAdapter();
        for (int i = 0; a != null && i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            if (message.equals(((TextView) h.itemView.findViewById(R.id.notif_message_tv)).getText().toString())) return h.itemView;
        }
        return null;
    }

    private static String firstMessage(RecyclerView rv) {
        // Assumes an adapter with at least one item; position 0 is the newest entry, which NT-01
        // checks.
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(0));
        rv.getAdapter().bindViewHolder(h, 0);
        return ((TextView) h.itemView.findViewById(R.id.notif_message_tv)).getText().toString();
    }

    /**
     * Reads one direction of the backend's buddy set only; a user with no "buddies" entry counts
     * as not a buddy, so callers check both directions.
     */
    private boolean buddies(String a, String b) {
        Object s = Backend.user(a).ext.get("buddies");
        return s != null && ((Set<?>) s).contains(b);
    }

    private long inviteId() {
        // Fetches ME's invites and picks the notifID of the first invite whose "from" list begins
        // with this test's sender. The regex relies on the serialized order notifID, to, from;
        // with no match the assertion fails rather than returning a bad id.
        String inv = new Peer(ME, null).call("GET", "/api/m1/user/data/buddy2/fetchinvite", null);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"notifID\":(\\d+),\"to\":\\[[^]]*],\"from\":\\[\"" + peer.user.email).matcher(inv);
        assertTrue(m.find());
        return Long.parseLong(m.group(1));
    }

    @Test
    public void listNewestFirstAndUnreadCountDropsWhenSeen() { // NT-01
        // Flow: an invite arrives, a refresh makes the unread count positive, the list shows it
        // first, and seeing it clears the count.
        peer.invite(ME);
        NotificationAPIHandler.refreshNotifications();
        waitFor(() -> (Integer) CommunicationHandler.getInstance().fetchData("NOTIFICATION_UNREAD_COUNT") > 0);
        RecyclerView rv = openBell().findViewById(R.id.notification_rv);
        String msg = "Notifier" + n + " wants to be your buddy";
        waitFor(() -> rv.getAdapter() != null && row(rv, msg) != null);
        assertEquals(msg, firstMessage(rv));
        // Waits until the server stream holds no unseen entry, so the seen marks sent by opening
        // the list have landed before the local count is read.
        waitFor(() -> !new Peer(ME, null).call("GET", "/api/m1/user/data/notif/stream/1/50", null).contains("\"seen\":0"));
        assertEquals(0, CommunicationHandler.getInstance().fetchData("NOTIFICATION_UNREAD_COUNT"));
    }

    @Test
    public void scrollingToTheEndBringsTheRest() { // NT-01 paging: pages of 50
        for (int i = 0; i < 60; i++) peer.invite(ME);
        // The total comes from the server's totalSize with a page size of 1, so it counts
        // everything ME already has, not just these 60 invites.
        int total = Integer.parseInt(new Peer(ME, null).call("GET", "/api/m1/user/data/notif/stream/1/1", null).replaceAll(".*\"totalSize\":(\\d+).*", "$1"));
        NotificationRealmModule.clearData(); // nothing kept from earlier tests, as on a fresh install
        RecyclerView rv = openBell().findViewById(R.id.notification_rv);
        // Only the first page of 50 is loaded at first; each poll below scrolls to the current
        // last row, which brings the next page, until the count reaches the total.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 50);
        waitFor(() -> {
            rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
            return rv.getAdapter().getItemCount() == total;
        });
    }

    @Test
    public void overAPageOfNewOnesAboveTheKeptListAllArrive() { // NT-01 paging: the list kept from the last visit, then 55 new ones
        // Two invites are loaded once so the local store keeps them; then 55 more arrive, over a
        // page of 50 above the kept list, and the second visit must still reach the server's
        // total.
        peer.invite(ME);
        peer.invite(ME);
        NotificationRealmModule.clearData(); // nothing kept from earlier tests, as on a fresh install
        RecyclerView kept = openBell().findViewById(R.id.notification_rv);
        waitFor(() -> kept.getAdapter() != null && kept.getAdapter().getItemCount() >= 2);
        for (int i = 0; i < 55; i++) peer.invite(ME);
        int total = Integer.parseInt(new Peer(ME, null).call("GET", "/api/m1/user/data/notif/stream/1/1", null).replaceAll(".*\"totalSize\":(\\d+).*", "$1"));
        RecyclerView rv = openBell().findViewById(R.id.notification_rv);
        waitFor(() -> {
            // Scrolling is only asked for once rows exist, since position count - 1 would be -1 on
            // an empty list.
            if (rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0) rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
            return rv.getAdapter() != null && rv.getAdapter().getItemCount() == total;
        });
    }

    @Test
    public void acceptInviteInsideTheList() { // NT-02
        peer.invite(ME);
        RecyclerView rv = openBell().findViewById(R.id.notification_rv);
        String msg = "Notifier" + n + " wants to be your buddy";
        waitFor(() -> rv.getAdapter() != null && row(rv, msg) != null);
        // onScreen returns the laid-out row, unlike row(), whose detached holders cannot take a
        // tap.
        SignedIn.tap(ChatTest.onScreen(rv, R.id.notif_message_tv, msg).findViewById(R.id.accept));
        waitFor(() -> buddies(ME, peer.user.email) && buddies(peer.user.email, ME));
    }

    @Test
    public void promotionRowOpensPromoDialog() { // NT-03
        NotificationListActivity a = openBell();
        RecyclerView rv = a.findViewById(R.id.notification_rv);
        // The promotion row is not added here; it has to come from ME's existing notifications.
        waitFor(() -> rv.getAdapter() != null && row(rv, "Join the winter walkathon") != null);
        SignedIn.tap(ChatTest.onScreen(rv, R.id.notif_message_tv, "Join the winter walkathon"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PromoDialogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://www.getactive.example/promo/winter", next.getStringExtra("KEY_PROMO_URL"));
    }

    @Test
    public void checkupAndSelfieRowsOpenTheirScreens() { // NT-03: an operator's check-up row opens its booking screen, a selfie row (numeric eventId) its contest
        // The seed array is changed in place: kept records its size and the finally block removes
        // every added entry, so later tests and users see the seed unchanged even if the wait
        // fails.
        JsonArray seeded = Backend.seed().getAsJsonArray("notifications");
        int kept = seeded.size();
        // The id element is put into the JSON text through its toString, so a string id keeps its
        // quotes and a number stays bare.
        Object annual = Backend.seed().getAsJsonObject("events").getAsJsonArray("checkups").get(0).getAsJsonObject().get("checkUpEventId"); // the seed's Annual check-up
        String from = ", \"type\": \"INFO\", \"from\": [\"team@getactive.example\", \"GetActive\", null]}";
        seeded.add(new JsonParser().parse("{\"message\": \"Book your check-up\", \"purpose\": {\"subtype\": \"checkup\", \"data\": {\"checkUpEventId\": " + annual + "}}" + from));
        seeded.add(new JsonParser().parse("{\"message\": \"Post a sunrise selfie\", \"purpose\": {\"subtype\": \"selfie\", \"data\": {\"eventId\": 42}}" + from));
        NotificationListActivity a;
        RecyclerView rv;
        try {
            // A new address per test through n, so this user gets the operator's notifications,
            // the added two among them, on a first fetch.
            Peer.signIn("operated" + n + "@acme.example", "Operated"); // a new user gets the operator's notifications on the first fetch
            NotificationRealmModule.clearData(); // nothing kept from earlier tests, as on a fresh install
            a = openBell();
            rv = a.findViewById(R.id.notification_rv);
            waitFor(() -> rv.getAdapter() != null && row(rv, "Book your check-up") != null && row(rv, "Post a sunrise selfie") != null);
        } finally {
            while (seeded.size() > kept) seeded.remove(kept);
        }
        SignedIn.fingerTaps(ChatTest.onScreen(rv, R.id.notif_message_tv, "Book your check-up"));
        ShadowLooper.idleMainLooper();
        Intent booking = shadowOf(a).getNextStartedActivity();
        // Compares against null rather than dereferencing, so a missing start fails the assertion
        // instead of throwing.
        assertEquals(HealthCheckupActivity.class.getName(), booking == null ? null : booking.getComponent().getClassName());
        TextView name = Robolectric.buildActivity(HealthCheckupActivity.class, booking).setup().get().findViewById(R.id.checkup_name_tv);
        SignedIn.waitFor(600, () -> name.getText().length() > 0);
        assertEquals("Annual check-up", name.getText().toString());
        SignedIn.fingerTaps(ChatTest.onScreen(rv, R.id.notif_message_tv, "Post a sunrise selfie"));
        ShadowLooper.idleMainLooper();
        Intent contest = shadowOf(a).getNextStartedActivity();
        assertEquals(SelfieContestActivityV2.class.getName(), contest == null ? null : contest.getComponent().getClassName());
        // The default of -1 separates a missing extra from the expected 42.
        assertEquals(42L, contest.getLongExtra("CONTEST_ID", -1));
    }

    /**
     * Builds the data payload fields the service reads and calls onMessageReceived directly on a
     * created service, as the FCM host would.
     */
    private void push(String userId, String category, String notification) {
        Bundle b = new Bundle();
        b.putString("message", "Hello from GetActive");
        b.putString("category", category);
        b.putString("user_id", userId);
        b.putString("notifications", notification);
        Robolectric.buildService(FCMNotificationService.class).create().get().onMessageReceived(new RemoteMessage(b));
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushForMeIsShownAndPushForAnotherUserIsDropped() { // NT-04
        // Addressed to the sender, not to ME, so nothing may be posted.
        push(peer.user.email, "GENERAL", "{\"type\":\"info\"}");
        assertEquals(0, shadowOf(manager()).size());
        push(ME, "GENERAL", "{\"type\":\"info\"}");
        assertEquals(1, shadowOf(manager()).size());
        android.app.Notification shown = shadowOf(manager()).getAllNotifications().get(0);
        assertEquals("Hello from GetActive", shadowOf(shown).getContentText().toString());
    }

    @Test
    public void scheduledPushJobStaysOpenUntilItsNotificationIsPosted() { // NT-04 through JobScheduler (D-09)
        Bundle b = new Bundle();
        b.putString("message", "Hello from GetActive");
        b.putString("category", "GENERAL");
        b.putString("user_id", ME);
        b.putString("notifications", "{\"type\":\"info\"}");
        FCMNotificationJobService.scheduleSendNotificationJob(app, new RemoteMessage(b), 7);
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(7);
        FCMNotificationJobService service = Robolectric.buildService(FCMNotificationJobService.class).create().get();
        // onStartJob must return true, meaning the job goes on after returning; the JobParameters
        // carry id 7 and the pending job's extras, so the service reads the message scheduled
        // above.
        assertTrue(service.onStartJob(new JobParameters(null, null, 7, job.getExtras(), null, null, 0, false, false, false, null, null, null)));
        // Waits until the service reports the job finished, then checks that exactly one
        // notification was posted by then.
        waitFor(() -> shadowOf(service).getIsJobFinished());
        assertEquals(1, shadowOf(manager()).size());
    }

    @Test
    public void pushesWithoutAPurposeAreDroppedQuietly() { // NT-04: routed pushes the server sent with no purpose
        // Each routed category gets only a type and no purpose; none of the five may post a
        // notification.
        for (String category : new String[] {"CHAT", "FEED", "STAMP", "CHECKUP", "CHECK_IN"}) push(ME, category, "{\"type\":\"info\"}");
        assertEquals(0, shadowOf(manager()).size());
    }

    @Test
    public void acceptBuddyRequestFromThePush() { // NT-05
        peer.invite(ME);
        long id = inviteId();
        push(ME, "INVITE_CATEGORY", "{\"type\":\"invitation\",\"notificationid\":" + id + "}");
        // 1234 is the id under which this test expects the invite notification; its first action
        // is the accept action.
        android.app.Notification shown = shadowOf(manager()).getNotification(1234);
        Intent accept = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        // The receiver gets the saved action intent directly, as a tap on the action would deliver
        // it; afterwards both buddy sets are updated and the notification is gone.
        new BuddyRequestNotificationReceiver().onReceive(app, accept);
        waitFor(() -> buddies(ME, peer.user.email) && buddies(peer.user.email, ME));
        assertNull(shadowOf(manager()).getNotification(1234));
    }

    @Test
    public void promoPushOpensPromoDialogWithUrl() { // NT-06
        // purpose is itself a JSON string inside the JSON payload, hence the doubled escaping of
        // its inner quotes.
        push(ME, "PROMOTION", "{\"type\":\"promotion\",\"message\":\"Walk!\",\"purpose\":"
                + "\"{\\\"subtype\\\":\\\"promotion\\\",\\\"url\\\":\\\"https://www.getactive.example/promo/p\\\"}\"}");
        android.app.Notification shown = shadowOf(manager()).getAllNotifications().get(0);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        PromoDialogActivity promo = Robolectric.buildActivity(PromoDialogActivity.class, open).setup().get();
        assertEquals("https://www.getactive.example/promo/p",
                shadowOf((android.webkit.WebView) promo.findViewById(R.id.promoDialogWebView)).getLastLoadedUrl());
    }

    @Test
    public void refreshedTokenIsRegistered() throws java.io.IOException { // NT-07: the device's token is registered; a new one replaces it
        // Guarded because initializing the default FirebaseApp a second time in the same process
        // would fail.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app); // as FirebaseInitProvider does at process start
        // A distinct ANDROID_ID per test through n, so each test registers from a device id of its
        // own.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "device-" + n);
        Robolectric.buildService(FCMInstanceIDService.class).create().get().onTokenRefresh();
        String first = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> Backend.user(ME).pushTokens.values().toString().contains(first));
        // Deleting the instance id makes the next getToken return a new token; the second refresh
        // must register it and drop the first, replacing rather than adding.
        FirebaseInstanceId.getInstance().deleteInstanceId(); // Play services issue a new token, then tell the app
        Robolectric.buildService(FCMInstanceIDService.class).create().get().onTokenRefresh();
        String next = FirebaseInstanceId.getInstance().getToken();
        waitFor(() -> Backend.user(ME).pushTokens.values().toString().contains(next));
        assertFalse(Backend.user(ME).pushTokens.values().toString().contains(first));
    }
}
