/*
 * Receives one feed's fetch result: its feed id and tiles, or an error message.
 */
package in.mpower.getactive.mapp.android.feed.firebase.callbacks;

import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;

import java.util.List;

public interface FirebaseCallback {

    void onFetchTileFromFirebaseComplete(String feedId, List<TileItem> tileList);

    void onFetchTileFail(String exception);

}
