package in.mpower.getactive.mapp.android.common.analytics.models;

/**
 * The screen, view model or service an analytic event was raised from.
 */
public class AndroidComponent {

    public enum ComponentType {ACTIVITY, FRAGMENT, VIEW_MODEL, SERVICE, NONE}

    private final String name;
    private final ComponentType componentType;

    public AndroidComponent(String name, ComponentType componentType) {
        this.name = name;
        this.componentType = componentType;
    }

    public String getName() {
        return name;
    }

    public ComponentType getComponentType() {
        return componentType;
    }
}
