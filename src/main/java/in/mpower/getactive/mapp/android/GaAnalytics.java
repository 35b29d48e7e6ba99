/*
 * Declares an annotation placed on classes that tags them with an app feature, a component type
 * and a component name, each with a default when left out.
 */
package in.mpower.getactive.mapp.android;

import in.mpower.getactive.mapp.android.common.analytics.models.AndroidComponent;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface GaAnalytics {
    AppFeature feature() default AppFeature.NONE;
    AndroidComponent.ComponentType componentType() default AndroidComponent.ComponentType.NONE;
    String componentName() default "";
}
