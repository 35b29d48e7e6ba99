package in.mpower.getactive.mapp.android.events;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import in.mpower.getactive.mapp.android.events.selfieContest.SelfieUploadActivity.SelfieUploadActivity;
import in.mpower.getactive.mapp.android.events.selfieContest.selfieContestActivity.SelfieContestActivityV2;

import static in.mpower.getactive.mapp.android.events.TreksActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** EV-11: a selfie picked from the gallery is uploaded to the contest and shows among my selfies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the preview decodes the picked file, which the legacy graphics shadows can't
public class SelfieUploadTest {
    @Test
    public void pickedSelfieIsUploadedAndShown() throws Exception {
        TreksActivityTest.signIn(TreksActivityTest.USER);
        SelfieContestActivityV2 contest = EventTilesTest.open("SUNRISE SELFIE", SelfieContestActivityV2.class);
        contest.findViewById(R.id.selfie_upload_btn).performClick();
        Intent next = shadowOf(contest).getNextStartedActivity();
        assertEquals("42", next.getStringExtra("contestId"));
        SelfieUploadActivity upload = Robolectric.buildActivity(SelfieUploadActivity.class, next).setup().get();
        upload.findViewById(R.id.choose_selfie_btn).performClick();
        // The gallery (a host app) hands back a small photo.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sunrise.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        upload.findViewById(R.id.upload_selfie_btn).performClick();
        await(upload::isFinishing);
        assertTrue(upload.isFinishing());
        RecyclerView mine = contest.findViewById(R.id.selfie_horizontal_recycler_view);
        await(() -> mine.getAdapter() != null && mine.getAdapter().getItemCount() > 0);
        assertEquals(1, mine.getAdapter().getItemCount());
    }
}
