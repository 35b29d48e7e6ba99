/*
 * Serves leaderboard pages and search results as RxJava Observables by combining a local cache
 * (LeaderboardPersistence) with downloads through LeaderboardFetchService. A page request is
 * turned into a JSON body by createRequestString, posted, and the rankData values of the reply
 * become a list of LeaderboardEntry. fetchLBPage first emits whatever the cache holds for the
 * page, then the downloaded list, and writes the download back to the cache. Page numbers are
 * 1-based and 10 ranks wide, with page 0 standing for the home view. Each method has a blocking
 * form and an Observable form that wraps the same steps.
 */
package in.mpower.getactive.mapp.android.leaderboard.newLB.service;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.leaderboard.SearchQuery;
import in.mpower.getactive.mapp.android.leaderboard.data.LEADERBOARD_TYPE;
import in.mpower.getactive.mapp.android.leaderboard.newLB.LeaderboardRequest;
import in.mpower.getactive.mapp.android.leaderboard.newLB.LeaderboardResponse;
import in.mpower.getactive.mapp.android.leaderboard.newLB.model.LeaderboardEntry;
import in.mpower.getactive.mapp.android.leaderboard.newLB.model.LeaderboardPersistence;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LeaderboardService {

    /**
     * Created once in the constructor and shared by all page and search downloads of this
     * instance.
     */
    private LeaderboardFetchService leaderboardFetchService;

    public LeaderboardService() {
        leaderboardFetchService = new LeaderboardFetchService();
    }

    public Observable<List<LeaderboardEntry>> fetchLBPage(LeaderboardRequest request) {

        // Emit the cached entries first, then download fresh ones and cache them
        return Observable.<List<LeaderboardEntry>>create(e -> {
            try {
                // The cache read emits only when it found rows, so a cold cache adds no empty list
                // before the download.
                retriveLBEntriesObservable(request).subscribe(new Observer<List<LeaderboardEntry>>() {
                    private Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull List<LeaderboardEntry> leaderboardEntries) {
                        e.onNext(leaderboardEntries);

                    }

                    // An error from the cache read stops here and is not forwarded, so the
                    // download below still runs.
                    @Override
                    public void onError(@NonNull Throwable throwable) {

                    }

                    @Override
                    public void onComplete() {
                        // Disposes the cache subscription once it completes; the check skips a
                        // second dispose.
                        if (!disposable.isDisposed()) {
                            disposable.dispose();
                        }
                    }
                });
                downloadLBEntriesObservable(request).subscribe(new Observer<List<LeaderboardEntry>>() {
                    private Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(@NonNull List<LeaderboardEntry> leaderboardEntries) {
                        // Subscribers get the fresh list before it is written to the cache.
                        e.onNext(leaderboardEntries);
                        // Stores the fresh page under the same type and when that the cache read
                        // used, so a later fetchLBPage for this page emits it first.
                        saveLBEntries(leaderboardEntries, request.getLbType(), request.getWhen());
                    }

                    // A failed download ends here without reaching the outer emitter, which then
                    // still completes with at most the cached list.
                    @Override
                    public void onError(@NonNull Throwable throwable) {

                    }

                    @Override
                    public void onComplete() {

                        if (!disposable.isDisposed()) {
                            disposable.dispose();
                        }
                    }
                });

                // Reached only after both inner subscriptions have finished, since both ran
                // synchronously above.
                e.onComplete();
            } catch (Exception exception) {
                e.onError(exception);
            }
        }).subscribeOn(Schedulers.io());
    }

    public Observable<List<LeaderboardEntry>> fetchLBSearch(SearchQuery query) {

        return Observable.<List<LeaderboardEntry>>create(e -> {
            try {
                List<LeaderboardEntry> resultList = downloadLBSearch(query);
                // A null or empty result completes the stream with no item rather than emitting an
                // empty list.
                if (resultList != null && resultList.size() > 0) {
                    e.onNext(resultList);
                }
                e.onComplete();
            } catch (Exception exception) {
                e.onError(exception);
            }
        }).subscribeOn(Schedulers.io());
    }

    public List<LeaderboardEntry> retriveLBEntries(LeaderboardRequest request) {
        // Computes the first cached rank of the page: page 0 gives 1 + 0 = 1, page 3 gives 1 + 2 ×
        // 10 = 21; pages 0 and 1 both start at rank 1.
        int rightEnd = (request.getPageNumber()) == 0 ? 1 + (request.getPageNumber() * 10) : 1 + (request.getPageNumber() - 1) * 10;
        List<LeaderboardPersistence> resultList;
        // Reads ranks rightEnd to rightEnd + 10, for example 21 to 31 for page 3, filtered by type
        // name and the when value.
        resultList = LeaderboardPersistence.get(request.getLbType().toString(), request.getWhen(),
                rightEnd, rightEnd + 10);

        List<LeaderboardEntry> entries = new ArrayList<>();
        for (LeaderboardPersistence res : resultList) {
            entries.add(LeaderboardEntry.toLeaderboardEntry(res));
        }
        return entries;
    }

    /**
     * Observable form of retriveLBEntries; it has no scheduler, so it runs on whichever thread
     * subscribes.
     */
    public Observable<List<LeaderboardEntry>> retriveLBEntriesObservable(LeaderboardRequest request) {
        return Observable.create(e -> {
            int rightEnd = (request.getPageNumber()) == 0 ? 1 + (request.getPageNumber() * 10) : 1 + (request.getPageNumber() - 1) * 10;
            List<LeaderboardPersistence> resultList;
            resultList = LeaderboardPersistence.get(request.getLbType().toString(), request.getWhen(),
                    rightEnd, rightEnd + 10);


            List<LeaderboardEntry> entries = new ArrayList<>();
            for (LeaderboardPersistence res : resultList) {
                entries.add(LeaderboardEntry.toLeaderboardEntry(res));
            }
            // Emits only a non-empty list, so an uncached page just completes.
            if (Assert.isNonEmpty(entries)) {
                e.onNext(entries);
            }
            e.onComplete();
        });
    }

    /**
     * Persists each entry under the given type name and when; it runs on the caller's thread.
     */
    final void saveLBEntries(List<LeaderboardEntry> responses, LEADERBOARD_TYPE lbType, String when) {
        LeaderboardPersistence leaderboardPersistence;
        for (LeaderboardEntry response : responses) {
            leaderboardPersistence = LeaderboardPersistence.toLeaderboardPersistent(response,
                    lbType.toString(), when);
            // The matching row for the same type, when, id and rank is deleted before save, so the
            // delete cannot remove the row just written.
            LeaderboardPersistence.deleteLBEntryWithSameRank(leaderboardPersistence.getType(),
                    leaderboardPersistence.getWhen(),
                    leaderboardPersistence.getId(), leaderboardPersistence.getRank());
            leaderboardPersistence.save();
        }
    }

    public List<LeaderboardEntry> downloadLBEntries(LeaderboardRequest request) throws Exception {

        // A negative page returns null without a network call, unlike the Observable form, which
        // signals an error.
        if (request.getPageNumber() < 0) return null;

        String request_string = null;

        if (request.getPageNumber() == 0) { // home leaderboard request

            // Home view: starts at rank 1 with fixed side widths of 20 and 20; createRequestString
            // also asks for the first 10 ranks.
            request_string = createRequestString(true, 1,  //   home sync request string
                    20, 20, request);

        } else {

            // First rank of the 1-based page, for example page 3 gives (3 − 1) × 10 + 1 = 21.
            int left = (request.getPageNumber() - 1) * 10 + 1;

            // Flank counts are scaled by 10: with 1 left flank and 1 right flank, left is 10 and
            // right is (1 + 1) × 10 − 1 = 19.
            request_string = createRequestString(false, left, //   regular page sync request string
                    request.getLeftFlanks() * 10, (request.getRightFlanks() + 1) * 10 - 1, request);
        }

        // The request object carries the body and URL into downloadLBPage, so both must be set
        // first; the request is changed in place.
        request.setRequestString(request_string);
        request.setUrl("https://www.leaderboard-host.example/lb/stream/response");
        return getResultList(leaderboardFetchService.downloadLBPage(request));
    }

    /**
     * Same steps as downloadLBEntries, but the result is emitted once and only if non-empty, and
     * every failure goes to onError.
     */
    public Observable<List<LeaderboardEntry>> downloadLBEntriesObservable(LeaderboardRequest request) {
        return Observable.create(e -> {
            try {
                if (request.getPageNumber() < 0) {
                    e.onError(new Exception("Invalid Page Number Requested"));
                    return;
                }


                String request_string = null;

                if (request.getPageNumber() == 0) { // home leaderboard request

                    request_string = createRequestString(true, 1,  //   home sync request string
                            20, 20, request);

                } else {

                    int left = (request.getPageNumber() - 1) * 10 + 1;

                    request_string = createRequestString(false, left, //   regular page sync request string
                            request.getLeftFlanks() * 10, (request.getRightFlanks() + 1) * 10 - 1, request);
                }

                request.setRequestString(request_string);
                request.setUrl("https://www.leaderboard-host.example/lb/stream/response");
                List<LeaderboardEntry> resultList = getResultList(leaderboardFetchService.downloadLBPage(request));
                if (Assert.isNonEmpty(resultList))
                    e.onNext(resultList);
                e.onComplete();
            } catch (Exception exception) {
                e.onError(exception);

            }
        });
    }

    /**
     * Turns the query into JSON, URL-encodes it into the userdata parameter of a GET URL, and runs
     * the download on the caller's thread.
     */
    private List<LeaderboardEntry> downloadLBSearch(SearchQuery request) throws Exception {

        String url = null;
        try {
            String data = null;
            data = JSONAdapter.toJSON(request);
            url = "https://www.leaderboard-host.example/lb/search" + String.format("?userdata=%s", URLEncoder.encode(data, "UTF-8"));
        } catch (DataAdapterException e) {
            GALogger.error("[ERROR]", "Request Url String " + e.getMessage());
            throw e;
        }

        return getResultList(leaderboardFetchService.downloadLBSearch(url));
    }

    /**
     * Throws a plain Exception with no message when the download did not succeed; otherwise the
     * data is read as a LeaderboardResponse.
     */
    private List<LeaderboardEntry> getResultList(DataDownloadManager.DownloadStatus d) throws Exception {
        if (!d.isSuccess()) throw new Exception();
        else {
            List<LeaderboardEntry> resultList = new ArrayList<>();
            LeaderboardResponse response = (LeaderboardResponse) d.data;
            // Collects only the entries of the rank map, in the map's iteration order; the integer
            // keys are dropped.
            for (Map.Entry<Integer, LeaderboardEntry> resp : response.getRankData().entrySet()) {
                resultList.add(resp.getValue());
            }
            return resultList;
        }
    }

    /**
     * Builds the JSON body: right2 and right3 become the left and right fields, and left is sent
     * as the starting rank only for non-home requests.
     */
    private String createRequestString(boolean isHome, int left, int right2, int right3, LeaderboardRequest request) {
        LBRequest reqObj = new LBRequest();
        // For GROUPATHON boards the user id is also sent as the group id.
        if (request.getLbType().equals(LEADERBOARD_TYPE.GROUPATHON)) {
            reqObj.setGroupId(request.getUserId());
        }
        reqObj.setUserId(request.getUserId());
        reqObj.setRefId(request.getRefId());
        reqObj.setType(request.getLbType());
        reqObj.setHome(isHome);
        // The when field is only set when Assert.isValid accepts it, so otherwise it stays null in
        // the body.
        if (Assert.isValid(request.getWhen())) {
            reqObj.setWhen(request.getWhen());
        }

        if (isHome) {
            // Home requests send firstX 10 and leave rank at 0; page requests set rank and leave
            // firstX at 0.
            reqObj.setFirstX(10);
        } else {
            reqObj.setRank(left);
        }
        reqObj.setLeft(right2);
        reqObj.setRight(right3);
        String data = null;
        try {
            data = JSONAdapter.toJSON(reqObj);
        } catch (DataAdapterException e) {
            // On conversion failure the trace is printed and null is returned as the request
            // string.
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Plain data holder that JSONAdapter turns into the page request body; the orgId and lastX
     * fields are never set by createRequestString, so they keep their defaults of 0.
     */
    public class LBRequest {
        private String groupId = null;
        private String userId = null;
        private long orgId = 0;
        private boolean isHome = false;
        private int rank = 0;
        private int left = 0;
        private int right = 0;
        private int firstX = 0;
        private String refId;
        private LEADERBOARD_TYPE type;
        private String when;
        private int lastX = 0;

        public void setFirstX(int firstX) {
            this.firstX = firstX;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setHome(boolean home) {
            this.isHome = home;
        }

        public void setLastX(int lastX) {
            this.lastX = lastX;
        }

        public void setLeft(int left) {
            this.left = left;
        }

        public void setOrgId(long orgId) {
            this.orgId = orgId;
        }

        public void setRank(int rank) {
            this.rank = rank;
        }

        public void setRefId(String refId) {
            this.refId = refId;
        }

        public void setRight(int right) {
            this.right = right;
        }

        public void setType(LEADERBOARD_TYPE type) {
            this.type = type;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setWhen(String when) {
            this.when = when;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getUserId() {
            return userId;
        }

        public long getOrgId() {
            return orgId;
        }

        public LEADERBOARD_TYPE getType() {
            return type;
        }

        public String getRefId() {
            return refId;
        }

        public String getWhen() {
            return when;
        }

        public boolean isHome() {
            return isHome;
        }

        public int getRank() {
            return rank;
        }

        public int getLeft() {
            return left;
        }

        public int getRight() {
            return right;
        }

        public int getFirstX() {
            return firstX;
        }

        public int getLastX() {
            return lastX;
        }


    }
}
