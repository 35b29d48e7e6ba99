/*
 * Fluent builder for analytics events. build() checks the required fields and the reserved name
 * prefixes, fills in the uuid, timestamp, name and user id when they are missing, and copies
 * everything into a new AppAnalyticEvent. The feature and component getters let AnalyticApi fill
 * only what the caller left unset.
 */
package in.mpower.getactive.mapp.android.common.analytics.api;

import in.mpower.getactive.mapp.android.common.analytics.models.AndroidComponent;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.common.analytics.models.EventType;
import in.mpower.getactive.mapp.android.common.analytics.models.PropertyMeta;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AppAnalyticEventBuilder {

    private String uuid;
    private String name;
    private AppFeature feature;
    private String userId;
    private EventType eventType;
    private Long timeStamp;
    private AndroidComponent component;
    /**
     * Starts empty so that withParam can add entries directly; the built event receives this same
     * map instance, not a copy.
     */
    private Map<PropertyMeta, Serializable> params = new HashMap<>();


    public AppFeature getFeature() {
        return feature;
    }

    public AndroidComponent getComponent() {
        return component;
    }

    public static AppAnalyticEventBuilder builder() {
        return new AppAnalyticEventBuilder();
    }

    public AppAnalyticEventBuilder withFeature(AppFeature feature) {
        this.feature = feature;
        return this;
    }

    public AppAnalyticEventBuilder withEventType(EventType eventType) {
        this.eventType = eventType;
        return this;
    }

    public AppAnalyticEventBuilder withUUID(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public AppAnalyticEventBuilder withName(String name) {
        this.name = name;
        return this;
    }

    public AppAnalyticEventBuilder withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public AppAnalyticEventBuilder withTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
        return this;
    }

    public AppAnalyticEventBuilder withComponent(AndroidComponent component) {
        this.component = component;
        return this;
    }

    public AppAnalyticEventBuilder withParams(Map<PropertyMeta, Serializable> params) {
        // Replaces the whole map, discarding entries already added through withParam.
        this.params = params;

        return this;
    }

    public <T extends Serializable> AppAnalyticEventBuilder withParam(PropertyMeta<T> param, T value) {
        // Null values are dropped, so passing null for a key keeps any earlier value; a repeated
        // non-null key overwrites the earlier one.
        if (value == null) {
            return this;
        }
        params.put(param, value);

        return this;
    }

    public AppAnalyticEvent build() {
        // Validation runs before the defaults, so the reserved-prefix check applies only to a name
        // the caller supplied, not to one taken from the event type.
        validateEvent();
        populateDefaults();
        AppAnalyticEvent appAnalyticEvent = new AppAnalyticEvent();
        appAnalyticEvent.setUuid(uuid);
        // The name is non-null here because populateDefaults falls back to the validated event
        // type name; for example, "Screen_View" becomes "screen_view".
        appAnalyticEvent.setName(name.toLowerCase());
        appAnalyticEvent.setFeature(feature);
        appAnalyticEvent.setUserId(userId);
        appAnalyticEvent.setEventType(eventType);
        appAnalyticEvent.setTimeStamp(timeStamp);
        appAnalyticEvent.setComponent(component);
        appAnalyticEvent.setParams(params);

        return appAnalyticEvent;
    }


    // validate
    private void validateEvent() {
        if (feature == null) {
            throw new IllegalArgumentException("feature can not be null");
        }
        if (eventType == null) {
            throw new IllegalArgumentException("eventType can not be null");
        }
        if (eventType.getCategory() == null) {
            throw new IllegalArgumentException("eventType category can not be null");
        }
        if (eventType.getName() == null) {
            throw new IllegalArgumentException("eventType name can not be null");
        }
        if (component != null && component.getName() == null) {
            throw new IllegalArgumentException("component  name not be null  ");
        }
        if (component != null && component.getComponentType() == null) {
            throw new IllegalArgumentException("component  type not be null  ");
        }
        if (this.name != null) {
            // The prefix check ignores case, so "Firebase_open" and "GA_click" are both rejected.
            if (this.name.toLowerCase().startsWith("firebase_")
                    || this.name.toLowerCase().startsWith("google_")
                    || this.name.toLowerCase().startsWith("ga_")
            ) {
                throw new IllegalArgumentException("event name can not starts with firebase_, google_ and ga_");
            }
        }
    }


    /**
     * Defaults are written back to the builder, so building the same builder twice reuses the
     * first uuid and timestamp.
     */
    private void populateDefaults() {

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
        }
        if (timeStamp == null) {
            timeStamp = System.currentTimeMillis();
        }
        if(name==null){
            name=eventType.getName();
        }
        if (userId == null) {
            // Without an explicit user id, the user id comes from AuthManager at build time.
            userId = AuthManager.getInstance().getCurrentLoggedInUser();
        }
    }


}
