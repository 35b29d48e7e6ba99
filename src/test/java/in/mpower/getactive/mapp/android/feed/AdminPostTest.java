package in.mpower.getactive.mapp.android.feed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import in.mpower.getactive.mapp.android.Peer;
import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.auth.AuthState;
import in.mpower.getactive.mapp.android.feed.ui.CreateTileActivity;
import in.mpower.getactive.mapp.android.feed.ui.FeedActivity;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeDetailsActivity;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribesActivity;
import in.mpower.getactive.mapp.android.feed.ui.tribes.adapter.TribeFindAdapter;
import stub.backend.Backend;

import static in.mpower.getactive.mapp.android.feed.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * FD-05: an admin posts to a tribe's feed through the server. Only AuthManager.doLogin with the ".xax." prefix makes an
 * admin state, and only the legacy login screen calls it (nothing starts that screen): the tests make the state as it does.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminPostTest {
    static final String ADMIN = "demo@acme.example";

    @Before
    public void setUp() {
        Backend.start();
    }

    /** Signs the seed's feed admin in, then logs in again as an admin, as the legacy login screen does. */
    static void signInAsAdmin() {
        signIn(ADMIN);
        AuthState admin = AuthManager.getInstance().doLogin(".xax." + ADMIN, "demo123");
        AuthManager.getInstance().setAuthState(admin, RuntimeEnvironment.getApplication());
    }

    /** Opens the composer from the feed, where an admin names the target tribe by its code, and posts the text. */
    static CreateTileActivity post(String code, String text) {
        SignedIn.tap(nav("NAV_FEED", FeedActivity.class).findViewById(R.id.rlnewPost));
        CreateTileActivity create = open(CreateTileActivity.class);
        assertEquals(View.INVISIBLE, create.findViewById(R.id.tvOptionName).getVisibility());
        ((Spinner) create.findViewById(R.id.admintargetType)).setSelection(1); // TRIBE
        SignedIn.type((EditText) create.findViewById(R.id.admintarget), code);
        SignedIn.type((EditText) create.findViewById(R.id.tvTileComment), text);
        SignedIn.tap(create.findViewById(R.id.btnSubmit));
        return create;
    }

    /** FD-05: with the Runners page open (More → Tribe), the admin posts to the tribe by its code and the post appears there. */
    @Test
    public void adminPostAppearsInTribeFeed() {
        signInAsAdmin();
        View tribes = nav("NAV_TRIBE", TribesActivity.class).getWindow().getDecorView();
        await(() -> list(tribes, TribeFindAdapter.class) != null && TribeTest.rowOf(list(tribes, TribeFindAdapter.class), "Runners") != null);
        SignedIn.tap(TribeTest.rowOf(list(tribes, TribeFindAdapter.class), "Runners").itemView.findViewById(R.id.rowItem));
        TribeDetailsActivity details = open(TribeDetailsActivity.class);
        post(" runners ", "Club run moves to seven");
        await(() -> row(details.findViewById(R.id.rvTribePost), 0, "Club run moves to seven"));
    }

    /**
     * A code the server doesn't know is refused, and the composer stays open to try again; a label's code is then taken,
     * and the post reaches the home feed of a user holding that label.
     */
    @Test
    public void unknownCodeIsRefused() {
        new Peer("campus@acme.example", "campus").call("POST", "/api/m1/user/data/label/user/location/BLR-1", null);
        signInAsAdmin();
        CreateTileActivity create = post("walkers", "Campus run at noon");
        await(() -> "That is an invalid code.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(create.findViewById(R.id.btnSubmit).isEnabled() && !create.isFinishing());
        ((Spinner) create.findViewById(R.id.admintargetType)).setSelection(0); // LABEL
        SignedIn.type((EditText) create.findViewById(R.id.admintarget), "blr-1");
        SignedIn.tap(create.findViewById(R.id.btnSubmit));
        await(() -> create.isFinishing() && String.valueOf(fb("feed/label-blr-1/tiles")).contains("Campus run at noon") && fb("feed/label-blr-1/relscore") != null);
        signIn("campus@acme.example");
        RecyclerView home = nav("NAV_FEED", FeedActivity.class).findViewById(R.id.rvFeed);
        await(() -> row(home, 0, "Campus run at noon"));
    }
}
