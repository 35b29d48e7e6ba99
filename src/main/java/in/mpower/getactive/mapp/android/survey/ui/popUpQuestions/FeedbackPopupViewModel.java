/*
 * Turns a follow-up event carrying a JSON survey into observable UI state for one feedback
 * question, then submits the user's answer. setDetails must run first: it parses the survey, takes
 * the first question and calls processData, which posts the question text, the mandatory flag, the
 * points, up to five reaction faces, and flags that turn on star or text input. didPressSubmit
 * maps the chosen reaction, star count and text back to the answer definitions of that same
 * question and sends them with the check-in id. It reports loader, error and success states
 * through LiveData, and its subscription goes into one CompositeDisposable that is disposed when
 * the view model is cleared.
 */
package in.mpower.getactive.mapp.android.survey.ui.popUpQuestions;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.followUpEvent.FollowUpEventDetails;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyAnswerDefinition;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyAnswerInputType;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyContent;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyQuestion;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyResponse;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySingleSubmitResponse;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackPopupViewModel extends AndroidViewModel {

    private MutableLiveData<String> questionStringLiveData;
    private MutableLiveData<String> showErrorMessageLiveData;
    private MutableLiveData<String> showSuccessMessageLiveData;
    private MutableLiveData<Boolean> showLoaderLiveData;
    private MutableLiveData<Boolean> isMandatoryLiveData;
    private MutableLiveData<Boolean> isEditTextAvailable;
    private MutableLiveData<Boolean> resetUIMutableLiveData;
    private MutableLiveData<Boolean> showStarRatingLiveData;
    private MutableLiveData<FeedbackType> firstItemLiveData;
    private MutableLiveData<FeedbackType> secondItemLiveData;
    private MutableLiveData<FeedbackType> thirdItemLiveData;
    private MutableLiveData<FeedbackType> forthItemLiveData;
    private MutableLiveData<FeedbackType> fifthItemLiveData;
    private MutableLiveData<Integer> pointsLiveData;
    /**
     * Parsed survey and its first question, both set only by setDetails; the submit and lookup
     * methods read currentQuestion, so they assume setDetails has found at least one question.
     */
    private SurveyResponse survey;
    private SurveyQuestion currentQuestion;
    private FollowUpEventDetails details;
    /**
     * Answers keyed by question id; it is cleared before each submit, so one request carries only
     * the current question.
     */
    private Map<Long, List<SurveySingleSubmitResponse>> answerMap;
    private CompositeDisposable disposable;
    /**
     * Sent with the event id on submit, exactly as passed to setDetails, null included.
     */
    private String checkInId;

    public enum FeedbackType {
        NONE,
        SAD,
        OKAY,
        GOOD,
        HAPPY;

        /**
         * Display label for the face; NONE maps to an empty string.
         */
        public String getString() {
            switch (this) {
                case SAD:
                    return "Sad";
                case OKAY:
                    return "Okay";
                case GOOD:
                    return "Good";
                case HAPPY:
                    return "Happy";
                default:
                    return "";
            }
        }

        /**
         * Parses an exact constant name: "HAPPY" gives HAPPY, while "Happy", an unknown name or
         * null makes valueOf throw, and the catch yields NONE.
         */
        public static FeedbackType getType(String type) {
            try {
                return FeedbackType.valueOf(type);
            } catch (Exception ex) {
                return NONE;
            }
        }
    }

    /**
     * Every LiveData starts without a value, so observers receive nothing until setDetails or a
     * submit posts one.
     */
    public FeedbackPopupViewModel(@NonNull Application application) {
        super(application);
        this.questionStringLiveData = new MutableLiveData<>();
        this.showErrorMessageLiveData = new MutableLiveData<>();
        this.showSuccessMessageLiveData = new MutableLiveData<>();
        this.showLoaderLiveData = new MutableLiveData<>();
        this.isMandatoryLiveData = new MutableLiveData<>();
        this.isEditTextAvailable = new MutableLiveData<>();
        this.resetUIMutableLiveData = new MutableLiveData<>();
        this.showStarRatingLiveData = new MutableLiveData<>();
        this.firstItemLiveData = new MutableLiveData<>();
        this.secondItemLiveData = new MutableLiveData<>();
        this.thirdItemLiveData = new MutableLiveData<>();
        this.forthItemLiveData = new MutableLiveData<>();
        this.fifthItemLiveData = new MutableLiveData<>();
        this.pointsLiveData = new MutableLiveData<>();
        this.answerMap = new HashMap<>();
        this.disposable = new CompositeDisposable();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposing here cuts off a submit still in flight, so its callbacks stop posting to
        // LiveData after the view model is gone.
        disposable.dispose();
    }

    void setDetails(FollowUpEventDetails event, String checkInId) {
        // A null event leaves all earlier state untouched.
        if (event == null) {
            return;
        }
        details = event;
        this.checkInId = checkInId;
        String data = details.getDataString();
        Gson gson = new Gson();
        // The event's data string is read as the JSON form of a SurveyResponse.
        survey = gson.fromJson(data, SurveyResponse.class);
        List<SurveyQuestion> questions = survey.getQuestions();
        // With no questions nothing is posted, and currentQuestion keeps whatever value it had.
        if (questions.isEmpty()) {
            return;
        }
        // Only the first question is ever shown or answered.
        currentQuestion = questions.get(0);
        processData();
    }

    private void processData() {
        // postValue lets this run on any thread; the text is the first content entry of the
        // question.
        questionStringLiveData.postValue(currentQuestion.getQuestionData().get(0).getValue());
        isMandatoryLiveData.postValue(currentQuestion.isMandatory());
        pointsLiveData.postValue(survey.getPoints());
        // The five reaction slots are filled in the iteration order of the answer-definition map,
        // so that order decides which face lands in which slot; slots past the number of reactions
        // are not posted.
        List<MutableLiveData<FeedbackType>> items = Arrays.asList(firstItemLiveData, secondItemLiveData, thirdItemLiveData, forthItemLiveData, fifthItemLiveData);
        int i = 0;
        for (SurveyAnswerDefinition answerDefinition : currentQuestion.getAnswerDefinition().values()) {

            if (answerDefinition.getType() == SurveyAnswerInputType.REACTION) {
                if (items.isEmpty()) {
                    continue;
                }
                // The reaction's first content value is read as a FeedbackType constant name, e.g.
                // "SAD" gives SAD.
                items.get(i).postValue(FeedbackType.valueOf(answerDefinition.getAnswerData().get(0).getValue()));
                i++;
            } else if (answerDefinition.getType() == SurveyAnswerInputType.STAR) {
                // STAR and SHORT_TEXT only switch their inputs on; they are never posted as false
                // here.
                showStarRatingLiveData.postValue(true);
            } else if (answerDefinition.getType() == SurveyAnswerInputType.SHORT_TEXT) {
                isEditTextAvailable.postValue(true);
            }
        }
    }

    MutableLiveData<String> getQuestionStringLiveData() {
        return questionStringLiveData;
    }

    MutableLiveData<Boolean> getIsMandatoryLiveData() {
        return isMandatoryLiveData;
    }

    MutableLiveData<Boolean> getIsEditTextAvailable() {
        return isEditTextAvailable;
    }

    MutableLiveData<Integer> getPointsLiveData() {
        return pointsLiveData;
    }

    MutableLiveData<Boolean> getResetUIMutableLiveData() {
        return resetUIMutableLiveData;
    }

    MutableLiveData<FeedbackType> getFirstItemLiveData() {
        return firstItemLiveData;
    }

    MutableLiveData<FeedbackType> getSecondItemLiveData() {
        return secondItemLiveData;
    }

    MutableLiveData<FeedbackType> getThirdItemLiveData() {
        return thirdItemLiveData;
    }

    MutableLiveData<FeedbackType> getForthItemLiveData() {
        return forthItemLiveData;
    }

    MutableLiveData<FeedbackType> getFifthItemLiveData() {
        return fifthItemLiveData;
    }

    MutableLiveData<String> getShowErrorMessageLiveData() {
        return showErrorMessageLiveData;
    }

    MutableLiveData<String> getShowSuccessMessageLiveData() {
        return showSuccessMessageLiveData;
    }

    MutableLiveData<Boolean> getShowLoaderLiveData() {
        return showLoaderLiveData;
    }

    public MutableLiveData<Boolean> getShowStarRatingLiveData() {
        return showStarRatingLiveData;
    }

    /**
     * Finds the definition whose first content value equals the enum name ignoring case, e.g.
     * HAPPY matches "Happy" or "happy". It builds a response with that definition's id and the
     * stored value, and returns null when none matches.
     */
    private SurveySingleSubmitResponse getAnswerWithType(FeedbackType type) {
        for (SurveyAnswerDefinition answerDefinition : currentQuestion.getAnswerDefinition().values()) {
            SurveyContent content = answerDefinition.getAnswerData().get(0);
            if (content.getValue().equalsIgnoreCase(type.toString())) {
                SurveySingleSubmitResponse response = new SurveySingleSubmitResponse();
                response.setOptionId(answerDefinition.getId());
                response.setValue(content.getValue());
                return response;
            }
        }
        return null;
    }

    /**
     * Uses the first SHORT_TEXT definition in map order and carries the user's text as the value;
     * returns null if the question has none.
     */
    private SurveySingleSubmitResponse getShortTextAnswerResponseWith(String value) {
        for (SurveyAnswerDefinition answerDefinition : currentQuestion.getAnswerDefinition().values()) {
            if (answerDefinition.getType() == SurveyAnswerInputType.SHORT_TEXT) {
                SurveySingleSubmitResponse response = new SurveySingleSubmitResponse();
                response.setOptionId(answerDefinition.getId());
                response.setValue(value);
                return response;
            }
        }
        return null;
    }
    /**
     * Same lookup for the first STAR definition; the count is sent as its decimal string, e.g. 4
     * becomes "4".
     */
    private SurveySingleSubmitResponse getStarRatingAnswerResponseWith(int value) {
        for (SurveyAnswerDefinition answerDefinition : currentQuestion.getAnswerDefinition().values()) {
            if (answerDefinition.getType() == SurveyAnswerInputType.STAR) {
                SurveySingleSubmitResponse response = new SurveySingleSubmitResponse();
                response.setOptionId(answerDefinition.getId());
                response.setValue(String.valueOf(value));
                return response;
            }
        }
        return null;
    }

    /**
     * Builds answers for the current question only. The reaction is added when type is non-null,
     * the star rating only when starCount is positive, and the text whenever extraInfo is
     * non-null, even if empty. The loader is switched off in onNext or onError.
     */
    void didPressSubmit(FeedbackType type, String extraInfo, int starCount) {
        showLoaderLiveData.postValue(true);
        List<SurveySingleSubmitResponse> response = new ArrayList<>();
        if (type != null) {
            response.add(getAnswerWithType(type));
        }
        if (starCount > 0) {
            response.add(getStarRatingAnswerResponseWith(starCount));
        }
        if (extraInfo != null) {
            response.add(getShortTextAnswerResponseWith(extraInfo));
        }
        answerMap.clear();
        // Example: a HAPPY reaction, 3 stars and the text "fine" give one entry under the question
        // id, holding three responses in that order.
        answerMap.put(currentQuestion.getId(), response);
        // details must already be set, because its id, passed through Long.valueOf, and checkInId
        // identify the submission.
        FeedbackApiHandler.submitCheckInAnswer(Long.valueOf(details.getId()), checkInId, answerMap)
                .subscribe(new Observer<BaseAPIResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered so that onCleared can dispose the request.
                        disposable.add(d);
                    }

                    @Override
                    public void onNext(BaseAPIResponse baseAPIResponse) {
                        showLoaderLiveData.postValue(false);
                        // Any code other than 200 counts as failure even though the call itself
                        // returned; the message field is preferred, and the error message is used
                        // only when the message is null.
                        if (baseAPIResponse.getCode() != HttpURLConnection.HTTP_OK) {
                            String errorString = baseAPIResponse.getMessage();
                            if (errorString == null) {
                                errorString = baseAPIResponse.getErrorMessage();
                            }
                            showErrorMessageLiveData.postValue(errorString);
                            return;
                        }

                        // On success the follow-up event is deleted by its id before the thank-you
                        // message is posted.
                        FollowUpEventDetails.delete(details.getId());
                        showSuccessMessageLiveData.postValue("Thank you for your feedback.");
                    }

                    @Override
                    public void onError(Throwable e) {
                        showLoaderLiveData.postValue(false);
                        // Failures of the call itself land here; a throwable without a message
                        // falls back to a generic retry prompt.
                        String errorString = e.getMessage();
                        if (errorString == null) {
                            errorString = "Something went wrong. Please try again.";
                        }
                        showErrorMessageLiveData.postValue(errorString);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
