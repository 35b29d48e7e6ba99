/*
 * Lists question kinds, and each subclass passes one to SurveyQuestion's constructor.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

public enum QuestionType {
    MCQ,
    SINGLE_CHOICE,
    RATING
}
