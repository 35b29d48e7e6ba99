/*
 * Error sources as event types named user, app and server, all in the ERROR category.
 */
package in.mpower.getactive.mapp.android.common.analytics.models;

public enum  ErrorEventType implements EventType {
    USER("user"),APP("app"),SERVER("server");
    private final String name;
    ErrorEventType(String name){this.name=name;}

    @Override
    public String getName() {
        return name;
    }
    @Override
    public EventTypeCategory getCategory() {
        return EventTypeCategory.ERROR;
    }
}
