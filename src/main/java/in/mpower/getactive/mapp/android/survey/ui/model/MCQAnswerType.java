/*
 * Lists the input styles a multiple-choice question can use, from choices to text, numbers, dates
 * and times.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

public enum MCQAnswerType {
    SINGLE,
    MULTIPLE,
    REACTION,
    STAR,
    OPINION_SCALE,
    SHORT_TEXT,
    LONG_TEXT,
    NUMBER,
    DATE,
    DATE_TIME,
    TIME,
    DOUBLE,
    EMAIL
}
