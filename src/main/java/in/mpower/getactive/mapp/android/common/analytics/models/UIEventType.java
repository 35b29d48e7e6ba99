/*
 * User input gestures as event types with lowercase names such as click and swipe; each reports
 * the USER_INPUT category.
 */
package in.mpower.getactive.mapp.android.common.analytics.models;

public enum UIEventType implements EventType {
    CLICK("click"),
    SCROLL("scroll"),
    SWIPE("swipe"),
    TYPING("typing"),
    PASTE("paste"),
    COPY("copy"),
    PRESS("press"),
    TOGGLE("toggle");
    
    private final String name;


    UIEventType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public EventTypeCategory getCategory() {
        return EventTypeCategory.USER_INPUT;
    }

}
