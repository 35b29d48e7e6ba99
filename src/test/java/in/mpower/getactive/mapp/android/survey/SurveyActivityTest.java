package in.mpower.getactive.mapp.android.survey;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import in.mpower.getactive.mapp.android.SignedIn;
import in.mpower.getactive.mapp.android.events.TreksActivityTest;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.QuizSuccessActivity;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.SurveySuccessActivity;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.SurveyActivity;
import stub.backend.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** SV-01 and SV-02: a quiz answered from its Challenges tile is scored by the server and shows the quiz result. */
@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {
    private User user;

    @Before
    public void signIn() {
        user = TreksActivityTest.signIn(TreksActivityTest.USER);
    }

    @Test
    public void answeredQuizIsScoredAndShowsTheResult() {
        int before = user.totalPoints();
        Intent tile = new Intent().putExtra("ID", "301").putExtra("EVENT_ID", "31");
        SurveyActivity a = Robolectric.buildActivity(SurveyActivity.class, tile.setClass(org.robolectric.RuntimeEnvironment.getApplication(), SurveyActivity.class)).setup().get();
        TextView question = a.findViewById(R.id.question_tv);
        await(() -> question.getText().toString().contains("How many steps"));
        View option = find(a.findViewById(R.id.answer_container), "10000");
        assertNotNull(option);
        option.performClick();
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.ivNext).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent result = shadowOf(a).getNextStartedActivity();
        assertEquals(QuizSuccessActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(before + 20, user.totalPoints());
        Robolectric.buildActivity(QuizSuccessActivity.class, result).setup();
    }

    /** SV-02: a survey's result screen shows the server's message. */
    @Test
    public void answeredSurveyShowsTheServersMessage() {
        Intent tile = new Intent().putExtra("ID", "302").putExtra("EVENT_ID", "32");
        SurveyActivity a = Robolectric.buildActivity(SurveyActivity.class, tile.setClass(org.robolectric.RuntimeEnvironment.getApplication(), SurveyActivity.class)).setup().get();
        TextView question = a.findViewById(R.id.question_tv);
        await(() -> question.getText().toString().contains("How do you get to work?"));
        find(a.findViewById(R.id.answer_container), "Walk").performClick();
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.ivNext).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent result = shadowOf(a).getNextStartedActivity();
        assertEquals(SurveySuccessActivity.class.getName(), result.getComponent().getClassName());
        SurveySuccessActivity done = Robolectric.buildActivity(SurveySuccessActivity.class, result).setup().get();
        assertEquals("Thank you for your answers: 10 points earned", ((TextView) done.findViewById(R.id.title_tv)).getText().toString());
    }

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
        SignedIn.waitFor(200, done);
    }
}
