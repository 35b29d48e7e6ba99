/*
 * A pair of callbacks reporting when a tribe is selected and when it is deselected.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces;

import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;

public interface TribeSelectionListener {

    public void OnSelected(Tribe tribe);

    public void OnDeselected(Tribe tribe);
}
