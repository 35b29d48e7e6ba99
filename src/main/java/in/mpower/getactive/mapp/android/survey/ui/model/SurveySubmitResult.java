/*
 * Holds the outcome of submitting a survey: ids, HTML, an HRA report and a web-view flag, plus a
 * raw report map converted on demand.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

import java.util.Map;

public class SurveySubmitResult {

    private Long surveyId;
    private SurveyType surveyType;
    private Map<String, Object> report;
    private String html;
    private HRAReport hraReport;
    private Boolean isWebView = false;

    public Long getSurveyId() {
        return surveyId;
    }

    public SurveyType getSurveyType() {
        return surveyType;
    }

    public HRAReport getHraReport() {
        return hraReport;
    }

    public Boolean getIsWebView() {
        return isWebView;
    }

    public String getHtml() {
        return html;
    }

    /**
     * Rebuilds the report on each call via SurveyReportFactory; T is unchecked, so a mismatch
     * fails at the call site.
     */
    public <T extends SurveyReport> T getReport() {
        return SurveyReportFactory.get(surveyType, report);
    }
}
