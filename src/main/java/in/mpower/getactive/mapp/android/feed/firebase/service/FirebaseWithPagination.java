/*
 * Contract for paged tile reads per feed, with results delivered through FirebaseCallback, plus a
 * per-feed change stream and listener cleanup.
 */
package in.mpower.getactive.mapp.android.feed.firebase.service;

import in.mpower.getactive.mapp.android.feed.firebase.callbacks.FirebaseCallback;
import in.mpower.getactive.mapp.android.feed.firebase.models.FeedStatus;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;

import io.reactivex.Observable;

public interface FirebaseWithPagination {

    void fetchTiles(String feedId, int numOfTiles, FirebaseCallback firebaseCallback, FeedStatus feedStatus);

    /**
     * Continues after a cursor: callers pass the last fetched tile's stored timestamp and id.
     */
    void fetchTiles(String feedId, int numOfTiles, long timeStamp, String tileId, FirebaseCallback firebaseCallback, FeedStatus feedStatus);

    Observable<TileItem> setChangeListener(String feedId);

    void removeFirebaseEventListeners();

}
