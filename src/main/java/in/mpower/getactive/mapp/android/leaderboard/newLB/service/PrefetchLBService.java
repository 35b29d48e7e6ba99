/*
 * Warms the leaderboard cache by downloading four home-style pages and storing them through
 * LeaderboardPersistence. They are ACTIVITY and BUDDY boards, each for the m and w periods,
 * fetched one after another. Each JSON body is written by hand with the same fields
 * createRequestString uses for a home request (firstX 10, left 20, right 20) and the logged-in
 * user's id. The download goes through LeaderboardFetchService.prefetchLBPage. Replies are saved
 * by the same delete-then-save steps as LeaderboardService.saveLBEntries.
 */
package in.mpower.getactive.mapp.android.leaderboard.newLB.service;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.leaderboard.FilterTypeActivityOrBuddy;
import in.mpower.getactive.mapp.android.leaderboard.FilterTypeTime;
import in.mpower.getactive.mapp.android.leaderboard.newLB.LeaderboardResponse;
import in.mpower.getactive.mapp.android.leaderboard.newLB.model.LeaderboardEntry;
import in.mpower.getactive.mapp.android.leaderboard.newLB.model.LeaderboardPersistence;

import io.reactivex.Observable;

import java.util.Map;

public class PrefetchLBService {
    private LeaderboardFetchService leaderboardFetchService;

    public PrefetchLBService() {
        leaderboardFetchService = new LeaderboardFetchService();
    }

    /**
     * Emits one boolean and completes; it has no scheduler, so all four downloads run on the
     * subscribing thread.
     */
    public Observable<Boolean> prefetchLBPageObservable() {
        return Observable.create(e -> {
            try {
                boolean isSuccess = preFetchLBPage();
                e.onNext(isSuccess);
                e.onComplete();
            } catch (Exception exception) {
                e.onError(exception);
            }
        });
    }

    /**
     * Returns true once all four requests have been sent, even if some downloads did not succeed;
     * only a thrown exception gives false, and it skips the requests that remain.
     */
    public boolean preFetchLBPage() {
        try {
            // The when value in the JSON, m here, matches the lowercased FilterTypeTime.M used as
            // the cache key below, so cached rows line up with the request.
            String requestString = "{\"firstX\":10,\"isHome\":true,\"lastX\":0,\"left\":20,\"orgId\":0,\"rank\":0,\"right\":20,\"type\":\"ACTIVITY\",\"userId\":\"" +
                    AuthManager.getInstance().getCurrentLoggedInUser() + "\",\"when\":\"m\"}";

            DataDownloadManager.DownloadStatus d = leaderboardFetchService.prefetchLBPage("https://www.leaderboard-host.example/lb/stream/response", requestString);
            // A download that did not succeed is skipped by savePrefetchedLBPage and the next
            // request still runs.
            savePrefetchedLBPage(d, FilterTypeActivityOrBuddy.ACTIVITY.toString(), FilterTypeTime.M.toString().toLowerCase());

            requestString = "{\"firstX\":10,\"isHome\":true,\"lastX\":0,\"left\":20,\"orgId\":0,\"rank\":0,\"right\":20,\"type\":\"ACTIVITY\",\"userId\":\"" +
                    AuthManager.getInstance().getCurrentLoggedInUser() + "\",\"when\":\"w\"}";

            d = leaderboardFetchService.prefetchLBPage("https://www.leaderboard-host.example/lb/stream/response", requestString);
            savePrefetchedLBPage(d, FilterTypeActivityOrBuddy.ACTIVITY.toString(), FilterTypeTime.W.toString().toLowerCase());

            requestString = "{\"firstX\":10,\"isHome\":true,\"lastX\":0,\"left\":20,\"orgId\":0,\"rank\":0,\"right\":20,\"type\":\"BUDDY\",\"userId\":\"" +
                    AuthManager.getInstance().getCurrentLoggedInUser() + "\",\"when\":\"m\"}";

            d = leaderboardFetchService.prefetchLBPage("https://www.leaderboard-host.example/lb/stream/response", requestString);
            savePrefetchedLBPage(d, FilterTypeActivityOrBuddy.BUDDY.toString(), FilterTypeTime.M.toString().toLowerCase());

            requestString = "{\"firstX\":10,\"isHome\":true,\"lastX\":0,\"left\":20,\"orgId\":0,\"rank\":0,\"right\":20,\"type\":\"BUDDY\",\"userId\":\"" +
                    AuthManager.getInstance().getCurrentLoggedInUser() + "\",\"when\":\"w\"}";

            d = leaderboardFetchService.prefetchLBPage("https://www.leaderboard-host.example/lb/stream/response", requestString);
            savePrefetchedLBPage(d, FilterTypeActivityOrBuddy.BUDDY.toString(), FilterTypeTime.W.toString().toLowerCase());

            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Saves only successful replies; each rank entry is stored under the given type and when
     * strings.
     */
    private void savePrefetchedLBPage(DataDownloadManager.DownloadStatus d, String type, String when) {
        if (d.isSuccess()) {
            LeaderboardResponse res = (LeaderboardResponse) d.data;

            for (Map.Entry<Integer, LeaderboardEntry> response : res.getRankData().entrySet()) {
                LeaderboardPersistence leaderboardPersistence = LeaderboardPersistence.toLeaderboardPersistent(response.getValue(),
                        type,
                        when);
                // Deletes the matching cached row for this rank before save, as saveLBEntries
                // does, so the new row is not removed by the delete.
                LeaderboardPersistence.deleteLBEntryWithSameRank(type, when,
                        leaderboardPersistence.getId(), leaderboardPersistence.getRank());
                leaderboardPersistence.save();
            }
        }
    }
}
