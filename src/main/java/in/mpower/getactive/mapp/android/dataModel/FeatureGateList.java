package in.mpower.getactive.mapp.android.dataModel;

import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;

import java.util.ArrayList;

/**
 * The feature gates of the profile, sent as a JSON array.
 */
public class FeatureGateList extends ArrayList<FeatureGate> {

    /**
     * The first gate for the feature, or null when the feature is not gated.
     */
    public FeatureGate getFeatureGateFor(AppFeature feature) {
        for (FeatureGate gate : this) {
            if (gate != null && gate.getFeature() == feature) {
                return gate;
            }
        }
        return null;
    }
}
