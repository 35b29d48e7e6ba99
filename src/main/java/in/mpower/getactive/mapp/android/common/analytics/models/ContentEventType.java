/*
 * Content actions as event types, each carrying the lowercase event name it reports; for example
 * VIEW gives view_item and SEARCH gives search_content. Every constant reports the CONTENT
 * category.
 */
package in.mpower.getactive.mapp.android.common.analytics.models;

public enum ContentEventType implements EventType {
    SELECT("select_content"),
    CREATE("create_content"),
    UPDATE("update_content"),
    DELETE("delete_content"),
    VIEW("view_item"),
    OPEN("open_item"),
    LOAD("load_content"),
    RELOAD("reload_content"),
    SEARCH("search_content"),
    SAVE("save_content"),
    SHARE("share_content");

    private final String name;

    ContentEventType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public EventTypeCategory getCategory() {
        return EventTypeCategory.CONTENT;
    }
}
