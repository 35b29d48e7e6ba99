/*
 * Merges paged tile fetches from several feeds into one list ranked by TileItemComparator and
 * hands out up to numOfTiles tiles per fetchTiles call. In each round fetchTiles asks the
 * pagination layer for more tiles only from feeds whose tiles were consumed last round; each
 * skipped, answered or failed feed then puts its id into blockingQueue. When the queue holds one
 * id per feed, mergeTiles sorts the shared buffer and getTopTiles takes the front of it, so
 * unserved tiles wait in tileList for later rounds. FeedStatus objects hold each feed's cursor and
 * next request size between rounds, and results reach the caller on the main looper.
 */
package in.mpower.getactive.mapp.android.feed.firebase.service;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.feed.firebase.TileItemComparator;
import in.mpower.getactive.mapp.android.feed.firebase.callbacks.FeedCallback;
import in.mpower.getactive.mapp.android.feed.firebase.callbacks.FirebaseCallback;
import in.mpower.getactive.mapp.android.feed.firebase.models.FeedStatus;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

public class FeedFetchServiceImpl extends FeedFetchService {

    /**
     * Buffer, shared across rounds, of fetched but unserved tiles; mergeTiles appends and sorts
     * it, and getTopTiles removes from its front.
     */
    private List<TileItem> tileList;

    private FirebaseWithPagination firebaseWithPagination;

    /**
     * Ids of feeds that finished the current round by being skipped, answering or failing; one id
     * per feed ends the round.
     */
    private LinkedBlockingDeque<String> blockingQueue;

    /**
     * Holds addTileChangeListener subscriptions so dispose cancels them together.
     */
    CompositeDisposable disposable;

    /**
     * Every tile id seen so far, never cleared; used to spot pages made only of repeats.
     */
    private Set<String> tileIdSet;

    /*
        Pass a list of feedIds and number of tiles that you want to fetch
     */
    protected FeedFetchServiceImpl(List<String> feedIdList, int numOfTiles) {
        super(feedIdList, numOfTiles);
        this.tileList = new ArrayList<>();
        this.tileIdSet = new HashSet<>();
        this.firebaseWithPagination = new FirebaseWithPaginationFromRelScoreImpl();
        this.blockingQueue = new LinkedBlockingDeque<>();
        this.disposable = new CompositeDisposable();
    }

    @Override
    public void fetchTiles(FeedCallback feedCallback) {
        // The copy keeps the round's feed count fixed even if feeds are added or removed
        // meanwhile; the FeedStatus objects are shared with feedMap, so their updates persist.
        final Map<String, FeedStatus> tempFeedMap = new HashMap<>();
        tempFeedMap.putAll(feedMap);
        boolean fetchStarted = false;

        Iterator it = tempFeedMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, FeedStatus> entry = (Map.Entry<String, FeedStatus>) it.next();
            String feedId = entry.getKey();

            FeedStatus feedStatus = entry.getValue();
            feedStatus.setInvalidTilesInLastReqCount(0);

            // Skipped feeds still count as finished for this round. A feed none of whose tiles
            // were served last round is not refetched, since its fetched tiles stay in the buffer;
            // a new feed starts at -1 and is fetched.
            if(feedStatus.isNoMoreTilesToFetch() || feedStatus.getNumOfTilesServed() == 0) {

                blockingQueue.add(feedId);

            } else {

                fetchStarted = true;

                if(feedStatus.getTimeStampOfLastTileFetched() == -1) {

                    /*
                        1. This is the first request for this feed
                     */

                    feedStatus.setNumOfTilesRequested(numOfTiles);

                    firebaseWithPagination.fetchTiles(feedId, numOfTiles
                            , getFirebaseCallback(feedId, feedCallback, tempFeedMap)
                            , feedStatus);

                } else {
                    /*
                        1. This is not the first request
                        2. Probably supplied all the tiles to the user and now he needs some more
                     */

                    feedStatus.setNumOfTilesRequested(feedStatus.getNumOfTilesServed());

                    // Asks for as many tiles as were taken from this feed last round, e.g. 4
                    // served → 4 more after the stored cursor.
                    firebaseWithPagination.fetchTiles(feedId, feedStatus.getNumOfTilesServed()
                            , feedStatus.getTimeStampOfLastTileFetched()
                            , feedStatus.getLastTileIdFetched()
                            , getFirebaseCallback(feedId, feedCallback, tempFeedMap)
                            , feedStatus);

                }

            }

        }

        // With every feed skipped no callback will come, so the queued ids are cleared here and
        // the page is served from the buffer alone.
        if (!fetchStarted) {
            blockingQueue.removeAll(tempFeedMap.keySet());
            getTopTiles(tempFeedMap, feedCallback);
        }

    }

    @Override
    public void dispose() {

        // A disposed CompositeDisposable disposes later additions at once, so change listeners
        // subscribed after this are cancelled immediately.
        if (!disposable.isDisposed())
            disposable.dispose();

    }

    @NonNull
    private FirebaseCallback getFirebaseCallback(String feedId, FeedCallback feedCallback, Map<String, FeedStatus> tempFeedMap) {
        // Each path adds the feed id once, then merges. The success path uses the feed id reported
        // by the pagination layer, which shadows the parameter; the failure path uses the
        // parameter.
        return new FirebaseCallback() {
            @Override
            public void onFetchTileFromFirebaseComplete(String feedId, List<TileItem> tileList) {
                blockingQueue.add(feedId);
                mergeTiles(feedId, tileList, tempFeedMap, feedCallback);
            }

            @Override
            public void onFetchTileFail(String exception) {
                feedCallback.onFetchTileFail(exception);
                // The feed still answers the round, so the other feeds' tiles are merged. Its whole
                // request counts as invalid: the feed is not taken as exhausted and asks for as
                // many tiles again next round.
                FeedStatus feedStatus = tempFeedMap.get(feedId);
                feedStatus.setInvalidTilesInLastReqCount(feedStatus.getNumOfTilesRequested());
                blockingQueue.add(feedId);
                mergeTiles(feedId, Collections.<TileItem>emptyList(), tempFeedMap, feedCallback);
            }
        };
    }

    private int getTileSize(List<TileItem> tileItemList) {

        int tileSize = 0;

        for (TileItem tileItem : tileItemList) {

            tileSize = tileSize + getSize(tileItem.getTileData().getPreview());
            tileSize = tileSize + getSize(tileItem.getTileData().getLinkDescription());
            tileSize = tileSize + getSize(tileItem.getTileData().getLinkTitle());
            tileSize = tileSize + getSize(tileItem.getTileData().getLinkImageUrl());
            tileSize = tileSize + getSize(tileItem.getTileData().getLocation());
            tileSize = tileSize + getSize(tileItem.getTileData().getProvider());
            tileSize = tileSize + getSize(tileItem.getTileData().getText());
            tileSize = tileSize + getSize(tileItem.getTileData().getTitle());
            tileSize = tileSize + getSize(tileItem.getTileData().getUrl());

        }

        return tileSize / 1024;

    }

    private int getSize(String text) {
        return Assert.isValid(text) ? text.length() : 0;
    }

    private void mergeTiles(String feedId, List<TileItem> tileItemList
            , Map<String, FeedStatus> tempFeedMap, FeedCallback feedCallback) {

        FeedStatus feedStatus = tempFeedMap.get(feedId);

        if(checkIfNoMoreTiles(tileItemList, feedStatus)) {
            feedStatus.setNoMoreTilesToFetch(true);
        }

        if (tileItemList.size() != 0) {
            int lastItemIndex = tileItemList.size() - 1;
            // The last tile's relscore and id become this feed's cursor, so the timestamp field
            // holds a relscore.
            feedStatus.setTimeStampOfLastTileFetched(tileItemList.get(lastItemIndex).getHeader().getRelscore());
            feedStatus.setLastTileIdFetched(tileItemList.get(lastItemIndex).getHeader().getTileId());
            tileList.addAll(tileItemList);
            // Size minus one, e.g. 5 tiles → 4; getTopTiles resets it when the round completes.
            feedStatus.setNumOfTilesServed(lastItemIndex);
        }

        // Counting by size needs each feed to report once per round, so a fetchTiles call
        // overlapping an unfinished round would be counted into it.
        if (blockingQueue.size() == tempFeedMap.size()) {

            blockingQueue.removeAll(tempFeedMap.keySet());

            if(Assert.isNonEmpty(tileList)) {
                /*
                    Sort tiles from all the feeds based on their relative scores
                 */
                Collections.sort(tileList, new TileItemComparator());

            }
            getTopTiles(tempFeedMap, feedCallback);

        }

    }

    /**
     * An empty page means exhausted unless nothing was requested or the request failed outright (a
     * failure sets invalid equal to requested). A non-empty page means exhausted only when every
     * id was seen before, e.g. 5 of 5 already in tileIdSet; the ids are recorded as a side effect.
     */
    private boolean checkIfNoMoreTiles(List<TileItem> tileItemList, FeedStatus feedStatus) {

        if(tileItemList.size() == 0 && feedStatus.getNumOfTilesRequested() != 0
                && feedStatus.getNumOfTilesRequested() != feedStatus.getInvalidTilesInLastReqCount()) {
            return true;
        }

        if(tileItemList.size() == 0) return false;

        int duplicateCount = 0;
        for (TileItem tileItem : tileItemList) {
            if(tileIdSet.contains(tileItem.getHeader().getTileId())) {
                ++duplicateCount;
            }
            tileIdSet.add(tileItem.getHeader().getTileId());
        }

        if(duplicateCount == tileItemList.size()) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Serves up to numOfTiles from the sorted buffer and turns each feed's share into its next
     * request size.
     */
    private void getTopTiles(Map<String, FeedStatus> tempFeedMap, FeedCallback feedCallback) {

        List<TileItem> topTiles = new ArrayList<>();

        // E.g. buffer 18 and numOfTiles 10 → 10; buffer 3 → 3.
        int minSize = tileList.size() < numOfTiles ? tileList.size() : numOfTiles;

        Collection<FeedStatus> feedStatuses = tempFeedMap.values();
        for (FeedStatus feedStatus : feedStatuses) {
            feedStatus.setNumOfTilesServed(0);
        }

        for (int i = 0; i < minSize; ++i) {
            // Index 0 is the best-ranked tile. The tile leaves the buffer even when its parent id
            // is not a tracked feed, and then it is dropped rather than served.
            TileItem tileItem = tileList.remove(0);
            String parentId = tileItem.getHeader().getParentId();
            if(tempFeedMap.containsKey(parentId)) {
                FeedStatus feedStatus = tempFeedMap.get(parentId);
                feedStatus.setNumOfTilesServed(feedStatus.getNumOfTilesServed() + 1);
                feedStatus.setTimeStampOfLastTileServedWithCheck(tileItem.getHeader().getRelscore());
                topTiles.add(tileItem);
            }
        }

        for (FeedStatus feedStatus : feedStatuses) {
            // A failed feed adds its whole request back, e.g. 0 served + 10 invalid → 10 requested
            // next round.
            feedStatus.setNumOfTilesServed(feedStatus.getInvalidTilesInLastReqCount()
                    + feedStatus.getNumOfTilesServed());
            feedStatus.setInvalidTilesInLastReqCount(0);
        }

        // Posting to the main looper runs the callback on the main thread, whichever thread did
        // the merge.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        if(topTiles.size() == 0) {
                            // An empty page makes every non-exhausted feed request a full
                            // numOfTiles next round instead of being skipped for having served 0.
                            checkIfAllFeedsAreEmpty(tempFeedMap);
                        }
                        feedCallback.onFetchTileComplete(topTiles);
                    }
                });

    }

    private void checkIfAllFeedsAreEmpty(Map<String, FeedStatus> tempFeedMap) {
        Iterator it = tempFeedMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, FeedStatus> entry = (Map.Entry<String, FeedStatus>) it.next();
            FeedStatus feedStatus = entry.getValue();
            if(!feedStatus.isNoMoreTilesToFetch()) {
                feedStatus.setNumOfTilesServed(numOfTiles);
            }
        }


    }

    public static FeedFetchServiceImpl getInstance(List<String> feedIdList, int numOfTiles) {
        return new FeedFetchServiceImpl(feedIdList, numOfTiles);
    }

    @Override
    public Observable<TileItem> addTileChangeListener(String feedId) {
        // Nothing subscribes until the returned Observable is subscribed; subscribeOn runs that
        // subscription on the io scheduler.
        return Observable.<TileItem>create(emitter -> {
            firebaseWithPagination.setChangeListener(feedId)
                    .subscribe(new Observer<TileItem>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            // Tracked so dispose and removeFirebaseEventListeners cut this inner
                            // subscription.
                            disposable.add(d);
                        }

                        @Override
                        public void onNext(TileItem tileItem) {
                            GALogger.i("FeedFetchServiceImpl", " onNext " + tileItem);
                            emitter.onNext(tileItem);
                        }

                        @Override
                        public void onError(Throwable e) {
                            emitter.onError(e);

                        }

                        // Completion of the inner stream is not passed on, so the emitter never
                        // completes.
                        @Override
                        public void onComplete() {

                        }
                    });
        }).subscribeOn(Schedulers.io());
    }

    @Override
    public void removeFirebaseEventListeners() {
        // Listeners are removed at the pagination layer first, then every tracked subscription is
        // disposed.
        firebaseWithPagination.removeFirebaseEventListeners();
        dispose();
    }
}
