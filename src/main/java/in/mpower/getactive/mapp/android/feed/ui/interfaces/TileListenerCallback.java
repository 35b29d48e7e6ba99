/*
 * Callbacks for a tile's selection toggle, its sharing and its follow action.
 */
package in.mpower.getactive.mapp.android.feed.ui.interfaces;

import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;

public interface TileListenerCallback{
    void onTileSelected(TileItem tile, boolean selected);
    void onTileShare(TileItem item);

    void onUserActionTile(TileItem item, boolean isFollowing);

}
