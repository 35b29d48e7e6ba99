package in.mpower.getactive.mapp.android.events;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.events.selfieContest.SelfieUploadActivity.SelfieUploadActivity;
import in.mpower.getactive.mapp.android.events.selfieContest.selfieContestActivity.SelfieContestActivityV2;
import in.mpower.getactive.mapp.android.events.selfieContest.selfieExpandedActivity.SelfieExpandedActivity;

import static in.mpower.getactive.mapp.android.events.TreksActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EV-11 and EV-10: a selfie picked from the gallery is uploaded to the contest, shows among my selfies and, once moderated, in the contest grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the preview decodes the picked file, which the legacy graphics shadows can't
public class SelfieUploadTest {
    @Test
    public void pickedSelfieIsUploadedAndShown() throws Exception {
        uploaded();

        // EV-10: the server's moderation lists it publicly: the contest reopened shows it in its grid, to like, expand and delete.
        SelfieContestActivityV2 again = EventTilesTest.open("SUNRISE SELFIE", SelfieContestActivityV2.class);
        RecyclerView grid = again.findViewById(R.id.selfie_grid_recycle_view);
        await(() -> grid.getChildCount() == 1);
        SignedIn.tap(grid.getChildAt(0).findViewById(R.id.selfie_item_layout));
        SelfieExpandedActivity expanded = Robolectric.buildActivity(SelfieExpandedActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        SignedIn.tap(expanded.findViewById(R.id.selfie_like_button));
        TextView likes = expanded.findViewById(R.id.selfie_likes_count_tv);
        await(() -> "1".contentEquals(likes.getText()));
        assertEquals("1", likes.getText().toString());
        SignedIn.tap(expanded.findViewById(R.id.delete_selfie_menu));
        ShadowLooper.idleMainLooper();
        SignedIn.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete_selfie_tv));
        SignedIn.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        await(expanded::isFinishing);
        SelfieContestActivityV2 third = EventTilesTest.open("SUNRISE SELFIE", SelfieContestActivityV2.class);
        RecyclerView emptied = third.findViewById(R.id.selfie_grid_recycle_view);
        assertEquals(0, emptied.getChildCount());
    }

    /** EV-10: deleting my selfie, when the answer takes more than six seconds, shows the connection error and keeps it open. */
    @Test
    public void slowDeleteShowsTheConnectionError() throws Exception {
        SelfieContestActivityV2 contest = uploaded();
        RecyclerView mine = contest.findViewById(R.id.selfie_horizontal_recycler_view);
        SignedIn.tap(mine.getChildAt(0).findViewById(R.id.selfie_horizontal_recycler_item_constraint_layout));
        SelfieExpandedActivity expanded = Robolectric.buildActivity(SelfieExpandedActivity.class, shadowOf(contest).getNextStartedActivity()).setup().get();
        SignedIn.tap(expanded.findViewById(R.id.delete_selfie_menu));
        ShadowLooper.idleMainLooper();
        SignedIn.tap(ShadowDialog.getLatestDialog().findViewById(R.id.delete_selfie_tv));
        SignedIn.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        shadowOf(Looper.getMainLooper()).runOneTask(); // the dialog hands the tap on: the delete starts
        Thread.sleep(6500); // the store's answer waits on the main thread, as on a slow network, past the six seconds
        ShadowLooper.idleMainLooper();
        assertEquals("No Internet Connection. Please make sure you have an active internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(expanded.isFinishing());
    }

    /** EV-11: signs in, uploads a photo picked from the gallery to the contest and answers the contest, once my selfie shows there. */
    private static SelfieContestActivityV2 uploaded() throws Exception {
        TreksActivityTest.signIn(TreksActivityTest.USER);
        SelfieContestActivityV2 contest = EventTilesTest.open("SUNRISE SELFIE", SelfieContestActivityV2.class);
        SignedIn.tap(contest.findViewById(R.id.selfie_upload_btn));
        Intent next = shadowOf(contest).getNextStartedActivity();
        assertEquals("42", next.getStringExtra("contestId"));
        SelfieUploadActivity upload = Robolectric.buildActivity(SelfieUploadActivity.class, next).setup().get();
        SignedIn.tap(upload.findViewById(R.id.choose_selfie_btn));
        // The gallery (a host app) hands back a small photo.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sunrise.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        SignedIn.tap(upload.findViewById(R.id.upload_selfie_btn));
        await(upload::isFinishing);
        assertTrue(upload.isFinishing());
        RecyclerView mine = contest.findViewById(R.id.selfie_horizontal_recycler_view);
        await(() -> mine.getAdapter() != null && mine.getAdapter().getItemCount() > 0);
        assertEquals(1, mine.getAdapter().getItemCount());
        return contest;
    }
}
