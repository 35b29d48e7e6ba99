/*
 * Runs a survey screen one question at a time. It first takes the survey for an event from
 * SurveyPersistence, or fetches it from the server, stores it and then reads it from
 * SurveyPersistence. It sorts the questions by sequence and posts each current question to the
 * LiveData that matches its question and answer type, for the view to observe. Answers from the
 * view are checked, stored by question id in the persisted survey, and the position moves on;
 * after the last question all stored answers are submitted and the result is posted. loadWith must
 * run before any other call, because survey, questions and currentQuestion stay null until then.
 */
package in.mpower.getactive.mapp.android.survey.ui.NewSurvey;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.survey.ui.model.AnswerInputValidation;
import in.mpower.getactive.mapp.android.survey.ui.model.ContentType;
import in.mpower.getactive.mapp.android.survey.ui.model.QuestionType;
import in.mpower.getactive.mapp.android.survey.ui.model.Survey;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyAnswerDefinition;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyContent;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyPersistence;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyQuestion;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySingleSubmitResponse;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySubmitRequest;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySubmitResult;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class SurveyViewModel extends AndroidViewModel implements SurveyInterface {

    /**
     * Posted only when question 1 is shown while no answers are stored and the survey's disclaimer
     * passes Assert.isValid.
     */
    private MutableLiveData<String>  disclaimerMutableLivaData = new MutableLiveData<>();
    private MutableLiveData<String>  questionStringLiveData = new MutableLiveData<>();
    private MutableLiveData<String>  questionNumStringLiveData = new MutableLiveData<>();
    private MutableLiveData<String>  pointsStringLiveData      = new MutableLiveData<>();
    private MutableLiveData<Boolean> isMandatoryLiveData        = new MutableLiveData<>();
    /**
     * Carries the message for the last failed answer check; a null message is never posted.
     */
    private MutableLiveData<String>  showInvalidInputLiveData        = new MutableLiveData<>();


    /**
     * One LiveData per input widget kind; processQuestion posts the current question to at most
     * one of them, and to none when no case of its switches matches.
     */
    private MutableLiveData<SurveyQuestion> textMCQLiveData = new MutableLiveData<>();
    private MutableLiveData<SurveyQuestion> imageMCQLiveData = new MutableLiveData<>();
    private MutableLiveData<SurveyQuestion> starRatingLiveData = new MutableLiveData<>();
    private MutableLiveData<SurveyQuestion> shortAnswerLiveData = new MutableLiveData<>();
    private MutableLiveData<SurveyQuestion> longAnswerLiveData  = new MutableLiveData<>();
    private MutableLiveData<SurveyQuestion> numberAnswerLiveData = new MutableLiveData<>();
    private MutableLiveData<SurveyQuestion> dateAnswerLiveData = new MutableLiveData<>();
    private MutableLiveData<String> errorMessageLiveData = new MutableLiveData<>();
    /**
     * Set true when each server call starts and false in both its success and error callbacks.
     */
    private MutableLiveData<Boolean> showLoaderLiveData = new MutableLiveData<>();
    private MutableLiveData<SurveySubmitResult> surveySubmitSuccessLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showbackButtonLiveData = new MutableLiveData<>();
    /**
     * Persisted record for eventId that holds the stored answers, the answered count and the
     * submit result, shared by loading, navigation and submission.
     */
    private SurveyPersistence survey;
    /**
     * Sorted by seq; navigation uses seq as a list index, so seqs are expected to run 1 to n with
     * no gaps.
     */
    private List<SurveyQuestion> questions;
    private SurveyQuestion currentQuestion;
    /**
     * Collects the getSurvey and submitSurvey subscriptions so onCleared can cancel them all at
     * once.
     */
    private CompositeDisposable disposable = new CompositeDisposable();
    private String eventId;
    private String surveyId;

    public SurveyViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposing cancels server calls still running, so their callbacks no longer reach this
        // ViewModel after the screen is gone.
        disposable.dispose();
    }

    MutableLiveData<String> getQuestionStringLiveData() {
        return questionStringLiveData;
    }

    MutableLiveData<String> getQuestionNumStringLiveData() {
        return questionNumStringLiveData;
    }

    MutableLiveData<String> getPointsStringLiveData() {
        return pointsStringLiveData;
    }

    MutableLiveData<SurveyQuestion> getStarRatingLiveData() {
        return starRatingLiveData;
    }

    MutableLiveData<SurveyQuestion> getShortAnswerLiveData() {
        return shortAnswerLiveData;
    }

    MutableLiveData<Boolean> getIsMandatoryLiveData() {
        return isMandatoryLiveData;
    }

    MutableLiveData<SurveyQuestion> getLongAnswerLiveData() {
        return longAnswerLiveData;
    }

    MutableLiveData<SurveyQuestion> getTextMCQLiveData() {
        return textMCQLiveData;
    }

    MutableLiveData<SurveyQuestion> getImageMCQLiveData() {
        return imageMCQLiveData;
    }

    MutableLiveData<String> getErrorMessageLiveData() {
        return errorMessageLiveData;
    }

    MutableLiveData<Boolean> getShowLoaderLiveData() {
        return showLoaderLiveData;
    }

    MutableLiveData<SurveyQuestion> getNumberAnswerLiveData() {
        return numberAnswerLiveData;
    }

    MutableLiveData<SurveySubmitResult> getSurveySubmitSuccessLiveData() {
        return surveySubmitSuccessLiveData;
    }

    MutableLiveData<SurveyQuestion> getDateAnswerLiveData() {
        return dateAnswerLiveData;
    }

    MutableLiveData<String> getShowInvalidInputLiveData() {
        return showInvalidInputLiveData;
    }

    public MutableLiveData<String> getDisclaimerMutableLivaData() {
        return disclaimerMutableLivaData;
    }

    /**
     * The ids are stored before loadData because loadData and loadFromServer read them from these
     * fields.
     */
    void loadWith(String surveyId, String eventId) {
        this.eventId = eventId;
        this.surveyId = surveyId;

        loadData();
    }

    /**
     * Picks one of three paths: fetch when nothing is persisted for eventId, show results when a
     * submit result exists, otherwise resume answering.
     */
    private void loadData() {
        survey = SurveyPersistence.get(eventId);

        if (survey == null) {
            loadFromServer();
            return;
        } else if (survey.getSubmitResult() != null) {

            moveToResultScreen();
            return;
        } else {
            questions = survey.getSurvey().getQuestions();
            // Sorts in place the list taken from the persisted survey, so later index lookups
            // follow seq order.
            Collections.sort(questions, new Comparator<SurveyQuestion>() {
                @Override
                public int compare(SurveyQuestion o1, SurveyQuestion o2) {
                    return o1.getSeq().compareTo(o2.getSeq());
                }
            });

            // Resume at the first unanswered question, or the last one if all are answered
            int questionsAnswered = survey.getQuestionsAnswered();
            // questionsAnswered holds the seq of the last answered question, which is also the
            // index of the next one; with 10 questions and 3 answered, index 3 gives seq 4, and
            // with all 10 answered the index becomes 9, the last question.
            if (questionsAnswered == questions.size()) {
                questionsAnswered = questionsAnswered - 1;
            }
            currentQuestion = questions.get(questionsAnswered);
            processData();
        }

    }

    /**
     * Shows the loader, fetches the survey and, on success, persists it and runs loadData again.
     */
    private void loadFromServer() {
        showLoaderLiveData.postValue(true);

        SurveyAPIHandler.getSurvey(surveyId, eventId)
                .subscribe(new SingleObserver<BaseAPIResponse<Survey>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<Survey> response) {
                        showLoaderLiveData.postValue(false);

                        // Only a code of exactly 200 counts as success here; any other code posts
                        // the server's error message and leaves the screen empty.
                        if (response.getCode() != 200) {
                            errorMessageLiveData.postValue(response.getErrorMessage());
                            return;
                        } else {
                            Survey surveyData = response.getData();
                            // The survey and its result are stored under eventId before loadData
                            // runs again, since loadData reads from SurveyPersistence and not from
                            // this response.
                            SurveyPersistence.add(eventId,
                                    surveyData.getSurvey(),
                                    surveyData.getResult());
                            loadData();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showLoaderLiveData.postValue(false);
                        errorMessageLiveData.postValue(e.getLocalizedMessage());
                    }
                });
    }

    /**
     * Sends every stored answer at once, keyed by question id; Long.valueOf throws
     * NumberFormatException if surveyId is not numeric.
     */
    private void submitAnswers() {
        showLoaderLiveData.postValue(true);
        
        Map<Long, List<SurveySingleSubmitResponse>> answerData = survey.getAnswerData();
        SurveySubmitRequest request = new SurveySubmitRequest();
        request.setSurveyId(Long.valueOf(surveyId));
        request.setEventId(eventId);
        request.setResponseData(answerData);

        SurveyAPIHandler.submitSurvey(request)
                .subscribe(new SingleObserver<BaseAPIResponse<SurveySubmitResult>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<SurveySubmitResult> response) {
                        showLoaderLiveData.postValue(false);

                        if (response.isSuccess()) {

                            // The response data goes to survey before moveToResultScreen, which
                            // reads the result back from survey.
                            survey.updateWith(response.getData());
                            moveToResultScreen();
                        } else {
                            errorMessageLiveData.postValue(response.getErrorMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showLoaderLiveData.postValue(false);
                        errorMessageLiveData.postValue(e.getLocalizedMessage());
                    }
                });
    }

    /**
     * Posts the header texts for currentQuestion and then routes it to its input LiveData.
     */
    private void processData() {

        int totalQuestions = questions.size();
        int currentQuestionNum = currentQuestion.getSeq();

        // The disclaimer is tied to a fresh start: returning to question 1 after answers are
        // stored does not show it again.
        if (currentQuestionNum == 1 && !Assert.isNonEmpty(survey.getAnswerData())) {
            showDisclaimer();
        }

        Long points = currentQuestion.getPoints();
        // The question text is the first questionData entry, so an empty list throws here.
        String questionString = currentQuestion.getQuestionData().get(0).getValue();

        questionStringLiveData.postValue(questionString);
        // Gives for example "3/10" for seq 3 of 10 questions.
        questionNumStringLiveData.postValue(String.format("%s/%s", currentQuestionNum, totalQuestions));

        // Null points are posted as null; points of 5 give "5 Scores".
        String pointsString = null;
        if (points != null) {
            pointsString = String.format("%s Scores", points.toString());
        }

        pointsStringLiveData.postValue(pointsString);
        isMandatoryLiveData.postValue(currentQuestion.isMandatory());
        processQuestion();
    }

    private void showDisclaimer() {
        String disclaimer = survey.getSurvey().getDisclaimer();
        if (Assert.isValid(disclaimer)) {
            disclaimerMutableLivaData.postValue(disclaimer);
        }
    }

    private void processQuestion() {

        // Question types other than these three post nothing, so the view shows no input for them.
        switch (currentQuestion.getQuestionType()) {
            case SINGLE_CHOICE:
                processSingleChoiceAnswers();
                break;
            case MCQ:
                processMCQ();
                break;
            case RATING:
                processRatingAnswers();
                break;

        }
    }

    private void processMCQ() {
        // When the question has no answer content type, it is taken from the first answer data
        // entry of the answer definition under key 1.
        ContentType type = currentQuestion.getAnswerContentType();
        if (type == null) {
            SurveyAnswerDefinition answerDefinition = currentQuestion.getAnswerDefinition().get(Long.valueOf(1L));
            type = answerDefinition.getAnswerData().get(0).getType();
        }

        switch (type) {
            case TEXT:
                textMCQLiveData.postValue(currentQuestion);
                break;
            case IMAGE:
                imageMCQLiveData.postValue(currentQuestion);
                break;
        }
    }

    private void processRatingAnswers() {
        // Only STAR ratings are routed; other rating answer types post nothing.
        switch (currentQuestion.getAnswerType()) {
            case STAR:
                starRatingLiveData.postValue(currentQuestion);
                break;
        }
    }

    private void processSingleChoiceAnswers() {
        // NUMBER and DOUBLE share one numeric input, and DATE_TIME, TIME and DATE share one date
        // input.
        switch (currentQuestion.getAnswerType()) {
            case SHORT_TEXT:
                shortAnswerLiveData.postValue(currentQuestion);
                break;
            case LONG_TEXT:
                longAnswerLiveData.postValue(currentQuestion);
                break;
            case NUMBER:
            case DOUBLE:
                numberAnswerLiveData.postValue(currentQuestion);
                break;
            case DATE_TIME:
            case TIME:
            case DATE:
                dateAnswerLiveData.postValue(currentQuestion);
                break;
        }
    }

    /**
     * Stores the answers only if they are non-empty and pass isValidAnswer, then moves on when the
     * question now has a stored answer or is optional. An empty input still moves on when an
     * earlier answer is stored, because canMoveToNextQuestion checks stored answers and not this
     * list.
     */
    void didPressNextWith(List<SurveySingleSubmitResponse> answers) {

        Map<Long, List<SurveySingleSubmitResponse>> answerData = survey.getAnswerData();
        Boolean isValidAnswer = isValidAnswer(answers);

        if (Assert.isNonEmpty(answers) && isValidAnswer) {
            answerData.put(currentQuestion.getId(), answers);
            // Records this seq as the resume point that loadData uses as the next index.
            survey.setQuestionsAnswered(currentQuestion.getSeq());
            survey.updateWith(answerData);
        }

        // A failed check keeps the user on this question, even when an older valid answer is
        // stored.
        if (!canMoveToNextQuestion() || !isValidAnswer) {
            return;
        }
        moveToNextQuestion();
    }

    void didPressBackButton() {
        // seq minus 2 is the previous question's index: seq 3 gives index 1, which is seq 2; on
        // seq 1 the index is -1 and nothing happens.
        int position = currentQuestion.getSeq() - 2;
        if (position < 0) {
            return;
        }
        currentQuestion = questions.get(position);
        processData();
    }

    private void moveToNextQuestion() {
        int currentQuestionNum = currentQuestion.getSeq();
        // On the last seq, pressing next submits instead of moving on; otherwise index seq is the
        // next question, so seq 4 gives index 4, which is seq 5.
        if (currentQuestionNum >= questions.size()) {
            submitAnswers();
            return;
        }

        currentQuestion = questions.get(currentQuestionNum);
        processData();
    }

    /**
     * MCQ answers, empty answers and questions without validation rules pass; otherwise only the
     * first response is checked, against the rules of the answer definition under key 1.
     */
    private Boolean isValidAnswer(List<SurveySingleSubmitResponse> answers) {

        Boolean isvalid = true;

        if (currentQuestion.getQuestionType() == QuestionType.MCQ) {
            return isvalid;
        }

        if (!Assert.isNonEmpty(answers)) {
            return isvalid;
        }

        SurveySingleSubmitResponse value = answers.get(0);
        String answer = value.getValue();

        SurveyAnswerDefinition answerDefinition = currentQuestion.getAnswerDefinition()
                .get(Long.valueOf(1));

        AnswerInputValidation validation = answerDefinition.getValidation();
        if (validation == null) {
            return isvalid;
        }

        switch (currentQuestion.getAnswerType()) {

            case EMAIL:{
                if (validation.isEmail()) {
                    // The whole value must match, so a value such as "a@b" with no top-level part
                    // of at least two letters fails.
                    String email_rule = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
                    if (!answer.matches(email_rule)) {
                        String message = "Invalid Email";
                        showInvalidInput(message);
                        return false;
                    }
                }

                // Checked after the email rule, so a value must pass both when both flags are set.
                if (validation.isAlphaNumeric()) {
                    String email_rule = "[A-Za-z0-9]+";
                    if (!answer.matches(email_rule)) {
                        String message = "Invalid input. Value should be alpha numaric";
                        showInvalidInput(message);
                        return false;
                    }
                }
                break;
            }

            case NUMBER:
            case DOUBLE: {

                // Double.valueOf throws NumberFormatException for non-numeric text. The message
                // follows the bounds that are set: min 1 and max 10 give "Value must be in between
                // 1 and 10", and with no bounds the message is null, so nothing is shown but the
                // answer still fails.
                if (!validation.isValidNum(Double.valueOf(answer))) {
                    String message = null;
                    if (validation.getMax() == null && validation.getMin() != null) {
                        message = String.format("Value must be greater than %s", validation.getMin());
                    } else if (validation.getMin() == null && validation.getMax() != null) {
                        message = String.format("Value must be less than %s", validation.getMax());
                    } else if (validation.getMax() != null && validation.getMin() != null) {
                        message = String.format("Value must be in between %s and %s",
                                validation.getMin(), validation.getMax());
                    }

                    showInvalidInput(message);
                    return false;
                }
                break;
            }

            // A time answer is checked as a time and then falls through to the date check
            case TIME:{
                if (!validation.isValidTime(answer)) {
                    String message = "Invalid time" ;
                    showInvalidInput(message);
                    return false;
                }
            }

            case DATE:
            case DATE_TIME:{
                if (!validation.isValidDate(answer)) {
                    String message = "Invalid date" ;
                    showInvalidInput(message);
                    return false;
                }
                break;
            }
        }

        // Answer types without a case here, such as SHORT_TEXT, pass with any text.
        return isvalid;
    }

    @Override
    public List<SurveySingleSubmitResponse> getCurrentValue() {

        Map<Long, List<SurveySingleSubmitResponse>> answerData = survey.getAnswerData();
        if (!Assert.isNonEmpty(answerData)) {
            return null;
        }

        return answerData.get(currentQuestion.getId());
    }

    private void showInvalidInput(String message) {
        // A null message, such as the one for a number with no bounds, is skipped, so the view
        // gets no empty error.
        if (message == null) {
            return;
        }

        showInvalidInputLiveData.postValue(message);
    }

    /**
     * True when this question has a non-empty stored answer or is not mandatory; the check reads
     * stored answers, so it must run after didPressNextWith has stored the new ones.
     */
    private boolean canMoveToNextQuestion() {
        List<SurveySingleSubmitResponse> currentQuestionAnswers = survey.getAnswerData().get(currentQuestion.getId());
        return (currentQuestionAnswers != null && !currentQuestionAnswers.isEmpty())
                || !currentQuestion.isMandatory();
    }

    private void moveToResultScreen() {
        // Posts whatever result survey holds; the view observes this LiveData to open the result
        // screen.
        surveySubmitSuccessLiveData.postValue(survey.getSubmitResult());
    }
}
