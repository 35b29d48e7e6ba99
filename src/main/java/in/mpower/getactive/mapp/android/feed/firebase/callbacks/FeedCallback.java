package in.mpower.getactive.mapp.android.feed.firebase.callbacks;

import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;

import java.util.List;

/**
 * Before using this interface anywhere in the project, first check if
 * {@link in.mpower.getactive.mapp.android.feed.firebase.service.FeedFetchService} meets your requirement
 * Once you create a callback, call dispose(in the onDestroy method) to avoid memory leaks
 */
public interface FeedCallback {

    /**
     * Gets the merged tiles for one round on the main thread, sorted by relscore, at most
     * numOfTiles long. The list may be empty.
     */
    void onFetchTileComplete(List<TileItem> tileList);

    void onFetchTileFail(String exception);

}
