package in.mpower.getactive.mapp.android.feed.firebase.service;

import in.mpower.getactive.mapp.android.feed.firebase.callbacks.FeedCallback;
import in.mpower.getactive.mapp.android.feed.firebase.models.FeedStatus;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance keeps one FeedStatus per feed id. Create instances through getFeedFetchService.
 */
public abstract class FeedFetchService {

    /*
        Use this abstract class if you want to fetch tiles only once for example from activity or a
        fragment
     */

    protected List<String> feedIdList;

    protected int numOfTiles;

    protected Map<String, FeedStatus> feedMap;

    /**
     * Duplicate ids in feedIdList collapse into a single FeedStatus.
     */
    protected FeedFetchService(List<String> feedIdList, int numOfTiles) {
        this.feedIdList = feedIdList;
        this.numOfTiles = numOfTiles;
        this.feedMap = new HashMap<>();
        for(String feedId : feedIdList) {
            feedMap.put(feedId, new FeedStatus(feedId));
        }
    }

    public static FeedFetchService getFeedFetchService(List<String> feedIdList, int numOfTiles) {
        return new FeedFetchServiceImpl(feedIdList, numOfTiles);
    }

    public abstract void fetchTiles(FeedCallback feedCallback);

    // Adds a status entry for every feed id in the list that is not tracked yet
    public void updateFeedList(List<String> feedList) {
        // Only feedMap changes here. feedIdList stays as it was passed to the constructor.
        for (String s : feedList) {
            if(!feedMap.containsKey(s)) {
                feedMap.put(s, new FeedStatus(s));
            }
        }
    }

    // Checks if a feed is present in feedMap and removes it
    public void removeFeedFromList(String feedId) {
        if(feedMap.containsKey(feedId)) {
            feedMap.remove(feedId);
        }
    }

    public void unsubscribeFeed(String feedId) {
        if(feedMap.containsKey(feedId)) {
            feedMap.remove(feedId);
        }
    }

    /**
     * Replaces any existing status, so the feed starts again from its first page.
     */
    public void subscribeFeed(String feedId) {
        feedMap.put(feedId, new FeedStatus(feedId));
    }

    public abstract Observable<TileItem> addTileChangeListener(String feedId);

    public abstract void removeFirebaseEventListeners();

    public abstract void dispose();

    public interface FeedServiceCallBack {

        void onList(List<TileItem> tileItems);

    }

}
