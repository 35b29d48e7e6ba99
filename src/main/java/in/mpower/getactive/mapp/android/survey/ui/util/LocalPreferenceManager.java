/*
 * Keeps survey progress in the private preference file "SURVEY_PREF": the current question number,
 * saved answers, the survey response, a report string and a disclaimer flag, each under its own
 * fixed key. Setters write asynchronously with apply, and getters fall back to 0, an empty string
 * or false when a key is absent.
 */
package in.mpower.getactive.mapp.android.survey.ui.util;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalPreferenceManager {

    private SharedPreferences mSharedPreferences;
    private Context mContext;

    public LocalPreferenceManager(Context context) {
        this.mContext = context;
        mSharedPreferences = mContext.getSharedPreferences("SURVEY_PREF", Context.MODE_PRIVATE);
    }

    /**
     * Reopens the same file and uses commit, so the wipe is written before the method returns,
     * unlike the apply used by the setters.
     */
    public void clearData() {
        mSharedPreferences = mContext.getSharedPreferences("SURVEY_PREF", Context.MODE_PRIVATE);
        mSharedPreferences.edit().clear().commit();
    }

    public void setQuestionNo(int questionNo) {
        mSharedPreferences.edit().putInt("QNO", questionNo).apply();
    }

    public int getQuestionNo() {
        return mSharedPreferences.getInt("QNO", 0);
    }

    public void saveAnswers(String answer) {
        mSharedPreferences.edit().putString("ANS", answer).apply();
    }

    public String getAnswers() {
        return mSharedPreferences.getString("ANS", "");
    }

    public void saveSurveyResponse(String response) {
        mSharedPreferences.edit().putString("SUR", response).apply();
    }

    public String getSurveyResponse() {
        return mSharedPreferences.getString("SUR", "");
    }

    public void saveHRAReport(String report) {
        mSharedPreferences.edit().putString("HRA_REPORT", report).apply();
    }


    public void saveDisclaimerState(boolean accepted) {
        mSharedPreferences.edit().putBoolean("DISCLAIMER", accepted).apply();
    }

    public boolean getDislaimerState() {
        return mSharedPreferences.getBoolean("DISCLAIMER", false);
    }

    public String getHRAReport() {
        return mSharedPreferences.getString("HRA_REPORT", "");
    }
}
