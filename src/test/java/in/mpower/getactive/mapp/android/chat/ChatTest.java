/*
 * Tests chat end to end under Robolectric against Backend and the Firebase database that chatDb
 * reaches: the conversation list, buddy and expert chats, delivery ticks, screen rotation and chat
 * pushes. Each setUp signs in ME and befriends a new peer numbered by the static counter n, so
 * every test gets a peer address of its own. Package-private helpers are shared with
 * ChatMediaTest: openChat starts the chat screen through the app's navigation, and openBuddyChat
 * taps the peer's tile. row and onScreen find list rows, while read, convId, peerSend and
 * peerMarks play the peer's app by writing straight into the chat database. Every wait polls a
 * condition through SignedIn.await.
 */
package in.mpower.getactive.mapp.android.chat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.Peer;
import in.mpower.getactive.mapp.android.chat.newChat.ChatActivity;
import in.mpower.getactive.mapp.android.chat.newChat.ChatUtil;
import in.mpower.getactive.mapp.android.chat.newChat.crypto.ChatCryptoParameters;
import in.mpower.getactive.mapp.android.chat.newChat.crypto.GAChatCryptoFactory;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ContentType;
import in.mpower.getactive.mapp.android.chat.newChat.models.FBEncodedMessage;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message;
import in.mpower.getactive.mapp.android.notification.fcm.FCMNotificationService;
import in.mpower.getactive.mapp.android.common.more.MoreBottomSheetActivity;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import stub.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CH-01..CH-07: chat with a buddy and with experts over the Firebase stand-in, and chat pushes. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * The signed-in user. It is also the recipient that peerSend writes into each message.
     */
    private static final String ME = "chatter@acme.example";
    /**
     * Static, so it keeps counting across the new instance that JUnit creates for each test; each
     * test's first peer is cp<n>.
     */
    private static int n;
    /**
     * Package-private, so ChatMediaTest can use the peer to upload media and read its details.
     */
    Peer peer;

    @Before
    public void setUp() {
        Backend.start();
        // Incremented before befriend, so this test's peer address and name carry the new number.
        n++;
        Peer.signIn(ME, "Chatter");
        befriend(new Peer("cp" + n + "@acme.example", "Chat Pal" + n));
    }

    /** The peer invites me and I accept; it becomes this test's peer once my app lists it. */
    void befriend(Peer p) {
        peer = p;
        peer.invite(ME);
        // A Peer built for ME with a null name accepts, as me, the invites that are waiting.
        new Peer(ME, null).acceptAll();
        // String.valueOf turns a missing BUDDY_LIST into "null", so the check stays false instead
        // of throwing until the list holds the peer.
        waitFor(() -> CommunicationHandler.getInstance().fetchData("BUDDY_LIST_UPDATE") != null
                && String.valueOf(CommunicationHandler.getInstance().fetchData("BUDDY_LIST")).contains(peer.user.email));
    }

    static void waitFor(BooleanSupplier done) {
        // Kept here, so ChatMediaTest can import it statically.
        SignedIn.await(done);
    }

    /** The tile or header of the list showing the text, or null. */
    public static View row(RecyclerView rv, int id, String text) {
        RecyclerView.Adapter a = rv.getAdapter();
        for (int i = 0; a != null && i < a.getItemCount(); i++) {
            // Creates and binds a fresh holder for every position outside the layout. That finds a
            // row wherever the list is scrolled, but the view is not on screen, so it suits
            // reading text; taps need onScreen.
            RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            TextView t = h.itemView.findViewById(id);
            // The text must match exactly, not just as a substring.
            if (t != null && text.equals(t.getText().toString())) return h.itemView;
        }
        return null;
    }

    /** The row of the list showing the text, as laid out on the screen once scrolled to, or null. */
    public static View onScreen(RecyclerView rv, int id, String text) {
        // Scans from the top and scrolls to each row, then idles so the row is laid out before its
        // view is looked up.
        for (int i = 0; rv.getAdapter() != null && i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            View v = rv.getLayoutManager().findViewByPosition(i);
            // A row that is still not laid out gives a null view and is skipped.
            TextView t = v == null ? null : v.findViewById(id);
            if (t != null && text.equals(t.getText().toString())) return v;
        }
        return null;
    }

    ChatActivity openChat() {
        // A throwaway host activity, because navigate needs a screen to start from; the
        // ChatActivity is then built from the intent it started.
        Activity header = Robolectric.buildActivity(Activity.class).setup().get();
        CommunicationHandler.getInstance().navigate("NAV_CHAT_BE", null, header);
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(header).getNextStartedActivity()).setup().get();
    }

    @Test
    public void conversationsListBuddiesAndExperts() { // CH-02
        ChatActivity a = openChat();
        openBuddyChat(a);
        SignedIn.type(a.findViewById(R.id.message_input_et), "Hi");
        SignedIn.tap(a.findViewById(R.id.send_iv));
        waitFor(() -> convId() != null);
        RecyclerView rv = openChat().findViewById(R.id.conversations_rv); // the conversation now exists
        // Both the buddy and the Counsellor expert must be listed in the reopened list.
        waitFor(() -> row(rv, R.id.name_tv, "Chat Pal" + n) != null && row(rv, R.id.name_tv, "Counsellor") != null);
    }

    RecyclerView openBuddyChat(ChatActivity a) {
        RecyclerView rv = a.findViewById(R.id.conversations_rv);
        // Waits for the bound tile before tapping its on-screen view, so the tap lands on the real
        // row.
        waitFor(() -> row(rv, R.id.name_tv, peer.user.name) != null);
        SignedIn.tap(onScreen(rv, R.id.name_tv, peer.user.name));
        // The message list only exists once the tapped conversation has opened in the same
        // activity.
        waitFor(() -> a.findViewById(R.id.chat_container_rv) != null);
        return a.findViewById(R.id.chat_container_rv);
    }

    public static DatabaseReference chatDb() {
        // The root of the named database instance; callers pass paths starting with /module/chat.
        return FirebaseDatabase.getInstance("https://chat-app.firebaseio.example/").getReference();
    }

    /** A node of the chat DB stand-in, read once. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> read(String path) {
        // A one-element array, because the anonymous listener cannot assign a local variable.
        Map<String, Object>[] got = new Map[1];
        chatDb().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot s) {
                        // Gives null when the node does not exist.
                        got[0] = (Map<String, Object>) s.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError e) {
                    }
                });
        // Idling the main looper delivers the single-value callback; if it has not fired by then,
        // the method returns null.
        ShadowLooper.idleMainLooper();
        return got[0];
    }

    @Test
    public void sendTextAndSeeReplyAsReceived() { // CH-03
        ChatActivity a = openChat();
        RecyclerView chat = openBuddyChat(a);
        SignedIn.type(a.findViewById(R.id.message_input_et), "Hi pal");
        SignedIn.tap(a.findViewById(R.id.send_iv));
        waitFor(() -> row(chat, R.id.txtMsg, "Hi pal") != null);
        // R.drawable.tick on the status view marks my message as sent; double_tick and
        // double_tick_colored follow for delivered and read.
        waitFor(() -> tick(chat, "Hi pal") == R.drawable.tick); // sent

        // The peer's reply goes straight into the database while this chat is open, and it must
        // show with a sender name, as a received message.
        peerReply("Hello back");
        waitFor(() -> row(chat, R.id.txtMsg, "Hello back") != null);
        assertNotNull(row(chat, R.id.txtMsg, "Hello back").findViewById(R.id.sender_name)); // shown as received
        peerMarks("DELIVERED"); // the ticks advance while the chat stays open
        waitFor(() -> tick(chat, "Hi pal") == R.drawable.double_tick);
        peerMarks("READ");
        waitFor(() -> tick(chat, "Hi pal") == R.drawable.double_tick_colored);

        // Reopening the list shows the buddy's tile with its last message, which is the peer's
        // reply.
        RecyclerView list = openChat().findViewById(R.id.conversations_rv); // the buddy's tile shows his last reply
        waitFor(() -> row(list, R.id.name_tv, peer.user.name) != null
                && "Hello back".equals(((TextView) row(list, R.id.name_tv, peer.user.name).findViewById(R.id.last_message_tv)).getText().toString()));
    }

    /** CH-03: a buddy chat stays open when the phone is turned, and still sends. */
    @Test
    public void buddyChatKeptWhenTurned() {
        Activity header = Robolectric.buildActivity(Activity.class).setup().get();
        CommunicationHandler.getInstance().navigate("NAV_CHAT_BE", null, header);
        ActivityController<ChatActivity> turned = Robolectric.buildActivity(ChatActivity.class, shadowOf(header).getNextStartedActivity()).setup();
        openBuddyChat(turned.get());
        // recreate destroys and rebuilds the activity, as a rotation does; turned.get() then
        // returns the new instance.
        turned.recreate();
        ChatActivity a = turned.get();
        waitFor(() -> a.findViewById(R.id.chat_container_rv) != null);
        SignedIn.type(a.findViewById(R.id.message_input_et), "Still here");
        SignedIn.tap(a.findViewById(R.id.send_iv));
        waitFor(() -> row(a.findViewById(R.id.chat_container_rv), R.id.txtMsg, "Still here") != null);
    }

    /** A picked chat is stacked once, so after the phone is turned one back returns to the list. */
    @Test
    public void turnedChatGoesBackToTheList() {
        Activity header = Robolectric.buildActivity(Activity.class).setup().get();
        CommunicationHandler.getInstance().navigate("NAV_CHAT_BE", null, header);
        ActivityController<ChatActivity> turned = Robolectric.buildActivity(ChatActivity.class, shadowOf(header).getNextStartedActivity()).setup();
        openBuddyChat(turned.get());
        turned.recreate();
        ChatActivity a = turned.get();
        waitFor(() -> a.findViewById(R.id.chat_container_rv) != null);
        // Back from the restored chat must show the conversation list in the same activity after a
        // single tap.
        SignedIn.tap(a.findViewById(R.id.back_iv));
        ShadowLooper.idleMainLooper();
        assertNotNull(a.findViewById(R.id.conversations_rv));
    }

    /** A buddy chat turned after another chat screen opened an expert's chat still shows the buddy. */
    @Test
    public void turnedChatKeepsItsConversationWhenAnotherChatOpened() {
        Activity header = Robolectric.buildActivity(Activity.class).setup().get();
        CommunicationHandler.getInstance().navigate("NAV_CHAT_BE", null, header);
        ActivityController<ChatActivity> turned = Robolectric.buildActivity(ChatActivity.class, shadowOf(header).getNextStartedActivity()).setup();
        openBuddyChat(turned.get());
        // A second chat screen opens an expert chat before the first is turned, and the turned one
        // must still show the buddy's name in its header.
        ChatActivity other = openChat();
        RecyclerView rv = other.findViewById(R.id.conversations_rv);
        waitFor(() -> row(rv, R.id.name_tv, "Nutritionist") != null);
        SignedIn.tap(onScreen(rv, R.id.name_tv, "Nutritionist"));
        waitFor(() -> other.findViewById(R.id.chat_container_rv) != null);
        turned.recreate();
        ChatActivity a = turned.get();
        waitFor(() -> a.findViewById(R.id.chat_container_rv) != null);
        assertEquals(peer.user.name, ((TextView) a.findViewById(R.id.name_tv)).getText().toString());
    }

    /** The tick drawable of my message showing the text. */
    static int tick(RecyclerView chat, String text) {
        // Reads the resource id the status background was created from. The row must already
        // exist, so callers wait on row before polling this.
        return shadowOf(row(chat, R.id.txtMsg, text).findViewById(R.id.status).getBackground()).getCreatedFromResId();
    }

    /** The peer's app marks each message it was sent with the status, as FirebaseMessageAPI.updateMessageDeliveryStatus does. */
    void peerMarks(String status) {
        // Keys in the database use the masked email, so the peer's entries are looked up by pal.
        String convId = convId(), pal = ChatUtil.maskIt(peer.user.email);
        Map<String, Object> body = new java.util.HashMap<>();
        for (Map.Entry<String, Object> m : read("/module/chat/conversation/" + convId + "/messages").entrySet()) {
            // Matches headers whose printed map holds a nested map keyed by pal, as in
            // "pal={...}", which means the peer has a status entry on that message.
            if (String.valueOf(((Map<?, ?>) m.getValue()).get("header")).contains(pal + "={")) {
                // The path is relative to /module/chat/conversation and sets the status key under
                // the peer's entry to the current time in milliseconds.
                body.put(convId + "/messages/" + m.getKey() + "/header/deliveryStatusMap/" + pal + "/" + status, System.currentTimeMillis());
            }
        }
        // Sends all the marks in one multi-path update.
        chatDb().child("/module/chat/conversation").updateChildren(body);
    }

    /** The conversation with this test's peer, from its header in the chat DB stand-in. */
    String convId() {
        String pal = ChatUtil.maskIt(peer.user.email);
        // Returns the first conversation whose participants, printed as text, contain the masked
        // peer email; it is null until a conversation with the peer exists.
        for (Map.Entry<String, Object> c : read("/module/chat/conversation").entrySet()) {
            Object header = ((Map<?, ?>) c.getValue()).get("header");
            if (header != null && String.valueOf(((Map<?, ?>) header).get("participants")).contains(pal)) return c.getKey();
        }
        return null;
    }

    private FBEncodedMessage peerReply(String text) {
        return peerSend(new Message.MessageBuilder().withContentType(ContentType.TEXT).withText(text));
    }

    /** The peer's app sends the message encrypted, its media already uploaded (syncStatus 1); the chat server indexes it. */
    FBEncodedMessage peerSend(Message.MessageBuilder message) {
        String convId = convId();
        // from is the masked peer email, and to is ME.
        Message reply = message.withFrom(ChatUtil.maskIt(peer.user.email)).withTo(ME).build(); // the builder masks it
        reply.getHeader().setSyncStatus(1);
        // Encrypted with parameters built from the conversation id, the same id the app decrypts
        // with.
        FBEncodedMessage encoded = GAChatCryptoFactory.geMsgEncoderDecoder().encrypt(reply, new ChatCryptoParameters(convId)).getData();
        // Stored under the message's own id, which is where the app listens for messages of that
        // conversation.
        chatDb().child("/module/chat/conversation/" + convId + "/messages/" + reply.getHeader().getMessageId()).setValue(encoded);
        return encoded;
    }

    @Test
    public void chatPushesOpenTheirOwnConversations() { // CH-07: pushes from two buddies
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 2; i++) {
            // The second round befriends a new peer and replaces peer, so convId and peerReply
            // then point at the second conversation.
            if (i == 1) befriend(new Peer("cq" + n + "@acme.example", "Chat Mate" + n));
            ChatActivity a = openChat();
            openBuddyChat(a);
            SignedIn.type(a.findViewById(R.id.message_input_et), "Anyone there?");
            SignedIn.tap(a.findViewById(R.id.send_iv));
            waitFor(() -> convId() != null);
            // The push payload nests JSON in strings: data carries contentType, conversationId and
            // the encoded reply serialized again as message.
            String data = new Gson().toJson(Collections.singletonMap("data", Backend.obj("contentType", "TEXT",
                    "conversationId", convId(), "message", new Gson().toJson(peerReply("Ping " + i)))));
            // The bundle holds the push's data fields as RemoteMessage reads them.
            Bundle b = new Bundle();
            b.putString("message", "New message");
            b.putString("category", "CHAT");
            b.putString("user_id", ME);
            b.putString("notifications", new Gson().toJson(Backend.obj("type", "info", "purpose", data)));
            // Builds the messaging service and hands it the push directly, as if it had arrived.
            Robolectric.buildService(FCMNotificationService.class).create().get().onMessageReceived(new RemoteMessage(b));
            // Copied into an effectively final local for the lambda; each round must add exactly
            // one notification.
            int shown = i + 1;
            waitFor(() -> shadowOf(nm).size() == shown);
        }
        for (android.app.Notification shown : shadowOf(nm).getAllNotifications()) {
            String text = shadowOf(shown).getContentText().toString();
            // Opens a chat screen from the intent saved in each notification's content
            // PendingIntent.
            ChatActivity opened = Robolectric.buildActivity(ChatActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
            waitFor(() -> opened.findViewById(R.id.chat_container_rv) != null);
            RecyclerView chat = opened.findViewById(R.id.chat_container_rv);
            // The notification's text must show as a message in the chat it opens, so each push
            // leads to its own conversation.
            waitFor(() -> row(chat, R.id.txtMsg, text) != null);
        }
    }

    @Test
    public void anonymousChatWithAnExpert() { // CH-04
        ChatActivity a = openChat();
        RecyclerView rv = a.findViewById(R.id.conversations_rv);
        waitFor(() -> row(rv, R.id.name_tv, "Nutritionist") != null);
        SignedIn.tap(onScreen(rv, R.id.name_tv, "Nutritionist"));
        waitFor(() -> a.findViewById(R.id.chat_container_rv) != null);
        // Only an expert chat shows the choice group; anonymous is picked before the message is
        // sent.
        assertEquals(View.VISIBLE, a.findViewById(R.id.expert_chat_choices_rg).getVisibility());
        SignedIn.tap(a.findViewById(R.id.anonymous_rb));
        ShadowLooper.idleMainLooper();
        SignedIn.type(a.findViewById(R.id.message_input_et), "Is sugar bad?");
        SignedIn.tap(a.findViewById(R.id.send_iv));
        RecyclerView chat = a.findViewById(R.id.chat_container_rv);
        waitFor(() -> row(chat, R.id.txtMsg, "Is sugar bad?") != null);
        // The /module/chat/shadow node must exist once the anonymous message is sent.
        assertNotNull(read("/module/chat/shadow")); // the anonymous id stands in for the user
        RecyclerView list = openChat().findViewById(R.id.conversations_rv); // the expert's tile is now this conversation
        waitFor(() -> row(list, R.id.name_tv, "Nutritionist") != null);
    }

    @Test
    public void getInTouchOpensFreshchat() { // CH-01
        MoreBottomSheetActivity more = Robolectric.buildActivity(MoreBottomSheetActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The More screen shows its items in a dialog fragment found by the tag "more_screen"; the
        // list lives in that dialog's view.
        android.support.v4.app.DialogFragment sheet = (android.support.v4.app.DialogFragment) more.getSupportFragmentManager().findFragmentByTag("more_screen");
        RecyclerView rv = sheet.getDialog().findViewById(R.id.more_rv);
        SignedIn.tap(onScreen(rv, R.id.item_title_tv, "Get In Touch"));
        // Checks the first log line under that tag, which the tap on Get In Touch must produce by
        // opening conversations.
        assertTrue(ShadowLog.getLogsForTag("Freshchat").get(0).msg.startsWith("showConversations"));
    }
}
