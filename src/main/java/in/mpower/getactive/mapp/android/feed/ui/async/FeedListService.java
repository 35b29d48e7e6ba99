/*
 * Supplies the feed list as a stream that can emit twice: first the persisted copy, then a fresh
 * copy from the server. getFeedList concatenates the two, so the server request is subscribed only
 * after the cached part completes. Empty lists are filtered out on both sides. The server side
 * turns both a failed download and a list that saveIfChanged rejects into an empty list, so a
 * subscriber sees a server value only after it has been saved.
 */
package in.mpower.getactive.mapp.android.feed.ui.async;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager.DownloadRequest;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager.DownloadStatus;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.feed.ui.model.FeedList;
import in.mpower.getactive.mapp.android.feed.ui.model.FeedListPersistence;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.List;

public final class FeedListService {

    /**
     * Both sources are built when this method is called, so the persisted list and the user in the
     * URL are read at call time, not at subscription.
     */
    public static Observable<FeedList> getFeedList() {
        return Observable.concat(getCachedFeedList().filter(new Predicate<FeedList>() {
            @Override
            public boolean test(FeedList feedList) throws Exception {
                return Assert.isNonEmpty(feedList.getFeedList());
            }
        }).subscribeOn(Schedulers.computation()), getServerFeedList());
    }

    private static Observable<FeedList> getCachedFeedList() {
        FeedListPersistence persistence = FeedListPersistence.get();
        // With nothing persisted, an empty FeedList is emitted, and the filter in getFeedList then
        // drops it.
        return Observable.just((persistence == null ? new FeedList() : persistence.toFeedList()));
    }

    private static Observable<FeedList> getServerFeedList() {
        String url = "https://www.fitapp.example/api//feed/feed_list/" + AuthManager.getInstance().getCurrentLoggedInUser();
        return new DownloadRequest.Builder(url, null).asUserMode()
                .method(HTTP_METHOD.GET)
                .outputDataType(String.class).asObservable(DataDownloadManager.getInstance()).map(new Function<DownloadStatus, FeedList>() {
                    @Override
                    public FeedList apply(DownloadStatus downloadStatus) throws Exception {
                        if (!downloadStatus.isSuccess()) {
                            return new FeedList();
                        }
                        List<String> feedItem = JSONAdapter.toObject(downloadStatus.data.toString(), new TypeToken<List<String>>() {
                        }.getType());
                        FeedList feedList = new FeedList(feedItem, new Date().getTime());
                        // When saveIfChanged returns false, the list is replaced by an empty one,
                        // which the filter below drops, so nothing is emitted for this response.
                        if (!FeedListPersistence.saveIfChanged(feedList)) {
                            return new FeedList();
                        }
                        return feedList;
                    }
                }).filter(new Predicate<FeedList>() {
                    @Override
                    public boolean test(FeedList feedList) throws Exception {
                        return Assert.isNonEmpty(feedList.getFeedList());
                    }
                });
    }
}
