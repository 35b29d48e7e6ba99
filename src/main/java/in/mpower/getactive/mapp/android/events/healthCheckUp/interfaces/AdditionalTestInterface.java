/*
 * Callback reporting that an additional test profile was selected or removed, with the enum
 * argument saying which.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces;

import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.TestProfileDetail;
import in.mpower.getactive.mapp.android.events.healthCheckUp.enums.TestSelectedOrRemoved;

public interface AdditionalTestInterface {
    public void didAdditionalTestAddedOrRemoved(TestProfileDetail testProfileDetail, TestSelectedOrRemoved selectedOrRemoved);
}
