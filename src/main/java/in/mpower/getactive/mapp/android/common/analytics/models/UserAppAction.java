/*
 * Account and session actions as event types; all report USER_APP_ACTION, including APP_LAUNCH,
 * which does not use the separate APP_LAUNCH category.
 */
package in.mpower.getactive.mapp.android.common.analytics.models;

public enum UserAppAction implements EventType {
    APP_LAUNCH("app_launch"),
    LOGIN("login"),
    SIGN_UP("sign_up"),
    LOGOUT("logout"),
    DELETE("delete"),
    DEACTIVATE("deactivate");
    
    private final String name;

    UserAppAction(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public EventTypeCategory getCategory() {
        return EventTypeCategory.USER_APP_ACTION;
    }
}
