/*
 * Groups that each EventType reports through getCategory.
 */
package in.mpower.getactive.mapp.android.common.analytics.models;

public enum EventTypeCategory {
    USER_INPUT, CONTENT, ERROR, USER_APP_ACTION, APP_LAUNCH
}
