/*
 * Event record for the server: environment and event ids, type and category as text, app feature
 * and component, free-form params, user and a nullable timestamp.
 */
package in.mpower.getactive.mapp.android.common.analytics.models;

import java.util.Map;

public class ServerAnalyticsEvent {
    private String envId;
    private String uuid;
    //Name of local event or redirection url
    private String name;
    private String eventType;
    private AppFeature feature;
    private String featureId;
    private String componentType;
    private String componentName;
    private String eventCategory;
    private Map<String, Object> params;
    private String userId;
    private Long timeStamp;
}
