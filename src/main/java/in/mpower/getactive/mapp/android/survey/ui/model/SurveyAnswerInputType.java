package in.mpower.getactive.mapp.android.survey.ui.model;

public enum SurveyAnswerInputType {
    DISPLAY,           // For Showing any Survey Content
    DISPLAY_IMAGE,     // Display Image
    DISPLAY_TEXT,      // For Showing Text
    SHORT_TEXT,
    LONG_TEXT,
    NUMBER,
    DROPDOWN,
    YES_NO,
    STAR,
    DATE,
    TIME,
    DATE_TIME,
    OPINION_SCALE,
    REACTION,
    /**
     * NONE and ALL are the two types checked by SurveyAnswerDefinition.isAllOrNone.
     */
    NONE,
    ALL,
    OTHER
}
