/*
 * Receives the outcome of a feed action: its status, a message and the affected tile.
 */
package in.mpower.getactive.mapp.android.feed.ui.offline;

import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;

public interface FeedActionCallBack {
    void onDone(FeedActionStatus success, String message, TileItem tile);
}
