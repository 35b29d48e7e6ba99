package in.mpower.getactive.mapp.android.dataModel;

import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;

/**
 * The lowest app version code a feature is enabled for.
 */
public class FeatureGate {
    private AppFeature feature;
    private int minSupportedVersion;

    public AppFeature getFeature() {
        return feature;
    }

    public int getMinSupportedVersion() {
        return minSupportedVersion;
    }
}
