package in.mpower.getactive.mapp.android.common.analytics.models;

/**
 * An analytics event name paired with the category it reports.
 */
public interface EventType {
    String getName();
    //All event types will have their respective category
    EventTypeCategory getCategory();
}
