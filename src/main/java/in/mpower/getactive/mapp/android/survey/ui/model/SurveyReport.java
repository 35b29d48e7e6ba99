/*
 * Base report that carries only the survey type, read through its getter.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

public class SurveyReport {

    SurveyType surveyType;

    public SurveyType getSurveyType() {
        return surveyType;
    }
}
