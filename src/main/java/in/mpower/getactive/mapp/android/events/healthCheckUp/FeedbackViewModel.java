/*
 * Backs a post-checkup feedback dialog: it turns a FeedBack survey definition into LiveData the
 * view observes (title, rating question, star count, reaction faces, comment hint and reason
 * options), tracks the chosen rating and reasons, and sends the answers to the server. setFeedback
 * must run before any method that reads the survey, because they dereference it without a null
 * check. A rating given through setRating rebuilds the reason list for that rating and clears
 * earlier picks. updateSelectedReasons then keeps the picked set and the comment requirement in
 * step. submitButtonPressed validates that state, builds a map from question id to answers, and
 * reports the outcome through the loader flag, the dismiss flag, a toast and an optional callback.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.EditText;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.FeedBack;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.ReasonItem;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.FeedbackSubmitInterface;
import in.mpower.getactive.mapp.android.survey.ui.model.FormReport;
import in.mpower.getactive.mapp.android.survey.ui.model.MCQAnswerType;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyAnswerDefinition;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyAnswerInputType;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyContent;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyQuestion;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySingleSubmitResponse;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySubmitRequest;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FeedbackViewModel extends AndroidViewModel {

    /**
     * Each LiveData here is created once in the constructor and handed out by a getter, so the
     * view observes the same instances for the model's lifetime. Writes use postValue, so they may
     * come from any thread and reach observers later on the main thread.
     */
    private MutableLiveData<List<ReasonItem>> reasonsMutableLiveData;
    private MutableLiveData<MCQAnswerType> ratingTypeMutableLiveData;
    private MutableLiveData<String> feedbackTitleMutableLiveData;
    private MutableLiveData<String> ratingQuestionMutableLiveData;
    private MutableLiveData<Integer> starRatingNumberMutableLiveData;
    private MutableLiveData<String> commentHintMutableLiveData;
    private MutableLiveData<String> reasonQuestionMutableLiveData;
    /**
     * Set true just before the submit call and false in both the success and the error callback.
     */
    private MutableLiveData<Boolean> showLoaderMutableLiveData;
    /**
     * Posted true only after a successful submit, which tells the view to close the dialog.
     */
    private MutableLiveData<Boolean> feedbackDismissDialogMutableLiveData;

    private FeedBack feedback;

    /**
     * -1 means no rating has been chosen yet; validation rejects any value of 0 or below, so a
     * submit before setRating stops with a toast.
     */
    private Integer rating = -1;
    /**
     * Taken from the reasons question for the current rating, and false whenever that rating has
     * no mapped or no matching question.
     */
    private Boolean areReasonsMandatory = false;
    /**
     * Becomes true only when the survey's comment config is mandatory and an OTHER-type reason is
     * picked. It is cleared when that reason is unpicked, on a new single-choice pick, or when the
     * rating changes.
     */
    private Boolean isCommentMandatory = false;
    /**
     * Id of the reasons question mapped from the current rating, or null if the rating has none;
     * submit uses it as the map key for the picked reasons.
     */
    private Long currentReasonsId;
    /**
     * Starts as MULTIPLE and is replaced only when a reasons question is found, so it keeps the
     * previous question's type when a later rating maps to none.
     */
    private MCQAnswerType reasonAnswerType = MCQAnswerType.MULTIPLE;
    /**
     * Reasons currently picked, in pick order; emptied whenever the rating changes.
     */
    private List<ReasonItem> reasonsSelected;

    public FeedbackViewModel(@NonNull Application application) {
        super(application);
        reasonsMutableLiveData = new MutableLiveData<>();
        ratingTypeMutableLiveData = new MutableLiveData<>();
        feedbackTitleMutableLiveData = new MutableLiveData<>();
        ratingQuestionMutableLiveData = new MutableLiveData<>();
        starRatingNumberMutableLiveData = new MutableLiveData<>();
        commentHintMutableLiveData = new MutableLiveData<>();
        reasonQuestionMutableLiveData = new MutableLiveData<>();
        showLoaderMutableLiveData = new MutableLiveData<>();
        feedbackDismissDialogMutableLiveData = new MutableLiveData<>();
        reasonsSelected = new ArrayList<>();
    }

    public MutableLiveData<List<ReasonItem>> getReasonsMutableLiveData() {
        return reasonsMutableLiveData;
    }

    public MutableLiveData<MCQAnswerType> getRatingTypeMutableLiveData() {
        return ratingTypeMutableLiveData;
    }

    public MutableLiveData<String> getFeedbackTitleMutableLiveData() {
        return feedbackTitleMutableLiveData;
    }

    public MutableLiveData<String> getRatingQuestionMutableLiveData() {
        return ratingQuestionMutableLiveData;
    }

    public MutableLiveData<Integer> getStarRatingNumberMutableLiveData() {
        return starRatingNumberMutableLiveData;
    }

    public MutableLiveData<String> getCommentHintMutableLiveData() {
        return commentHintMutableLiveData;
    }

    public MutableLiveData<String> getReasonQuestionMutableLiveData() {
        return reasonQuestionMutableLiveData;
    }

    public MutableLiveData<Boolean> getShowLoaderMutableLiveData() {
        return showLoaderMutableLiveData;
    }

    public MutableLiveData<Boolean> getFeedbackDismissDialogMutableLiveData() {
        return feedbackDismissDialogMutableLiveData;
    }

    public void setFeedback(FeedBack feedback) {
        this.feedback = feedback;
    }

    public FeedBack getFeedback() {
        return feedback;
    }

    public Integer getRating() {
        return rating;
    }

    public Boolean getAreReasonsMandatory() {
        return areReasonsMandatory;
    }

    public Boolean getIsCommentMandatory() {
        return isCommentMandatory;
    }

    public MCQAnswerType getReasonAnswerType() {
        return reasonAnswerType;
    }

    public List<ReasonItem> getReasonsSelected() {
        return reasonsSelected;
    }

    public Long getCurrentReasonsId() {
        return currentReasonsId;
    }

    /**
     * Called by the view when the user rates. Rebuilding the reason list here drops any reasons
     * picked under the old rating.
     */
    void setRating(Integer rating) {
        this.rating = rating;
        updateReasonsList();
    }

    /**
     * Keeps reasonsSelected matching the item's isSelected flag, which the caller must already
     * have set to its new value. Example: with a SINGLE-choice question, picking A then B leaves
     * only B, because the list is cleared before each add.
     */
    void updateSelectedReasons(ReasonItem reasonItem) {
        if (!reasonItem.getIsSelected()) {
            // Matches by id rather than by reference, since the item passed in may be a different
            // object from the stored one; the break right after remove stops the loop before it
            // steps over the changed list.
            for (ReasonItem selectedItem : reasonsSelected) {
                if (selectedItem.getId().equals(reasonItem.getId())) {
                    // Unpicking the OTHER reason lifts the comment requirement that picking it
                    // set.
                    if (selectedItem.getType().equals(SurveyAnswerInputType.OTHER)) {
                        isCommentMandatory = false;
                    }
                    reasonsSelected.remove(selectedItem);
                    break;
                }
            }
        } else {
            // For single choice the new pick replaces the old one, so any comment requirement tied
            // to the old pick is dropped too.
            if (reasonAnswerType.equals(MCQAnswerType.SINGLE)) {
                reasonsSelected.clear();
                isCommentMandatory = false;
            }
            reasonsSelected.add(reasonItem);
            // A null comment config means a pick never makes the comment mandatory.
            if (feedback.getCommentMandatoryConfig() != null && feedback.getCommentMandatoryConfig().getIsMandatory()
                    && reasonItem.getType().equals(SurveyAnswerInputType.OTHER)) {
                isCommentMandatory = true;
            }
        }
    }

    /**
     * Finds the reasons question for the current rating through the feedback's reasonMapping,
     * keyed by the rating as text, and publishes its options. Example: rating 2 looks up "2"; if
     * that maps to id 7, the entry in getReasons() with id 7 supplies the options.
     */
    private void updateReasonsList() {
        reasonsSelected.clear();
        isCommentMandatory = false;
        currentReasonsId = feedback.getReasonMapping().get(String.valueOf(rating));
        // Ratings without a mapping show an empty list and need no reasons, so validation passes
        // without any pick.
        if (currentReasonsId == null) {
            reasonsMutableLiveData.postValue(new ArrayList<>());
            areReasonsMandatory = false;
            return;
        }

        SurveyQuestion surveyQuestion = null;
        for (SurveyQuestion surveyQuest : feedback.getReasons()) {
            if (surveyQuest.getId().equals(currentReasonsId)) {
                surveyQuestion = surveyQuest;
                break;
            }
        }

        // A mapped id with no matching question is handled like an unmapped rating, after a debug
        // log.
        if (surveyQuestion == null) {
            GALogger.debug("updateReasonRecyclerView", "Reason id not found");
            reasonsMutableLiveData.postValue(new ArrayList<>());
            areReasonsMandatory = false;
            return;
        }
        reasonAnswerType = surveyQuestion.getAnswerType();

        // Defaults to an empty string so the view gets a value even when the question has no text
        // entries. The early returns above skip this post, so the previous question text stays in
        // the LiveData.
        String reasonQuestion = "";
        if (surveyQuestion.getQuestionData() != null && surveyQuestion.getQuestionData().size() > 0) {
            reasonQuestion = surveyQuestion.getQuestionData().get(0).getValue();
        }
        reasonQuestionMutableLiveData.postValue(reasonQuestion);

        List<ReasonItem> reasonItemList = new ArrayList<>();
        // Builds one ReasonItem per answer definition, in the map's iteration order, labelled with
        // the first answerData value.
        for (Map.Entry<Long, SurveyAnswerDefinition> answer : surveyQuestion.getAnswerDefinition().entrySet()) {
            reasonItemList.add(new ReasonItem(answer.getValue().getId(), answer.getValue().getAnswerData().get(0).getValue(), answer.getValue().getType()));
        }
        areReasonsMandatory = surveyQuestion.isMandatory();
        reasonsMutableLiveData.postValue(reasonItemList);
        reasonsSelected.clear();
    }

    /**
     * Publishes the title, the rating question text and the rating answer type, taking the
     * question text from the first questionData entry.
     */
    void startObservingFeedbackFields() {
        feedbackTitleMutableLiveData.postValue(feedback.getTitle());
        ratingQuestionMutableLiveData.postValue(feedback.getRatingQuestion().getQuestionData().get(0).getValue());
        ratingTypeMutableLiveData.postValue(feedback.getRatingQuestion().getAnswerType());

        // The try sits inside the loop, so an entry that throws is logged and the scan goes on
        // with the rest. If several LONG_TEXT entries exist, observers end up with the last hint
        // posted.
        for (Map.Entry<Long, SurveyAnswerDefinition> entry : feedback.getRatingQuestion().getAnswerDefinition().entrySet()) {
            try {
                if (entry.getValue().getType().equals(SurveyAnswerInputType.LONG_TEXT)) {
                    commentHintMutableLiveData.postValue(entry.getValue().getHint());
                }
            } catch (Exception e) {
                GALogger.error("startObservingCommentHint", e.getMessage());
            }
        }
    }

    /**
     * Reads the star count from a STAR answer definition's first answerData value, parsed as an
     * integer. For example, "5" posts 5, while a non-numeric value throws NumberFormatException,
     * which is logged and skipped.
     */
    void startObservingStarRatingNumber() {
        for (Map.Entry<Long, SurveyAnswerDefinition> entry : feedback.getRatingQuestion().getAnswerDefinition().entrySet()) {
            try {
                if (entry.getValue().getType().equals(SurveyAnswerInputType.STAR)) {
                    starRatingNumberMutableLiveData.postValue(Integer.valueOf(entry.getValue().getAnswerData().get(0).getValue()));
                }
            } catch (Exception e) {
                GALogger.error("startObservingStarRatingNumber", e.getMessage());
            }
        }
    }

    /**
     * One slot per reaction face, filled in answer-definition order by startObservingReaction.
     */
    private MutableLiveData<FeedbackType> firstItemLiveData = new MutableLiveData<>();
    private MutableLiveData<FeedbackType> secondItemLiveData = new MutableLiveData<>();
    private MutableLiveData<FeedbackType> thirdItemLiveData = new MutableLiveData<>();
    private MutableLiveData<FeedbackType> forthItemLiveData = new MutableLiveData<>();
    private MutableLiveData<FeedbackType> fifthItemLiveData = new MutableLiveData<>();

    public MutableLiveData<FeedbackType> getFirstItemLiveData() {
        return firstItemLiveData;
    }

    public MutableLiveData<FeedbackType> getSecondItemLiveData() {
        return secondItemLiveData;
    }

    public MutableLiveData<FeedbackType> getThirdItemLiveData() {
        return thirdItemLiveData;
    }

    public MutableLiveData<FeedbackType> getForthItemLiveData() {
        return forthItemLiveData;
    }

    public MutableLiveData<FeedbackType> getFifthItemLiveData() {
        return fifthItemLiveData;
    }

    /**
     * Walks the rating question's answer definitions and gives the n-th REACTION entry to the n-th
     * slot, naming the face by the enum constant equal to its first answerData value. For example,
     * values SAD then HAPPY fill the first and second slots.
     */
    void startObservingReaction() {
        int i = 0;
        List<MutableLiveData<FeedbackType>> liveDatas = Arrays.asList(firstItemLiveData, secondItemLiveData, thirdItemLiveData, forthItemLiveData, fifthItemLiveData);
        for (SurveyAnswerDefinition answerDefinition : feedback.getRatingQuestion().getAnswerDefinition().values()) {
            if (answerDefinition.getType() == SurveyAnswerInputType.REACTION && !liveDatas.isEmpty()) {
                liveDatas.get(i).postValue(FeedbackType.valueOf(answerDefinition.getAnswerData().get(0).getValue()));
                i++;
            }
        }
    }

    /**
     * Checks the rating, then the reasons, then the comment, and shows a toast only for the first
     * failure before returning false. Example: a rating of 4 with mandatory reasons and no pick
     * shows the reasons toast even if a required comment is also empty.
     */
    private boolean feedbackSubmitValidation(Context context, EditText feedbackEditText) {
        if (getRating() <= 0) {
            Toast.makeText(context, "Please rate your experience.", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (getAreReasonsMandatory() && getReasonsSelected().size() <= 0) {
            Toast.makeText(context, "Please select where can we improve.", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The text is trimmed first, so a comment of only spaces counts as empty.
        if (getIsCommentMandatory() && feedbackEditText.getText().toString().trim().length() <= 0) {
            Toast.makeText(context, "Please write comment.", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Builds one SurveySubmitRequest whose response map links the rating question's id to the
     * rating and optional comment. When reasons were picked, it also links the current reasons
     * question id to those picks. bookingId becomes the event id, and orderId goes into the
     * endpoint path.
     */
    void submitButtonPressed(Context context, EditText feedbackEditText, String bookingId, Long orderId) {
        if (!feedbackSubmitValidation(context, feedbackEditText)) {
            return;
        }

        Map<Long, List<SurveySingleSubmitResponse>> surveySubmitMap = new HashMap<>();

        List<SurveySingleSubmitResponse> ratingSubmitResponseList = new ArrayList<>();
        SurveySingleSubmitResponse ratingSubmitResponse = new SurveySingleSubmitResponse();
        // The rating is sent as a string, for example "4", under the id of the answer definition
        // stored at key 1.
        ratingSubmitResponse.setOptionId(getFeedback().getRatingQuestion().getAnswerDefinition().get(1l).getId());
        ratingSubmitResponse.setValue(getRating().toString());
        ratingSubmitResponseList.add(ratingSubmitResponse);

        // A comment is sent only if it has non-blank text, under the id of the definition at key
        // 2; the untrimmed text is what gets sent.
        if (feedbackEditText.getText().toString().trim().length() > 0) {
            SurveySingleSubmitResponse commentSubmitResponse = new SurveySingleSubmitResponse();
            commentSubmitResponse.setOptionId(getFeedback().getRatingQuestion().getAnswerDefinition().get(2l).getId());
            commentSubmitResponse.setValue(feedbackEditText.getText().toString());
            ratingSubmitResponseList.add(commentSubmitResponse);
        }

        surveySubmitMap.put(getFeedback().getRatingQuestion().getId(), ratingSubmitResponseList);

        // Testing currentReasonsId as well as the pick count keeps the map key from ever being
        // null.
        if (getCurrentReasonsId() != null && getReasonsSelected().size() > 0) {
            List<SurveySingleSubmitResponse> reasonSubmitResponseList = new ArrayList<>();
            for (ReasonItem reasonItem : getReasonsSelected()) {
                reasonSubmitResponseList.add(SurveySingleSubmitResponse.getInstance(reasonItem.getId(), reasonItem.getReason()));
            }
            surveySubmitMap.put(getCurrentReasonsId(), reasonSubmitResponseList);
        }

        SurveySubmitRequest surveySubmitRequest = new SurveySubmitRequest();
        surveySubmitRequest.setSurveyId(getFeedback().getId());
        surveySubmitRequest.setResponseData(surveySubmitMap);
        surveySubmitRequest.setEventId(bookingId);

        // The loader is shown before subscribing and hidden in both callbacks, so every outcome
        // clears it.
        showLoaderMutableLiveData.postValue(true);
        // The request runs on the io scheduler and results arrive on the main thread, which the
        // Toast calls in the callbacks need.
        HealthCheckUpAPIHandler.submitFeedback(orderId, surveySubmitRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<BaseAPIResponse<FormReport>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<FormReport> formReportBaseAPIResponse) {
                        showLoaderMutableLiveData.postValue(false);
                        // A reply can arrive without a transport error and still report failure;
                        // that case gets the same callback and toast as onError, with only the
                        // logged message differing.
                        if (formReportBaseAPIResponse.isSuccess()) {

                            if (formReportBaseAPIResponse.getData() != null) {
                                GALogger.debug("submitButtonPressed", formReportBaseAPIResponse.getData().getMsg());
                            }
                            Toast.makeText(context, "Thanks for the feedback.", Toast.LENGTH_SHORT).show();

                            // Both the LiveData flag and the optional callback are notified, so a
                            // view can listen either way.
                            feedbackDismissDialogMutableLiveData.postValue(true);
                            if (feedbackSubmitInterface != null) {
                                feedbackSubmitInterface.feedbackSubmited(true);
                            }
                        } else {
                            if (feedbackSubmitInterface != null) {
                                feedbackSubmitInterface.feedbackSubmited(false);
                            }
                            GALogger.debug("submitButtonPressed", formReportBaseAPIResponse.getErrorMessage());
                            Toast.makeText(context, "Some error has occured, please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showLoaderMutableLiveData.postValue(false);
                        if (feedbackSubmitInterface != null) {
                            feedbackSubmitInterface.feedbackSubmited(false);
                        }
                        GALogger.debug("submitButtonPressed", e.getMessage());
                        Toast.makeText(context, "Some error has occurred, please try again.", Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * Reaction faces for the rating question; startObservingReaction looks them up by constant
     * name, so the answerData values must match these names exactly.
     */
    public enum FeedbackType {
        NONE, SAD, OKAY, GOOD, HAPPY;

        /**
         * Returns NONE instead of throwing for null or unknown text. For example, "happy" in lower
         * case gives NONE, because valueOf is case-sensitive.
         */
        public static FeedbackType getType(String type) {
            try {
                return valueOf(type);
            } catch (Exception e) {
                return NONE;
            }
        }

        /**
         * Display label for each face; NONE maps to an empty string.
         */
        public String getString() {
            switch (this) {
                case NONE:
                    return "";
                case SAD:
                    return "Sad";
                case OKAY:
                    return "Okay";
                case GOOD:
                    return "Good";
                case HAPPY:
                    return "Happy";
            }
            return "";
        }
    }

    /**
     * Optional listener that gets true or false after each submit that reaches the server call;
     * when it is null, only the LiveData and the toasts report the result.
     */
    private FeedbackSubmitInterface feedbackSubmitInterface;

    public void setFeedbackSubmitInterface(FeedbackSubmitInterface feedbackSubmitInterface) {
        this.feedbackSubmitInterface = feedbackSubmitInterface;
    }

    public FeedbackSubmitInterface getFeedbackSubmitInterface() {
        return feedbackSubmitInterface;
    }
}
