/*
 * Holds a run's local user state together with its group run event details and a flag saying
 * whether the pair has been synced. It is a plain bean, built either empty and filled through
 * setters, or all at once through the three-argument constructor.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.model;

import in.mpower.getactive.mapp.android.events.runriot.model.GroupRunEventDetails;
import in.mpower.getactive.mapp.android.events.runriot.model.UserState;

public class RunData {
    /**
     * Starts false, but the setter and the constructor both accept null, so callers of getIsSynced
     * should not unbox it blindly.
     */
    private Boolean isSynced = false;
    private UserState userState;
    private GroupRunEventDetails groupRunEventDetails;

    public void setGroupRunEventDetails(GroupRunEventDetails groupRunEventDetails) {
        this.groupRunEventDetails = groupRunEventDetails;
    }

    public void setIsSynced(Boolean val) {
        this.isSynced = val;
    }

    public void setUserState(UserState userState) {
        this.userState = userState;
    }

    public RunData() {
    }

    public RunData(UserState userState, GroupRunEventDetails groupRunEventDetails, Boolean isSynced) {
        this.userState = userState;
        this.groupRunEventDetails = groupRunEventDetails;
        this.isSynced = isSynced;
    }

    public UserState getUserState() {
        return userState;
    }

    public GroupRunEventDetails getGroupRunEventDetails() {
        return groupRunEventDetails;
    }

    public Boolean getIsSynced() {
        return isSynced;
    }


}
