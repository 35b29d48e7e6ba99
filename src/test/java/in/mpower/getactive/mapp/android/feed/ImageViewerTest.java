/*
 * Drives the full-screen image viewer in a Robolectric activity against the stub backend.
 * postedPhoto first uploads a small PNG through two raw HTTP calls made by http. The test then
 * builds a tile that points at the returned URL and opens the viewer from it. Saving is checked
 * through the shadow permission request, the shadow download manager and a completion broadcast.
 * Sharing is checked through the chooser intents that the menu item and the overlay button start,
 * taken in the order they were started.
 */
package in.mpower.getactive.mapp.android.feed;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.feed.ui.FullImageActivity;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import stub.backend.Backend;

import static in.mpower.getactive.mapp.android.feed.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FD-12: an image tile opened full screen, saved through the download manager and shared. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    /** A photo another member posted: uploaded through the backend's resumable upload; returns its URL. */
    static String postedPhoto(String token) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The first call sends only the file's metadata, with its byte size taken from the encoded
        // PNG, and takes the uploadId from the reply. The regex keeps only the captured group when
        // the whole reply matches. The reply must be on one line, because . does not match line
        // breaks. If nothing matches, the whole reply body comes back unchanged.
        String id = http("/api/doc/upload?uploadType=resumable&isStart=true", token,
                ("{\"name\":\"finish.png\",\"contentType\":\"image/png\",\"contentLength\":" + png.size() + "}").getBytes()).replaceAll(".*\"uploadId\":\"([^\"]+)\".*", "$1");
        // The second call sends the PNG bytes under that uploadId, and the url field of its reply
        // is what the test later expects the viewer and the download to use.
        return http("/api/doc/upload?uploadType=resumable&isStart=true&uploadId=" + id, token, png.toByteArray()).replaceAll(".*\"url\":\"([^\"]+)\".*", "$1");
    }

    static String http(String path, String token, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-GA-API-TOKEN", token);
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(body); }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The reply is read one byte at a time until read returns -1. HttpURLConnection throws
        // from getInputStream on an error status, so a failed upload fails the test here.
        try (InputStream in = c.getInputStream()) { for (int n; (n = in.read()) >= 0; ) b.write(n); }
        return b.toString("UTF-8");
    }

    /**
     * FD-12: a posted photo opens full screen; Save asks for storage, hands the image to the download manager for the
     * public Getactive folder and says where it is saved once the download completes; Share, from the menu or the button
     * over the image, offers it to other apps.
     */
    @Test
    public void imageShownSavedAndShared() throws Exception {
        signIn("viewer@feed.example");
        String url = postedPhoto(Backend.issueToken(Backend.user("viewer@feed.example")));
        // The tile carries only a tileId and the image url; every other TileItem field is left as
        // Gson's default.
        TileItem tile = new Gson().fromJson("{\"header\":{\"tileId\":\"t1\"},\"tileData\":{\"url\":\"" + url + "\"}}", TileItem.class);
        // transitTo is called from a throwaway activity, and the intent it starts is left on the
        // application shadow for open to pick up and check.
        FullImageActivity.transitTo(Robolectric.buildActivity(android.app.Activity.class).setup().get(), tile);
        FullImageActivity viewer = open(FullImageActivity.class);
        shadowOf(viewer).clickMenuItem(R.id.mnuSave);
        String[] asked = shadowOf(viewer).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The grant is applied to the shadow first and then delivered by hand with the request
        // code the viewer used; the results array holds two GRANTED entries.
        viewer.onRequestPermissionsResult(shadowOf(viewer).getLastRequestedPermission().requestCode, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        DownloadManager dm = (DownloadManager) viewer.getSystemService(Context.DOWNLOAD_SERVICE);
        // Index 0 is the first request the viewer enqueued, and 0L below is the same id.
        DownloadManager.Request saved = shadowOf(dm).getRequest(0);
        assertEquals(url, shadowOf(saved).getUri().toString());
        // The file name is the URL's last path segment: for ".../docs/abc.png" the path must end
        // in "/Getactive/abc.png".
        assertTrue(shadowOf(saved).getDestination().getPath().endsWith("/Getactive/" + url.substring(url.lastIndexOf('/') + 1)));
        viewer.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        await(() -> "File saved at sdcard/0/emulated/Getactive".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> ((ImageView) viewer.findViewById(R.id.ivImage)).getDrawable() != null);
        shadowOf(viewer).clickMenuItem(R.id.mnuShare);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
        // getNextStartedActivity removes each intent it returns, so the check below sees the
        // button's chooser and not the menu's.
        SignedIn.fingerTaps(viewer.findViewById(R.id.ibShare)); // the share button over the image does the same
        // Runs any work the click posted to the main looper before the started intents are read.
        ShadowLooper.idleMainLooper();
        assertEquals(Intent.ACTION_SEND, ((Intent) shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
