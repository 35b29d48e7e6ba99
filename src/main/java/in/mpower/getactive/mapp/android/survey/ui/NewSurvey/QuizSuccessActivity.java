/*
 * Screen that shows a quiz result read from the JSON string in the intent extra "RESULT": the
 * score as score/max and the correct answers as correct/total. handleIntent must run before
 * initialiseViews, because initialiseViews reads report to fill the two text views.
 */
package in.mpower.getactive.mapp.android.survey.ui.NewSurvey;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.survey.R;
import in.mpower.getactive.mapp.android.survey.ui.model.QuizReport;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySubmitResult;

public class QuizSuccessActivity extends AppCompatActivity {
    TextView scoreTv,rightAnswersTv;
    QuizReport report;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quiz_result_layout);
        handleIntent();
        initialiseViews();
    }

    void initialiseViews(){
        scoreTv = findViewById(R.id.score_value_tv);
        rightAnswersTv = findViewById(R.id.answered_value_tv);
        // For example, a score of 8 with a maximum of 10 shows "8/10"; %s formats whatever the
        // report getters return.
        scoreTv.setText(String.format("%s/%s",report.getScore(),report.getMaxScore()));
        rightAnswersTv.setText(String.format("%s/%s",report.getCorrect(),report.getTotal()));
        findViewById(R.id.back_iv).setOnClickListener(view -> onBackPressed());
    }
    void handleIntent(){
        Intent intent = getIntent();
        if(intent != null){
            // The cast assumes that, for this screen, the parsed result's report is a QuizReport.
            report = (QuizReport) JSONAdapter.toObjectSafe(intent.getStringExtra("RESULT"),SurveySubmitResult.class).getReport();

        }
    }
}
