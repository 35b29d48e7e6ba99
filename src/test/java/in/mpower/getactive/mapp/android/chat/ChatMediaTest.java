/*
 * Tests media attachments in an open buddy chat under Robolectric, reusing a plain ChatTest object
 * for sign-in, the peer, the chat screen and database reads. setUp must run its steps in order:
 * ChatTest's own setup, the permission grants, opening the chat list, then opening the buddy chat,
 * whose message list every helper reads. pick writes a file to the cache, goes through the attach
 * sheet and answers the picker with that file's Uri. bubble finds a laid-out row from the newest
 * message down, and tap returns the activity that a tap launched. The tests cover an uploaded
 * gallery photo, downloading and sharing a received image, and refusing a text document.
 */
package in.mpower.getactive.mapp.android.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.chat.attachment.ImageDisplayActivity;
import in.mpower.getactive.mapp.android.chat.newChat.ChatActivity;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ContentType;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message;

import static in.mpower.getactive.mapp.android.chat.ChatTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CH-05, CH-06: media attachments in a buddy chat; the pickers are host apps, so the test hands in what they return. */
@RunWith(RobolectricTestRunner.class)
// The sent bubble shows the photo's file through ImageDecoder, which Robolectric's legacy graphics can't open on SDK 35.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMediaTest {
    private final ChatTest chat = new ChatTest();
    private ChatActivity a;
    private RecyclerView rv;

    @Before
    public void setUp() {
        chat.setUp();
        // Granted before the chat opens, so the camera and storage checks on the attach path
        // already find them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a = chat.openChat();
        rv = chat.openBuddyChat(a);
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses a blank 64x48 ARGB bitmap, which gives real PNG bytes that the app can decode
        // as an image and that the peer can upload.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Picks an option of the attach sheet; the host's picker hands back a file the test writes. */
    private void pick(int option, String name, byte[] bytes) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        // Each looper idle lets the posted work finish first: the attach sheet dialog, then the
        // picker intent the chosen option starts, then the handling of the result.
        SignedIn.tap(a.findViewById(R.id.attach_iv));
        ShadowLooper.idleMainLooper();
        SignedIn.tap(ShadowDialog.getLatestDialog().findViewById(option));
        ShadowLooper.idleMainLooper();
        // This is the intent the option started; the test answers it in place of the host app with
        // RESULT_OK and the written file's Uri.
        Intent picker = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        ShadowLooper.idleMainLooper();
    }

    /** The newest bubble of the chat holding a view with the id, as laid out on the screen once scrolled to. */
    private View bubble(int id) {
        RecyclerView.Adapter ad = rv.getAdapter();
        // Walks from the last index, the newest message. With a null adapter the start is -1, so
        // the loop never runs and the method returns null.
        for (int i = ad == null ? -1 : ad.getItemCount() - 1; i >= 0; i--) {
            // Scrolling and then idling lays out row i; without that, findViewByPosition returns
            // null for rows that are off screen.
            rv.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            View v = rv.getLayoutManager().findViewByPosition(i);
            if (v != null && v.findViewById(id) != null) return v;
        }
        return null;
    }

    /** The activity a tap on the view starts. */
    private Intent tap(View v) {
        SignedIn.tap(v);
        ShadowLooper.idleMainLooper();
        // Returns null if the tap started nothing, and the waiting callers treat that as not done
        // yet.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void galleryPhotoIsSentAsUploadedImage() throws IOException { // CH-05
        pick(R.id.tvGallery, "finish.png", png());
        // A one-element array, so the lambda below can hand the header out.
        Map<?, ?>[] header = {null};
        waitFor(() -> { // the message is stored with the upload's URL, and the chat server indexed it (syncStatus 2)
            // convId is null until the conversation exists, and the read is skipped until then.
            Map<String, Object> msgs = chat.convId() == null ? null : ChatTest.read("/module/chat/conversation/" + chat.convId() + "/messages");
            // Takes the first message under the conversation; a new chat holds only the photo
            // message here.
            header[0] = msgs == null ? null : (Map<?, ?>) ((Map<?, ?>) msgs.values().iterator().next()).get("header");
            // String.valueOf matches syncStatus whether it is stored as a number or as a string.
            return header[0] != null && "2".equals(String.valueOf(header[0].get("syncStatus")));
        });
        waitFor(() -> {
            View sent = bubble(R.id.status);
            // R.id.status picks my own newest bubble. The thumbnail is tapped on each poll until
            // it is bound and its tap starts the viewer.
            Intent open = sent == null || sent.findViewById(R.id.thumbnail) == null ? null : tap(sent.findViewById(R.id.thumbnail));
            // The URL extra must point at the file service's upload rather than at the local file,
            // which shows that the upload finished.
            return open != null && String.valueOf(open.getStringExtra("URL")).startsWith("https://www.fileservice.example/");
        });
    }

    @Test
    public void receivedImageIsDownloadedAndOpened() { // CH-06
        // Sending a text first creates the conversation; peerSend needs its convId to address the
        // image.
        SignedIn.type(a.findViewById(R.id.message_input_et), "Send me the route");
        SignedIn.tap(a.findViewById(R.id.send_iv));
        waitFor(() -> chat.convId() != null);
        // The peer uploads the PNG and sends an IMAGE message carrying the URL the upload
        // returned.
        chat.peerSend(new Message.MessageBuilder().withContentType(ContentType.IMAGE).withUrl(chat.peer.upload(png(), "image/png")));
        waitFor(() -> bubble(R.id.downloadButton) != null);
        SignedIn.tap(bubble(R.id.downloadButton).findViewById(R.id.downloadButton));
        // The download counts as done once the button and the progress bar are both hidden.
        waitFor(() -> bubble(R.id.downloadButton).findViewById(R.id.downloadButton).getVisibility() == View.GONE
                && bubble(R.id.downloadButton).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        Intent open = tap(bubble(R.id.downloadButton).findViewById(R.id.thumbnail));
        // Builds the viewer from the intent that the thumbnail tap started, so it gets the app's
        // own extras.
        ImageDisplayActivity viewer = Robolectric.buildActivity(ImageDisplayActivity.class, open).setup().get();
        assertNotNull(((ImageView) viewer.findViewById(R.id.ivAttachment)).getDrawable());
        SignedIn.tap(viewer.findViewById(R.id.ibShare));
        // The share goes out as a chooser, so the actual share intent is the EXTRA_INTENT of the
        // started one.
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).exists()); // the downloaded copy is shared
    }

    @Test
    public void documentOfOtherTypeIsRefused() throws IOException { // CH-05
        pick(R.id.tvDocument, "notes.txt", "route notes".getBytes());
        // A .txt file is outside the allowed types, so picking it only raises this toast.
        assertEquals("Only PDF, DOC, DOCX file type are allowed to share.", ShadowToast.getTextOfLatestToast());
        // No message row was added; a list that never got an adapter also passes.
        assertTrue(rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0);
    }
}
