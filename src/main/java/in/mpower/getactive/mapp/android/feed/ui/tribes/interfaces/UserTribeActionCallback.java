/*
 * A callback that hands back the tribe once a user action on it completes.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces;

import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;

public interface UserTribeActionCallback {
    public void onUserTribeActionComplete(Tribe updatedTribe);
}
