/*
 * Names one analytics property; T fixes its value type at compile time only, and both getters
 * return the same name.
 */
package in.mpower.getactive.mapp.android.common.analytics.models;

import java.io.Serializable;

public final class PropertyMeta<T extends Serializable> implements FirebaseParamName {

    private final String name;

    public PropertyMeta(String name) {
        this.name = name;
    }

    public String getPropertyName() {
        return name;
    }

    @Override
    public String getFBParamName() {
        return name;
    }
}
