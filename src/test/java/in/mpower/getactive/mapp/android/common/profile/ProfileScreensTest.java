/*
 * Robolectric tests that drive the More sheet, the profile view and edit screens, the campus
 * location picker, the settings page and the org's Program page against a stub backend. Each test
 * starts a fresh session and signs out afterwards. A test first adds and signs in a user through
 * user(), which waits until the profile manager is ready. Screens are reached by taking the next
 * started activity intent with next() and building that activity from it. Results are checked
 * either on the screen's views or by polling fields of the stub backend's User object once the app
 * has acted.
 */
package in.mpower.getactive.mapp.android.common.profile;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.common.FreshSession;
import in.mpower.getactive.mapp.android.common.R;
import in.mpower.getactive.mapp.android.common.WebViewActivity;
import in.mpower.getactive.mapp.android.common.more.MoreBottomSheetActivity;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import stub.backend.Backend;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.SignedIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** PR-01..PR-05, PR-07: the More sheet, the profile, its edit and location screens, the settings page and the org's Program page. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    @Before
    public void setUp() throws Exception {
        FreshSession.start();
    }

    @After
    public void tearDown() throws Exception {
        // This runs after every test, even a failing one, so each test ends with its session
        // signed out.
        FreshSession.signOut();
    }

    /**
     * Polls until an activity start is recorded and returns its intent. The one-element array lets
     * the lambda store the result. The first check stops further polling once an intent is found,
     * because getNextStartedActivity takes the intent off Robolectric's queue and a second call
     * would return the next one or null.
     */
    static Intent next() throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> started[0] != null || (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
     * is absent.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Registers a user with fixed profile fields in the stub backend and signs in as that user. It
     * returns the object FreshSession.user gives back, and tests read that object's fields to see
     * what the app saved.
     */
    private static User user(String email, String name) throws InterruptedException {
        User u = new User(email);
        u.name = name;
        // programItemOpensTheOrgPage expects this org code at the end of the Program page's
        // address.
        u.orgCode = "ACME";
        u.gender = "F";
        u.weight = 61;
        u.dob = 631152000000L;
        u = FreshSession.user(Backend.addUser(u).email, name);
        // The sign-in's profile fetch settles first: the More sheet reads the profile as it opens.
        await(() -> ProfileDataManager.getInstance().isReady());
        return u;
    }

    @Test
    public void moreMenuHeaderOpensMyProfile() throws Exception {
        user("pr01@acme.example", "Priya Rao");
        // A bare activity serves only as the context that navigate starts the next screen from.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommunicationHandler.getInstance().navigate("NAV_ACCOUNT", null, from);
        Intent more = next();
        assertEquals(MoreBottomSheetActivity.class.getName(), more.getComponent().getClassName());
        // Robolectric records the start but does not launch it, so the sheet is built from the
        // captured intent.
        MoreBottomSheetActivity activity = Robolectric.buildActivity(MoreBottomSheetActivity.class, more).setup().get();
        View sheet = activity.getSupportFragmentManager().findFragmentByTag("more_screen").getView();
        // Polled because the header is filled after the sheet opens; only the first name is
        // required.
        await(() -> ((TextView) sheet.findViewById(R.id.username_tv)).getText().toString().contains("Priya"));
        SignedIn.tap(sheet.findViewById(R.id.profile_container));
        Intent profile = next();
        assertEquals(NewProfileActivity.class.getName(), profile.getComponent().getClassName());
        NewProfileActivity shown = Robolectric.buildActivity(NewProfileActivity.class, profile).setup().get();
        await(() -> text(shown, R.id.tvUserName).equals("Priya Rao"));
        assertEquals("pr01@acme.example", text(shown, R.id.tvEmail));
    }

    @Test
    public void editProfileAndLocationAreStored() throws Exception {
        User u = user("pr03@acme.example", "Old Name");
        AccountEditActivity edit = Robolectric.buildActivity(AccountEditActivity.class).setup().get();
        SignedIn.type((EditText) edit.findViewById(R.id.etFullName), "New Name");
        // One finger tap on the date of birth opens its picker; the user sets a date that makes them 51.
        SignedIn.fingerTaps(edit.findViewById(R.id.etDob));
        // Runs the work the tap posted, so the picker is showing before the latest dialog is read.
        ShadowLooper.idleMainLooper();
        Dialog shown = ShadowDialog.getLatestDialog();
        // The failure message tells apart the three ways this can fail: no dialog, a dialog that
        // is not a date picker, or a picker that has already closed.
        assertTrue("one tap on the date of birth opens no date picker but " + (shown == null ? "no dialog" : shown + (shown.isShowing() ? "" : ", closed")),
                shown instanceof DatePickerDialog && shown.isShowing());
        DatePickerDialog picker = (DatePickerDialog) shown;
        Calendar born = Calendar.getInstance();
        // Going back 51 years and 6 months keeps the completed age at 51 whichever month the test
        // runs in, which is inside the 46 to 60 band. Calendar months and updateDate months both
        // count from 0, so the month passes through unchanged.
        born.add(Calendar.YEAR, -51);
        born.add(Calendar.MONTH, -6);
        picker.updateDate(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH));
        SignedIn.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        SignedIn.tap(edit.findViewById(R.id.btnUpdate));
        // u is the backend's copy of the user, so this waits for the update request to reach the
        // backend.
        await(() -> "New Name".equals(u.name));
        NewProfileActivity profile = Robolectric.buildActivity(NewProfileActivity.class).setup().get();
        // The assertion that follows repeats the check with a message if the text never matched.
        SignedIn.waitFor(600, () -> text(profile, R.id.tvDob).equals("46 to 60"));
        assertEquals("the age range after a date of birth 51 years back", "46 to 60", text(profile, R.id.tvDob));

        // A new edit screen is built for the location part, apart from the profile edit above.
        edit = Robolectric.buildActivity(AccountEditActivity.class).setup().get();
        SignedIn.tap(edit.findViewById(R.id.edit_location));
        Intent pick = next();
        CampusLocationActivity campus = Robolectric.buildActivity(CampusLocationActivity.class, pick).setup().get();
        RecyclerView list = campus.findViewById(R.id.campus_recycler_view);
        // Waits for exactly two campuses and for row 1 to be laid out, so the tap below finds a
        // view.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && list.getLayoutManager().findViewByPosition(1) != null);
        SignedIn.tap(list.getLayoutManager().findViewByPosition(1).findViewById(R.id.campus_name_card_view));
        SignedIn.tap(campus.findViewById(R.id.other_campus_confirm_text_view));
        // The location is read from the backend user's profile extras and must mention the code of
        // the second campus, which was tapped.
        await(() -> u.profileExtras.get("location") != null && u.profileExtras.get("location").toString().contains("PUN-1"));
        await(campus::isFinishing);
    }

    @Test
    public void moreSheetCancelledAfterATurnClosesTheScreen() throws Exception {
        user("pr08@acme.example", "Pr Eight");
        ActivityController<MoreBottomSheetActivity> more = Robolectric.buildActivity(MoreBottomSheetActivity.class).setup();
        // The phone is turned: the screen is built again and the framework restores its sheet.
        more.recreate();
        ShadowLooper.idleMainLooper();
        List<Fragment> sheets = more.get().getSupportFragmentManager().getFragments();
        // Exactly one fragment is expected; two would mean the sheet was added again on top of the
        // restored one.
        assertEquals("sheets shown after the turn", 1, sheets.size());
        ((DialogFragment) sheets.get(0)).getDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue("the screen stays open after its sheet is cancelled", more.get().isFinishing());
    }

    @Test
    public void aWeightOfADecimalPointAloneIsRefused() throws Exception {
        user("pr09@acme.example", "Pr Nine");
        AccountEditActivity edit = Robolectric.buildActivity(AccountEditActivity.class).setup().get();
        EditText weight = edit.findViewById(R.id.etWeight);
        SignedIn.type(weight, ".");
        SignedIn.tap(edit.findViewById(R.id.btnUpdate));
        // A lone decimal point is refused with the range message on the weight field itself.
        assertEquals("Enter a weight between 20 and 200.", String.valueOf(weight.getError()));
    }

    @Test
    public void settingsSwitchTheUnitSystem() throws Exception {
        User u = user("pr05@acme.example", "Pr Five");
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommunicationHandler.getInstance().navigate("NAV_DEVICE", null, from);
        Intent settings = next();
        // The settings class is loaded by the name in the intent; asSubclass throws if that class
        // is not an Activity.
        Activity page = Robolectric.buildActivity(Class.forName(settings.getComponent().getClassName()).asSubclass(Activity.class), settings).setup().get();
        SignedIn.tap(page.findViewById(R.id.rb_imperial));
        // The null check is needed because the backend user has no preferences until the app sends
        // them.
        await(() -> u.appPreferences != null && "IMPERIAL".equals(u.appPreferences.get("unitSystem").getAsString()));
    }

    @Test
    public void programItemOpensTheOrgPage() throws Exception {
        user("pr07@acme.example", "Pr Seven");
        MoreBottomSheetActivity activity = Robolectric.buildActivity(MoreBottomSheetActivity.class).setup().get();
        RecyclerView grid = activity.getSupportFragmentManager().findFragmentByTag("more_screen").getView().findViewById(R.id.more_rv);
        // Waits for the grid's 8 items and for item 5 to be laid out before reading it.
        await(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 8 && grid.getLayoutManager().findViewByPosition(5) != null);
        View program = grid.getLayoutManager().findViewByPosition(5);
        assertEquals("Program", ((TextView) program.findViewById(R.id.item_title_tv)).getText().toString());
        SignedIn.tap(program);
        Intent page = next();
        // The page address ends with the org code set in user().
        assertEquals("https://www.appserver.example/org/ACME", page.getStringExtra(WebViewActivity.WEB_VIEW_URL));
        // The spinner's endless animation keeps Robolectric's frame clock busy until the page reports it has loaded.
        ActivityController<WebViewActivity> web = Robolectric.buildActivity(WebViewActivity.class, page).create().start().resume();
        WebView view = web.get().findViewById(R.id.promoWebView);
        assertEquals("https://www.appserver.example/org/ACME", shadowOf(view).getLastLoadedUrl());
        // Reporting 100 percent progress stands for the page load and lets the spinner stop before
        // the screen is made visible.
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        web.visible();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Returning true means the client handles the link itself: here it starts a dial intent
        // instead of loading the page.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:+911234567890"));
        assertEquals(Intent.ACTION_DIAL, next().getAction());
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:care@acme.example"));
        assertEquals("mailto:care@acme.example", next().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(view, "getactive://customer.support.chat"));
        // The app scheme link is checked only through the log of the support chat's tag, which
        // must record a call that starts with showConversations.
        assertTrue(ShadowLog.getLogsForTag("Freshchat").stream().anyMatch(l -> l.msg.startsWith("showConversations")));
    }
}
