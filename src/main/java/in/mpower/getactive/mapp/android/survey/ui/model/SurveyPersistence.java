/*
 * Stores a survey's progress in Realm under its event id. The survey, the answers by question and
 * the submit result are each kept as a JSON string, along with a count of answered questions. The
 * fields marked @Ignore hold in-memory copies that Realm does not store. The getters decode the
 * strings instead, so they see only data written by updateSurveyData or updateWith. Each update
 * method writes its string and then saves the whole object.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

import android.annotation.SuppressLint;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.survey.ui.SurveyRealmModule;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SurveyPersistence extends RealmObject {

    @PrimaryKey
    private String eventId;

    /**
     * JSON copies that Realm stores, each null until its matching update has run.
     */
    private String surveyResponseString;
    private String answerDataString;
    private String resultString;

    private int questionsAnswered;

    /**
     * Not stored by Realm, and the getters below never read these fields.
     */
    @Ignore
    private SurveyResponse survey;
    @Ignore
    private Map<Long, List<SurveySingleSubmitResponse>> answerData;
    @Ignore
    SurveySubmitResult submitResult;

    public SurveyPersistence() {
        this.questionsAnswered = 0;
    }

    public int getQuestionsAnswered() {
        return questionsAnswered;
    }

    public String getSurveyResponseString() {
        return surveyResponseString;
    }

    public String getAnswerDataString() {
        return answerDataString;
    }

    public String getResultString() {
        return resultString;
    }

    /**
     * Builds an unsaved object whose survey is not serialized until updateSurveyData runs.
     */
    public static SurveyPersistence getInstance(String eventId, SurveyResponse surveyResponse) {
        SurveyPersistence persistence = new SurveyPersistence();
        persistence.eventId = eventId;
        persistence.survey = surveyResponse;
        return persistence;
    }

    private void save() {
        RealmObjectBase.save(this, SurveyRealmModule.getRealmConfig());
    }

    private void updateSurveyData() {
        this.surveyResponseString = JSONAdapter.toJSONSafe(this.survey);
    }

    public static SurveyPersistence get(String eventId) {
        return RealmObjectBase.getByPrimaryKey(
                eventId, SurveyPersistence.class, SurveyRealmModule.getRealmConfig()
        );
    }

    /**
     * Serializes the survey first, so the one save stores it, whether that save happens inside
     * updateWith or directly.
     */
    public static void add(String eventId, SurveyResponse surveyResponse, SurveySubmitResult submitResult) {
        SurveyPersistence persistence = getInstance(eventId, surveyResponse);
        persistence.updateSurveyData();
        if (submitResult != null) {
            persistence.updateWith(submitResult);
        } else {
            persistence.save();
        }
    }

    public String getEventId() {
        return eventId;
    }

    public void updateWith(Map<Long, List<SurveySingleSubmitResponse>> answerData) {
        this.answerData = answerData;
        this.answerDataString = JSONAdapter.toJSONSafe(this.answerData);
        save();
    }

    public void updateWith(SurveySubmitResult result) {
        submitResult = result;
        this.resultString = JSONAdapter.toJSONSafe(submitResult);
        save();
    }

    public void setQuestionsAnswered(int numQuestionsAnswered) {
        // The count only grows. With 3 stored, passing 2 changes nothing and skips the save, while
        // passing 5 stores 5 and saves.
        if (this.questionsAnswered >= numQuestionsAnswered) {
            return;
        }
        this.questionsAnswered = numQuestionsAnswered;
        save();
    }

    public SurveyResponse getSurvey() {
        if (this.surveyResponseString == null) {
            return null;
        }
        return JSONAdapter.toObjectSafe(this.surveyResponseString, SurveyResponse.class);
    }

    public SurveySubmitResult getSubmitResult() {
        if (this.resultString == null) {
            return null;
        }
        return JSONAdapter.toObjectSafe(this.resultString, SurveySubmitResult.class);
    }

    /**
     * Suppresses the Android lint hint to use SparseArray for a Long-keyed map.
     */
    @SuppressLint("UseSparseArrays")
    public Map<Long, List<SurveySingleSubmitResponse>> getAnswerData() {
        if (this.answerDataString == null) {
            // With no answers saved yet, returns an empty map instead of null.
            return new HashMap<>();
        }
        // The TypeToken hands the decoder the full Map<Long, List<SurveySingleSubmitResponse>>
        // type, which erasure would otherwise drop.
        return JSONAdapter.toObjectSafe(
                this.answerDataString,
                new TypeToken<Map<Long, List<SurveySingleSubmitResponse>>>() {
                }.getType()
        );
    }

}
