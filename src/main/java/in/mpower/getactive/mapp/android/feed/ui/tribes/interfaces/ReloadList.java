/*
 * Implemented by both tribe fragments so a new tribe list can replace what they show.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces;

import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;

import java.util.List;

public interface ReloadList {
    public void reloadTribeList(List<Tribe> tribeList);
}
