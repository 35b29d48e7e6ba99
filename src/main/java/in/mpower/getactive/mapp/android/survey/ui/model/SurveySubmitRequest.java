/*
 * Holds the body of a survey submit, filled only through setters: the survey id, an event id, and
 * the answers. Each question id maps to a list, so one question can carry several answers.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

import java.util.List;
import java.util.Map;

/**
 * Body of a survey submit: the answers keyed by question id.
 */
public class SurveySubmitRequest {
    private Long surveyId;
    private String eventId;
    private Map<Long, List<SurveySingleSubmitResponse>> responseData;

    public void setSurveyId(Long surveyId) {
        this.surveyId = surveyId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setResponseData(Map<Long, List<SurveySingleSubmitResponse>> responseData) {
        this.responseData = responseData;
    }
}
