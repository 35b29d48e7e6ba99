/*
 * Lists the kinds of media a survey content item can hold.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

public enum ContentType {
    TEXT,
    IMAGE,
    AUDIO,
    VIDEO

}
