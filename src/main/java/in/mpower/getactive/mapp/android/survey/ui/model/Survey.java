/*
 * Pairs a survey's content with its submission state: the survey response, a submitted flag and
 * the submit result. The result has a getter but no setter.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

public class Survey {
    private SurveySubmitResult result;
    private boolean submitted;
    private SurveyResponse survey;

    public SurveySubmitResult getResult() {
        return result;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public SurveyResponse getSurvey() {
        return survey;
    }

    public void setSurvey(SurveyResponse survey) {
        this.survey = survey;
    }

}
