/*
 * Runs a survey one question at a time, with a SurveyViewModel holding all survey state and this
 * activity only rendering it and forwarding taps. The launching intent supplies the survey id,
 * event id and whether to show a result page; the view model is then loaded with those ids.
 * LiveData observers update the question text, number, points and mandatory marker, and for each
 * question type they put a matching answer view into the answer container. The next and back
 * buttons hand the current answer view's answers, or a back request, to the view model. When a
 * submit result arrives, the activity opens either a result screen chosen by survey type or a
 * health checkup screen, then finishes.
 */
package in.mpower.getactive.mapp.android.survey.ui.NewSurvey;

import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.survey.R;
import in.mpower.getactive.mapp.android.survey.ui.HRAReportActivity;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.CustomLayouts.BaseAnswerView;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.CustomLayouts.DateAnswerView;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.CustomLayouts.LongTextView;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.CustomLayouts.MCQImageAnswerView;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.CustomLayouts.MCQTextAnswerView;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.CustomLayouts.NumberAnswerView;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.CustomLayouts.ShortTextView;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.CustomLayouts.StarRatingView;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySingleSubmitResponse;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySubmitResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveyActivity extends AppCompatActivity{

    // views
    TextView      scoreTv;
    TextView      questNumTv;
    TextView      questionTv;
    ImageButton   nextButton;
    Button        backButton;
    TextView      mandatoryTv;
    /**
     * One ProgressDialog is reused for every loader show and hide that the view model requests.
     */
    ProgressDialog dialog;
    ConstraintLayout disclaimerContainer;
    Button  disclaimerButton;
    TextView disclaimerTv;

    /**
     * Holds one answer view at a time, because each question observer clears it before adding the
     * new view.
     */
    LinearLayout  answerContainer;

    // custom views for answers.
    BaseAnswerView answerView;

    // view model.
    SurveyViewModel viewModel;


    // data that is usable.
    String        surveyId;
    String        eventId;
    /**
     * Defaults to true and is overwritten from the "RESULT_TO_BE_SHOWN" extra; false sends a
     * finished survey to the health checkup screen instead of a result page.
     */
    Boolean isResultToBeShown = true;

    @Override
    protected void onCreate(final @Nullable Bundle savedInstanceState) {
        // Order matters: handleIntent must set surveyId and eventId before initialiseViewModel
        // passes them to loadWith, and initialiseView must set the view fields that the observers
        // write into.
        super.onCreate(savedInstanceState);

        // set content view.
        setContentView(R.layout.quiz_survey_layout);

        // handle incoming intent.
        handleIntent();

        // initialise views.
        initialiseView();

        // initialise the view model.
        initialiseViewModel();

    }

    /**
     * Only looks up views and wires click handlers; no survey data is shown until the view model's
     * LiveData delivers it.
     */
    void initialiseView(){

        // initialise dialog.
        dialog = new ProgressDialog(this);

        // get the score view.
        scoreTv = findViewById(R.id.score_tv);

        //get the question number view.
        questNumTv = findViewById(R.id.questionNumTv);

        // get the question view.
        questionTv = findViewById(R.id.question_tv);

        // get the next button and handle click.
        nextButton = findViewById(R.id.ivNext);
        backButton = findViewById(R.id.back_button);
        // get the mandatory symbol.
        mandatoryTv = findViewById(R.id.tvMandatory);

        // get the answer container view.
        answerContainer = findViewById(R.id.answer_container);

        // disclaimers
        disclaimerContainer = findViewById(R.id.disclaimer_container);
        disclaimerButton = findViewById(R.id.disclaimer_btn);
        disclaimerTv = findViewById(R.id.disclaimer_tv);
        // Dismissing the disclaimer only hides its container locally; the view model is not told.
        disclaimerButton.setOnClickListener(v -> {
            disclaimerContainer.setVisibility(View.GONE);
        });

        // The top back icon leaves the screen through onBackPressed, unlike backButton, which asks
        // the view model for the previous question.
        findViewById(R.id.back_iv).setOnClickListener(v -> {
            onBackPressed();
        });

        nextButton.setOnClickListener(v -> {
            this.didPressNextButton();
        });

        backButton.setOnClickListener(v -> {
            this.didPressBackButton();
        });

        questionTv.setMovementMethod(new ScrollingMovementMethod()); // make the text view scrollable.



    }

    void initialiseViewModel(){

        // ViewModelProviders scopes the instance to this activity so it survives configuration
        // changes, but loadWith is still called on every onCreate.
        viewModel = ViewModelProviders.of(this).get(SurveyViewModel.class);

        viewModel.loadWith(surveyId,eventId);

        // A null disclaimer leaves the container as it was, so it is only ever made visible here
        // and hidden by its button.
        viewModel.getDisclaimerMutableLivaData().observe(this,(disclaimer) -> {
            if (disclaimer != null) {
                disclaimerTv.setText(disclaimer);
                disclaimerContainer.setVisibility(View.VISIBLE);
            }
        });

        // Every text observer below ignores null, so the previous text stays on screen when a null
        // value is posted.
        viewModel.getQuestionStringLiveData().observe(this,(question) -> {
            if (question != null) {
                questionTv.setText(question);
            }
        });

        viewModel.getQuestionNumStringLiveData().observe(this,(questionNum) -> {
            if (questionNum != null) {
                questNumTv.setText(questionNum);
            }
        });

        viewModel.getPointsStringLiveData().observe(this, (points) -> {
            if (points != null) {
                scoreTv.setText(points);
            }
        });

        viewModel.getIsMandatoryLiveData().observe(this, (isMandatory) -> {
            if (isMandatory != null) {
                if (isMandatory) {
                    mandatoryTv.setVisibility(View.VISIBLE);
                }else {
                    mandatoryTv.setVisibility(View.GONE);
                }
            }
        });

        // The message goes to whichever answer view is current, so it relies on a question
        // observer having set answerView first.
        viewModel.getShowInvalidInputLiveData().observe(this,(message) -> {
            if (message != null) {
                answerView.showInvalidInputMessage(message);
            }
        });

        // Each question-type observer follows the same pattern: build a new answer view of that
        // type bound to the question and view model, then replace the container's contents. For
        // example, if a text MCQ is shown and a short-text question arrives, the MCQTextAnswerView
        // is removed and a ShortTextView takes its place.
        viewModel.getShortAnswerLiveData().observe(this,(question) -> {
            if (question != null) {
                answerView = null;
                answerView = new ShortTextView(SurveyActivity.this,question,viewModel);
                answerContainer.removeAllViews();
                answerContainer.addView(answerView);
            }
        });

        viewModel.getLongAnswerLiveData().observe(this,(question) -> {
            if (question != null) {
                answerView = null;
                answerView = new LongTextView(SurveyActivity.this,question,viewModel);
                answerContainer.removeAllViews();
                answerContainer.addView(answerView);
            }
        });

        viewModel.getNumberAnswerLiveData().observe(this,(question) -> {
            if (question != null) {
                answerView = null;
                answerView = new NumberAnswerView(SurveyActivity.this,question,viewModel);
                answerContainer.removeAllViews();
                answerContainer.addView(answerView);
            }
        });

        viewModel.getStarRatingLiveData().observe(this,(question) -> {
            if (question != null) {
                answerView = null;
                answerView = new StarRatingView(SurveyActivity.this,question,viewModel);
                answerContainer.removeAllViews();
                answerContainer.addView(answerView);
            }
        });

        viewModel.getTextMCQLiveData().observe(this,(question) -> {
            if (question != null) {
                answerView = null;
                answerView = new MCQTextAnswerView(SurveyActivity.this,question,viewModel);
                answerContainer.removeAllViews();
                answerContainer.addView(answerView);
            }
        });

        viewModel.getImageMCQLiveData().observe(this,(question -> {
            if (question != null) {
                answerView = null;
                answerView = new MCQImageAnswerView(SurveyActivity.this,question,viewModel);
                answerContainer.removeAllViews();
                answerContainer.addView(answerView);
            }
        }));

        viewModel.getDateAnswerLiveData().observe(this,(question) -> {
            if (question != null) {
                answerView = null;
                answerView = new DateAnswerView(SurveyActivity.this,question,viewModel);
                answerContainer.removeAllViews();
                answerContainer.addView(answerView);
            }
        });

        // When isResultToBeShown is false, the result object is not used at all and only eventId
        // is carried forward.
        viewModel.getSurveySubmitSuccessLiveData().observe(this,(result) -> {
            if (result != null) {
                if (!isResultToBeShown) {
                    moveToHealthCheckupScreen();
                }else {
                    moveToResultPage(result);
                }
            }
        });

        // The error is shown as a bare alert with just the message and no buttons.
        viewModel.getErrorMessageLiveData().observe(this,(message) -> {
            if (message != null) {
                showAlerDialog(message);
            }
        });

        viewModel.getShowLoaderLiveData().observe(this,(shouldShow) -> {
           if (shouldShow != null) {
               if (shouldShow) {
                   showLoader();
               }else {
                   hideLoader();
               }
           }
        });

    }


    /**
     * The view model's reaction to these answers arrives only through the LiveData observers
     * above, such as an invalid-input message, the next question, a loader or a submit result.
     */
    void didPressNextButton(){

        // no answer view exists until a question has been shown.
        if (answerView == null) {
            return;
        }

        // get the answers from the answer view.
        List<SurveySingleSubmitResponse> currentValue = answerView.getAnswers();

        viewModel.didPressNextWith(currentValue);

    }

    /**
     * Going back is delegated entirely; this activity keeps no question index itself.
     */
    void didPressBackButton(){
        // no question has been shown, so there is none to go back from.
        if (answerView == null) {
            return;
        }
        viewModel.didPressBackButton();
    }

    /**
     * Chooses the result screen by survey type: SURVEY, FORM and GENERAL go to
     * SurveySuccessActivity, QUIZ to QuizSuccessActivity and HRA to HRAReportActivity. The result
     * travels as JSON under the "RESULT" extra, which SurveySuccessActivity parses back.
     */
    void moveToResultPage(SurveySubmitResult result) {

        Intent intent = null;
        switch (result.getSurveyType())
        {
            case SURVEY:
            case FORM:
            case GENERAL:
                intent = new Intent(this,SurveySuccessActivity.class);
                break;
            case QUIZ:
                intent = new Intent(this,QuizSuccessActivity.class);
                break;
            case HRA:
                intent = new Intent(this,HRAReportActivity.class);
                break;
        }
        String json = JSONAdapter.toJSONSafe(result);
        if (intent != null) {
            intent.putExtra("RESULT",json);
        }
        startActivity(intent);
        // Finishing removes the survey from the back stack, so going back from the result screen
        // does not reopen it.
        finish();


    }

    // move to health checkup screen.
    void moveToHealthCheckupScreen( ) {

        Map<String,Object> data = new HashMap<>();

        // The activity itself is passed under "DATA" to the CommunicationHandler lookup keyed
        // "HEALTH_CHECKUP_INTENT", and the returned object is cast to an Intent.
        data.put("DATA",this);

        Intent healthCheckupIntent =(Intent) CommunicationHandler.getInstance().fetchData("HEALTH_CHECKUP_INTENT",data);

        // The event id is forwarded under the "HEALTH_CHECKUP" extra.
        healthCheckupIntent.putExtra("HEALTH_CHECKUP",eventId);

        startActivity(healthCheckupIntent);

        finish();

    }

    // APP Specific -> method for fetching intent.
    void handleIntent()
    {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing "ID" or "EVENT_ID" extra leaves the field null, and that null is what
            // loadWith receives.
            surveyId = intent.getStringExtra("ID");
            eventId = intent.getStringExtra("EVENT_ID");
            isResultToBeShown = intent.getBooleanExtra("RESULT_TO_BE_SHOWN",true);
        }
    }

    void showLoader(){
        // The message is set again on every show, so the same dialog can be reused.
        dialog.setMessage("Loading, Please wait...");
        dialog.show();
    }

    void hideLoader(){
        // The isShowing check makes a hide request harmless when no loader is up.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    void showAlerDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.show();
    }


}
