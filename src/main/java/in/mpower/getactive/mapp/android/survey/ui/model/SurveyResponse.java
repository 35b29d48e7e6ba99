package in.mpower.getactive.mapp.android.survey.ui.model;

import java.util.List;

/**
 * The survey as the server sends it: its questions, the points it gives and a disclaimer shown
 * before the first question.
 */
public class SurveyResponse {
    private String disclaimer;
    private Integer points;
    private List<SurveyQuestion> questions;

    public String getDisclaimer() {
        return disclaimer;
    }

    public Integer getPoints() {
        return points;
    }

    public List<SurveyQuestion> getQuestions() {
        return questions;
    }
}
