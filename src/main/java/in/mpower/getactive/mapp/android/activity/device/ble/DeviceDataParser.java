/*
 * Turns a raw device object into SyncData, using the current activity data and user profile.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import in.mpower.getactive.mapp.android.activity.device.JActivityData;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;

public interface DeviceDataParser {
    SyncData parse(Object rawObject, JActivityData currActivity, 
                   UserProfile userProfile);
}
