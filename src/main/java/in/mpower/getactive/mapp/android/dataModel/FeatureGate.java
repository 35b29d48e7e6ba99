package in.mpower.getactive.mapp.android.dataModel;

import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;

import lombok.Getter;

/**
 * The lowest app version code a feature is enabled for.
 */
@Getter
public class FeatureGate {
    private AppFeature feature;
    private int minSupportedVersion;
}
