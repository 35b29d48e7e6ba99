/*
 * Holds one built analytics event and turns it into a Firebase event name and a parameter Bundle.
 * The constructor is package-private, and AppAnalyticEventBuilder, which validates the fields and
 * fills the defaults, creates instances.
 */
package in.mpower.getactive.mapp.android.common.analytics.api;

import android.os.Bundle;

import in.mpower.getactive.mapp.android.common.analytics.models.AndroidComponent;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.common.analytics.models.EventType;
import in.mpower.getactive.mapp.android.common.analytics.models.FirebaseAnalyticEvent;
import in.mpower.getactive.mapp.android.common.analytics.models.PropertyMeta;

import java.io.Serializable;
import java.util.Map;

public final class AppAnalyticEvent implements FirebaseAnalyticEvent {

    private static final String TAG = "GA_ANALYTICS";
    private String uuid;
    private String name;
    private AppFeature feature;
    private String userId;
    private EventType eventType;
    private Long timeStamp;
    private AndroidComponent component;
    private Map<PropertyMeta, Serializable> params;

    public void setComponent(AndroidComponent component) {
        this.component = component;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public void setFeature(AppFeature feature) {
        this.feature = feature;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParams(Map<PropertyMeta, Serializable> params) {
        this.params = params;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }


    public AppFeature getFeature() {
        return feature;
    }

    public String getUserId() {
        return userId;
    }

    public EventType getEventType() {
        return eventType;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public AndroidComponent getComponent() {
        return component;
    }

    public Map<PropertyMeta, Serializable> getParams() {
        return params;
    }

    /**
     * Package-private so events come from the builder, which guarantees the feature, the event
     * type and the name.
     */
    AppAnalyticEvent() {
    }

    @Override
    public String getFBEventName() {
        return name;
    }

    @Override
    public Bundle getParamsBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("feature", feature.name());
        bundle.putString("eventType", eventType.getName());
        bundle.putString("eventCategory", eventType.getCategory().name());

        if (component != null) {
            bundle.putString("componentName", component.getName());
            bundle.putString("componentType", component.getComponentType().name());
        }

        // Each value goes through the typed put that matches its exact boxed class, since these
        // classes are final; for example, 5L uses putLong, "abc" uses putString, and a Date falls
        // through to putSerializable.
        for (Map.Entry<PropertyMeta, Serializable> entry : params.entrySet()) {
            if (entry.getValue().getClass().isAssignableFrom(Integer.class)) {
                bundle.putInt(entry.getKey().getFBParamName(), (Integer) entry.getValue());
            } else if (entry.getValue().getClass().isAssignableFrom(Long.class)) {
                bundle.putLong(entry.getKey().getFBParamName(), (Long) entry.getValue());
            } else if (entry.getValue().getClass().isAssignableFrom(Double.class)) {
                bundle.putDouble(entry.getKey().getFBParamName(), (Double) entry.getValue());
            } else if (entry.getValue().getClass().isAssignableFrom(Float.class)) {
                bundle.putFloat(entry.getKey().getFBParamName(), (Float) entry.getValue());
            } else if (entry.getValue().getClass().isAssignableFrom(String.class)) {
                bundle.putString(entry.getKey().getFBParamName(), (String) entry.getValue());
            } else {
                bundle.putSerializable(entry.getKey().getFBParamName(), entry.getValue());
            }
        }
        return bundle;
    }
}
