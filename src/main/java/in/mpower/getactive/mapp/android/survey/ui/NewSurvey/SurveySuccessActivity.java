/*
 * Confirmation screen for survey, form and general submissions. It decodes the "RESULT" JSON extra
 * into a SurveySubmitResult, keeps that result's report as a FormReport and uses the report's
 * message as the title. The OK button and the back icon both call onBackPressed.
 */
package in.mpower.getactive.mapp.android.survey.ui.NewSurvey;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.survey.R;
import in.mpower.getactive.mapp.android.survey.ui.model.FormReport;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySubmitResult;

public class SurveySuccessActivity extends AppCompatActivity {

    TextView       titleTv;
    FormReport report;

    @Override
    protected void onCreate(final @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.survey_success_screen_layout);

        // handleIntent must run first, because initialiseViews reads report.
        handleIntent();

        initialiseViews();

    }

    void initialiseViews(){
        titleTv = findViewById(R.id.title_tv);

        // Both buttons only go back; SurveyActivity has already finished, so it is not shown
        // again.
        findViewById(R.id.okBtn).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.back_iv).setOnClickListener(v -> {
            onBackPressed();
        });

        // The layout's own title text stays unless Assert.isValid accepts the report's message.
        if (Assert.isValid(report.getMsg())) {
            titleTv.setText(report.getMsg());
        }

    }

    void handleIntent(){
        Intent intent = getIntent();
        if (intent != null) {
            String resultJSON = intent.getStringExtra("RESULT");
            SurveySubmitResult result = JSONAdapter.toObjectSafe(resultJSON,SurveySubmitResult.class);
            // The report is cast to FormReport because this screen reads the form-style message
            // from it.
            report = (FormReport) result.getReport();
        }
    }
}
