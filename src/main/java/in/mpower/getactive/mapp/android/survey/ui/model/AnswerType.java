/*
 * Lists whether a question takes one answer or several.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

public enum AnswerType {
    SINGLE,
    MULTIPLE
}
