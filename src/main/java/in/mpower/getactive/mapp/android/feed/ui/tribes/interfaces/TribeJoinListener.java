/*
 * Callbacks for joining and for selecting a tribe, implemented by both tribe fragments.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces;

import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;

public interface TribeJoinListener {
    void onTribeJoin(Tribe updatedTribe);

    void onTribeItemSelected(Tribe item);
}
