/*
 * Turns a raw report map into a typed report: the map is written to JSON and read back as the
 * class chosen by survey type. The generic result is an unchecked cast fixed by the caller.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.Map;

public class SurveyReportFactory {
    static <T extends SurveyReport> T get(SurveyType surveyType, Map<String, Object> data) {

        String JSON = JSONAdapter.toJSONSafe(data);
        //noinspection unchecked
        switch (surveyType) {
            case QUIZ:
                return (T) JSONAdapter.toObjectSafe(JSON, QuizReport.class);
            case SURVEY:
            case FORM:
                return (T) JSONAdapter.toObjectSafe(JSON, FormReport.class);
            case FEEDBACK:
            case GENERAL:
                return (T) JSONAdapter.toObjectSafe(JSON, SurveyReport.class);
            case HRA:
                return (T) JSONAdapter.toObjectSafe(JSON, HRAReport.class);
        }

        // Reached only for a constant with no case above; all six current SurveyType values have
        // one.
        return null;
    }
}
