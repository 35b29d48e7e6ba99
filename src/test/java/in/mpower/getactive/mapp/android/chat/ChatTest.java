package in.mpower.getactive.mapp.android.chat;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import in.mpower.getactive.mapp.android.Peer;
import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.chat.newChat.ChatActivity;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import stub.backend.Backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CH-01..CH-07: chat with a buddy and with experts over the Firebase stand-in, and chat pushes. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static final String ME = "chatter@acme.example";
    private static int n;
    private Peer peer;

    @Before
    public void setUp() {
        Backend.start();
        n++;
        peer = new Peer("cp" + n + "@acme.example", "Chat Pal" + n);
        SignedIn.user(ME, "Chatter");
        peer.invite(ME);
        new Peer(ME, null).acceptAll();
        CommunicationHandler.getInstance().fetchData("BUDDY_LIST_UPDATE");
    }

    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The tile or header of the list showing the text, or null. */
    static View row(RecyclerView rv, int id, String text) {
        RecyclerView.Adapter a = rv.getAdapter();
        for (int i = 0; a != null && i < a.getItemCount(); i++) {
            RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(i));
            a.bindViewHolder(h, i);
            TextView t = h.itemView.findViewById(id);
            if (t != null && text.equals(t.getText().toString())) return h.itemView;
        }
        return null;
    }

    private ChatActivity openChat() {
        Activity header = Robolectric.buildActivity(Activity.class).setup().get();
        CommunicationHandler.getInstance().navigate("NAV_CHAT_BE", null, header);
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(header).getNextStartedActivity()).setup().get();
    }

    @Test
    public void conversationsListBuddiesAndExperts() { // CH-02
        RecyclerView rv = openChat().findViewById(R.id.conversations_rv);
        waitFor(() -> row(rv, R.id.name_tv, "Chat Pal" + n) != null && row(rv, R.id.name_tv, "Nutritionist") != null);
    }
}
