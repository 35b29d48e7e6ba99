/*
 * Supplies an event's extra data as a map from names to values.
 */
package in.mpower.getactive.mapp.android.common.analytics.models;

import java.util.Map;

public interface EventDetail {
    Map<String, Object> getDataMap();

}
