/*
 * Combines the device, user profile, organization info and feature gates into one record. Updates
 * arrive through merge, which copies over each part of the new object that is non-null.
 * setProfileData is package-private, so only this package can replace the user profile directly.
 */
package in.mpower.getactive.mapp.android.common.profile;

import in.mpower.getactive.mapp.android.common.data.JAbstractData;
import in.mpower.getactive.mapp.android.dataModel.FeatureGateList;

/**
 * Data structure holding the user's device, profile, organization info and feature gates
 */
public class JProfile extends JAbstractData<JProfile> {
    private JDeviceInfo device = null;
    private JUserProfile profile = null;
    private JOrgInfo orgInfo = null;
    private FeatureGateList featureGates;

    public JDeviceInfo getDevice() {
        return device;
    }

    public JUserProfile getProfile() {
        return profile;
    }

    public JOrgInfo getOrgInfo() {
        return orgInfo;
    }

    public FeatureGateList getFeatureGates() {
        return featureGates;
    }

    /**
     * Each part is replaced as a whole reference, not merged field by field. It returns false only
     * for a null argument, and true otherwise, even if nothing changed.
     */
    @Override
    public boolean merge(JProfile newObj) {
        if (newObj == null) return false;

        // only replace non-null, i.e. if original obj specifies a null, do NOT replace
        if (newObj.getDevice() != null) {
            device = newObj.getDevice();
        }
        if (newObj.getProfile() != null) {
            profile = newObj.getProfile();
        }
        if (newObj.getOrgInfo() != null) {
            orgInfo = newObj.getOrgInfo();
        }

        if(newObj.getFeatureGates() != null) {
            this.featureGates = newObj.getFeatureGates();
        }

        return true;
    }


    void setProfileData(JUserProfile newProfileData) {
        profile = newProfileData;
    }


}
