/*
 * Kinds of survey; SurveyReportFactory picks the report class by these.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

public enum SurveyType {
    HRA,
    QUIZ,
    FORM,
    FEEDBACK,
    GENERAL,
    SURVEY
}
