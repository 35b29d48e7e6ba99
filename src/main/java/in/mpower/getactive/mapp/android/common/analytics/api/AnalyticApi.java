/*
 * Static entry point for publishing analytics events. init creates one shared handler, and it must
 * run before any publishEvent call, or publishing throws. publishEvent fills in the component and
 * the feature from the calling class's GaAnalytics annotation, builds the event, and passes it to
 * the handler. Failures while building or handling are logged and not rethrown.
 */
package in.mpower.getactive.mapp.android.common.analytics.api;

import android.app.Activity;
import android.app.Fragment;
import android.app.Service;
import android.arch.lifecycle.ViewModel;
import android.content.Context;

import in.mpower.getactive.mapp.android.GaAnalytics;
import in.mpower.getactive.mapp.android.common.analytics.models.AndroidComponent;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.common.analytics.models.EventType;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

public class AnalyticApi {

    /**
     * Null until init runs, then shared by all publish calls.
     */
    private static AppAnalyticEventHandler appAnalyticEventHandler;

    /**
     * Synchronized so that concurrent first calls create only one handler; later calls return
     * early even with a different context.
     */
    public synchronized static void init(Context context) {
        if (appAnalyticEventHandler != null) {
            return;
        }
        appAnalyticEventHandler = new AppAnalyticEventHandlerImpl(context);
    }

    public static void publishEvent(AppAnalyticEventBuilder eventBuilder, Class<?> T) {
        if (appAnalyticEventHandler == null) {
            // Thrown outside the try, so a missing init reaches the caller instead of being
            // logged.
            throw new IllegalArgumentException("Analytic api not initialized !");
        }
        try {
            populateComponentAndFeature(eventBuilder, T);
            AppAnalyticEvent eventModel = eventBuilder.build();
            appAnalyticEventHandler.handelAnalyticEvent(eventModel);
        } catch (Exception ex) {
            GALogger.error("GA_ANALYTICS", "Error while constructing analytic event", ex);
            GALogger.logToFabric("GA_ANALYTICS_ERROR",
                    "ex", ex.getMessage(),
                    "cause", ex.getCause() != null ? ex.getCause().getMessage() : ex.getMessage()
            );
        }
    }

    public static void publishEvent(EventType eventType, Class<?> T) {
        publishEvent(AppAnalyticEventBuilder.builder().withEventType(eventType), T);
    }


    // populate component and appFeature
    private static void populateComponentAndFeature(AppAnalyticEventBuilder eventBuilder, Class<?> T) {

        GaAnalytics anotation = T.getAnnotation(GaAnalytics.class);
        // A class without the annotation leaves the builder's component and feature as the caller
        // set them.
        if (anotation == null) {
            return;
        }

        // Values the caller set on the builder take precedence over the annotation.
        if (eventBuilder.getComponent() == null) {
            AndroidComponent component = getComponent(anotation, T);
            eventBuilder.withComponent(component);
        }
        // AppFeature.NONE adds no feature, so unless the caller set one, build() rejects the event
        // and the error is logged above.
        if (eventBuilder.getFeature() == null && anotation.feature() != AppFeature.NONE) {
            eventBuilder.withFeature(anotation.feature());
        }
    }

    private static AndroidComponent getComponent(GaAnalytics anotation, Class<?> T) {
        AndroidComponent.ComponentType componentType = getComponentType(T, anotation);

        // No explicit or inferred type means the event carries no component.
        if (componentType == AndroidComponent.ComponentType.NONE) {
            return null;
        }

        String componentName = anotation.componentName().trim();
        // A blank annotation name falls back to the class's simple name, so an unnamed activity
        // class HomeActivity becomes component "HomeActivity" of type ACTIVITY.
        if (componentName.isEmpty()) {
            componentName = T.getSimpleName();
        }

        return new AndroidComponent(componentName, componentType);
    }


    private static AndroidComponent.ComponentType getComponentType(Class<?> T, GaAnalytics anotation) {
        AndroidComponent.ComponentType componentType = anotation.componentType();

        // An explicit annotation type wins; otherwise the type is inferred in the order Activity,
        // ViewModel, Fragment, Service, and a class matching none stays NONE.
        if (componentType == AndroidComponent.ComponentType.NONE) {
            if (Activity.class.isAssignableFrom(T)) {
                componentType = AndroidComponent.ComponentType.ACTIVITY;
            } else if (ViewModel.class.isAssignableFrom(T)) {
                componentType = AndroidComponent.ComponentType.VIEW_MODEL;
            } else if (Fragment.class.isAssignableFrom(T)) {
                componentType = AndroidComponent.ComponentType.FRAGMENT;
            } else if (Service.class.isAssignableFrom(T)) {
                componentType = AndroidComponent.ComponentType.SERVICE;
            }
        }
        return componentType;
    }

}
