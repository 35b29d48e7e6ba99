/*
 * Calls the tribe endpoints through DataDownloadManager and exposes the results as RxJava
 * observables. manageMembership posts a membership action for one tribe and emits either the
 * returned Tribe or an error. fetchTribes concatenates a cached tribe list with a server one. Both
 * sides use the sentinel INVALID_TRIBE_LIST to mean nothing to emit, and their filters remove it.
 * The server list is emitted only when saveIfChanged accepts it, so a rejected save produces no
 * second emission.
 */
package in.mpower.getactive.mapp.android.feed.ui.async;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager.DownloadRequest;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager.DownloadStatus;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.model.TribeActionRequest;
import in.mpower.getactive.mapp.android.feed.ui.model.TribeList;
import in.mpower.getactive.mapp.android.feed.ui.model.TribeListPersistence;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;

public class TribeService {
    /**
     * Compared only by reference, never by contents, so a real TribeList with equal fields is
     * still emitted.
     */
    private static final TribeList INVALID_TRIBE_LIST = new TribeList(null, null, -1 * 2);

    public TribeService() {
    }

    public Observable<Tribe> manageMembership(final String tribeId, final TribeActionRequest tribeActionRequest) {
        return Observable.create(new ObservableOnSubscribe<Tribe>() {
            public void subscribe(ObservableEmitter<Tribe> emitter) {
                try {
                    // Runs the download synchronously inside subscribe. The body is the request
                    // object serialized with Gson and encoded as UTF-8 bytes, and the response is
                    // parsed as a Tribe.
                    DownloadStatus downloadStatus = DataDownloadManager.getInstance().download(new DownloadRequest.Builder("https://www.fitapp.example/api//tribe/user/" + tribeId, null).method(HTTP_METHOD.POST).contentType("application/json").postData(new Gson().toJson(tribeActionRequest).getBytes("UTF-8")).asJSON(Tribe.class).asUserMode().build());
                    // Requires response code 200 exactly; any other code, for example 201, goes to
                    // onError even when isSuccess is true.
                    if (downloadStatus.isSuccess() && downloadStatus.responseCode == HttpURLConnection.HTTP_OK) {
                        emitter.onNext((Tribe) downloadStatus.data);
                    } else {
                        emitter.onError(new DataException("Server error"));
                    }
                    emitter.onComplete();
                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    public Observable<TribeList> fetchTribes(String userId) {
        // The server request starts only after the cache observable completes, and the chain is
        // subscribed on the io scheduler.
        return Observable.concat(getCachedTribeList(), getServerTribeList(userId)).subscribeOn(Schedulers.io());
    }

    private Observable<TribeList> getCachedTribeList() {
        return Observable.create(new ObservableOnSubscribe<TribeList>() {
            public void subscribe(ObservableEmitter<TribeList> emitter) throws Exception {
                TribeList tribeList = TribeListPersistence.getCachedTribeList();
                // RxJava 2 does not accept null items, so a missing cache is replaced by the
                // sentinel; the filter below drops it, leaving an empty cache stream.
                emitter.onNext(tribeList == null ? TribeService.INVALID_TRIBE_LIST : tribeList);
                emitter.onComplete();
            }
        }).filter(new Predicate<TribeList>() {
            public boolean test(TribeList tribeList) throws Exception {
                return tribeList != TribeService.INVALID_TRIBE_LIST;
            }
        }).subscribeOn(Schedulers.io());
    }

    private Observable<TribeList> getServerTribeList(String userId) {
        // Logged when fetchTribes builds the chain, not when the request is sent.
        GALogger.info("TRIBE_SERVER", "fetch tribe server :: " + userId);
        String url = "https://www.fitapp.example/api//tribe/user/" + userId + "/tribes";
        return new DownloadRequest.Builder(url, null).asUserMode()
                .asJSON(TribeList.class)
                .method(HTTP_METHOD.GET).asObservable(DataDownloadManager.getInstance())
                .map(new Function<DownloadStatus, TribeList>() {
                    @Override
                    public TribeList apply(DownloadStatus downloadStatus) throws Exception {
                        if (!downloadStatus.isSuccess()) {
                            return TribeService.INVALID_TRIBE_LIST;
                        }
                        TribeList tribes = (TribeList) downloadStatus.data;
                        if (!TribeListPersistence.saveIfChanged(tribes)) {
                            return TribeService.INVALID_TRIBE_LIST;
                        }
                        return tribes;
                    }
                }).filter(new Predicate<TribeList>() {
                    public boolean test(TribeList tribeList) throws Exception {
                        return tribeList != TribeService.INVALID_TRIBE_LIST;
                    }
                });
    }
}
