/*
 * Names the four values a QnAData item's type field can hold.
 */
package in.mpower.getactive.mapp.android.events.data;

public enum QNA_TYPE {
    HRA,
    SURVEY,
    FEEDBACK,
    QUIZ
}
