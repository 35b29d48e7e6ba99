/*
 * Robolectric tests that sign in the shared TreksActivityTest user, open a quiz, a survey or the
 * HRA through CheckupOrderTest.fromTile, and answer it. Answers are picked with find, which
 * matches a view by its exact text, followed by a tap on next. Each test polls with await until
 * SurveyActivity starts the next activity, then builds that result screen from the captured
 * intent. answerHra, find and await are static so other tests can reuse them; one test empties the
 * seed's survey list and restores it in finally.
 */
package in.mpower.getactive.mapp.android.survey;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.events.TreksActivityTest;
import in.mpower.getactive.mapp.android.survey.ui.HRAReportActivity;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.QuizSuccessActivity;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.SurveySuccessActivity;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.SurveyActivity;
import in.mpower.getactive.mapp.android.survey.ui.SurveyUtils;
import stub.backend.Backend;
import stub.backend.User;

import static in.mpower.getactive.mapp.android.SignedIn.tap;
import static in.mpower.getactive.mapp.android.SignedIn.type;
import static in.mpower.getactive.mapp.android.events.CheckupOrderTest.fromTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** SV-01 and SV-02: a quiz, a survey and an HRA answered from their Challenges tiles, and the result screens they lead to. */
@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {
    private User user;

    @Before
    public void signIn() {
        // The user is kept so the tests can read its point total before and after answering.
        user = TreksActivityTest.signIn(TreksActivityTest.USER);
    }

    @Test
    public void answeredQuizIsScoredAndShowsTheResult() {
        int before = user.totalPoints();
        SurveyActivity a = fromTile("HEALTHY HABITS QUIZ", SurveyActivity.class);
        TextView question = a.findViewById(R.id.question_tv);
        // Questions load asynchronously, so the test polls until the question text arrives.
        await(() -> question.getText().toString().contains("How many steps"));
        View option = find(a.findViewById(R.id.answer_container), "10000");
        assertNotNull(option);
        tap(option);
        // Lets the selection's posted work run before next is tapped.
        ShadowLooper.idleMainLooper();
        tap(a.findViewById(R.id.ivNext));
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent result = shadowOf(a).getNextStartedActivity();
        assertEquals(QuizSuccessActivity.class.getName(), result.getComponent().getClassName());
        // By the time the result screen is started, the quiz answer has credited 20 points.
        assertEquals(before + 20, user.totalPoints());
        Robolectric.buildActivity(QuizSuccessActivity.class, result).setup();
    }

    /** SV-02: a survey's result screen shows the server's message; an HRA's shows the BMI from the height and weight given, and the risk cards. */
    @Test
    public void answeredSurveyShowsTheServersMessage() {
        SurveyActivity a = fromTile("COMMUTE SURVEY", SurveyActivity.class);
        TextView question = a.findViewById(R.id.question_tv);
        await(() -> question.getText().toString().contains("How do you get to work?"));
        tap(find(a.findViewById(R.id.answer_container), "Walk"));
        ShadowLooper.idleMainLooper();
        tap(a.findViewById(R.id.ivNext));
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent result = shadowOf(a).getNextStartedActivity();
        assertEquals(SurveySuccessActivity.class.getName(), result.getComponent().getClassName());
        SurveySuccessActivity done = Robolectric.buildActivity(SurveySuccessActivity.class, result).setup().get();
        assertEquals("Thank you for your answers: 10 points earned", ((TextView) done.findViewById(R.id.title_tv)).getText().toString());

        SurveyActivity hra = fromTile("HEALTH RISK ASSESSMENT", SurveyActivity.class);
        answerHra(hra);
        result = shadowOf(hra).getNextStartedActivity();
        assertEquals(HRAReportActivity.class.getName(), result.getComponent().getClassName());
        HRAReportActivity report = Robolectric.buildActivity(HRAReportActivity.class, result).setup().get();
        // BMI = 65 kg / (1.70 m)² = 65 / 2.89 ≈ 22.491, shown with two decimals as 22.49.
        assertEquals("22.49", ((TextView) report.findViewById(R.id.BMIView)).getText().toString());
        View risks = report.findViewById(R.id.hraReportItems);
        assertNotNull(find(risks, "HEART RISK"));
        assertNotNull(find(risks, "LOW"));
        assertNotNull(find(risks, "FITNESS RISK"));
        assertNotNull(find(risks, "MEDIUM"));
    }

    /** A survey the operator withdrew while its tile still shows: the error is shown, and next or back, with no question asked, leaves the screen as it is. */
    @Test
    public void nextOrBackOnASurveyThatFailedToLoadKeepsTheScreen() {
        // The seed object is shared, so replacing its "surveys" member with an empty array affects
        // every later call until the finally block puts the original back.
        JsonObject events = Backend.seed().getAsJsonObject("events");
        JsonArray seeded = events.getAsJsonArray("surveys");
        events.add("surveys", new JsonArray());
        SurveyUtils.clearDataOnLogout(); // the phone holds nothing of the survey yet (other cases here answer it)
        try {
            SurveyActivity a = fromTile("COMMUTE SURVEY", SurveyActivity.class);
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            Dialog error = ShadowDialog.getLatestDialog();
            // The dialog's message is the error text returned for the missing survey.
            assertEquals("no such survey", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
            // Closes the error dialog first, so the taps that follow reach the activity's own
            // buttons.
            error.onBackPressed();
            tap(a.findViewById(R.id.ivNext));
            tap(a.findViewById(R.id.back_button));
            ShadowLooper.idleMainLooper();
            assertFalse(a.isFinishing());
            // No question was ever loaded, so the question text must still be empty.
            assertEquals("", ((TextView) a.findViewById(R.id.question_tv)).getText().toString());
        } finally {
            // Restoring the original array keeps the other tests, which answer this survey,
            // working.
            events.add("surveys", seeded);
        }
    }

    /** Answers the seed's HRA (170 cm, 65 kg, exercise on 2 to 4 days) and waits for the screen it goes to. */
    public static void answerHra(SurveyActivity hra) {
        TextView asked = hra.findViewById(R.id.question_tv);
        await(() -> asked.getText().toString().contains("height"));
        type(hra.findViewById(R.id.etNumAns), "170");
        tap(hra.findViewById(R.id.ivNext));
        await(() -> asked.getText().toString().contains("weight"));
        type(hra.findViewById(R.id.etNumAns), "65");
        tap(hra.findViewById(R.id.ivNext));
        await(() -> asked.getText().toString().contains("exercise"));
        tap(find(hra.findViewById(R.id.answer_container), "2 to 4"));
        ShadowLooper.idleMainLooper();
        tap(hra.findViewById(R.id.ivNext));
        // Only peeks, so the started intent stays queued for the caller to take with
        // getNextStartedActivity.
        await(() -> shadowOf(hra).peekNextStartedActivity() != null);
    }

    /**
     * Depth-first search, in child order, for a TextView whose text equals the given one, or null.
     * On the way back up, a match without a click listener is replaced by a parent that has one.
     * Example: label "Walk" inside a plain layout inside a clickable row returns the row, so taps
     * reach the handler.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f.hasOnClickListeners() || !(v.hasOnClickListeners()) ? f : v;
            }
        return null;
    }

    static void await(BooleanSupplier done) {
        // The helper used throughout this class and by answerHra; it passes each condition to
        // SignedIn.waitFor.
        SignedIn.waitFor(200, done);
    }
}
