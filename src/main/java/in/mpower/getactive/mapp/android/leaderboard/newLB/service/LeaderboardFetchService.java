/*
 * Builds the leaderboard network calls on the shared DataDownloadManager singleton and hands back
 * its DownloadStatus without checking it. The two page calls POST a URL-encoded JSON string as
 * user data and parse the reply as LeaderboardResponse. The search call is a GET whose query is
 * already in the URL, parsed as SearchQueryResponse. Each request is marked asUserMode.
 */
package in.mpower.getactive.mapp.android.leaderboard.newLB.service;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.leaderboard.newLB.LeaderboardRequest;
import in.mpower.getactive.mapp.android.leaderboard.newLB.LeaderboardResponse;
import in.mpower.getactive.mapp.android.leaderboard.newLB.SearchQueryResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LeaderboardFetchService {

    public DataDownloadManager.DownloadStatus downloadLBPage(LeaderboardRequest leaderboardRequest) throws UnsupportedEncodingException {
        // The request string is URL-encoded with UTF-8 here, so callers pass raw JSON;
        // LeaderboardService sets both the URL and the request string on the request before
        // calling this.
        return DataDownloadManager.getInstance().download(new DataDownloadManager.DownloadRequest.Builder(leaderboardRequest.getUrl(), null).method(HTTP_METHOD.POST).
                postUserDataParameter(URLEncoder.encode(leaderboardRequest.getRequestString(), "UTF-8")).asUserMode().asJSON(LeaderboardResponse.class).build());
    }

    public DataDownloadManager.DownloadStatus downloadLBSearch(String url) throws UnsupportedEncodingException {
        return DataDownloadManager.getInstance().download(new DataDownloadManager.DownloadRequest.Builder(url, null).method(HTTP_METHOD.GET).asUserMode().asJSON(SearchQueryResponse.class).build());
    }

    /**
     * Same call as downloadLBPage, but takes the URL and a prebuilt JSON body directly, so callers
     * need no LeaderboardRequest.
     */
    public DataDownloadManager.DownloadStatus prefetchLBPage(String url, String reqTemplate) throws UnsupportedEncodingException {
        return DataDownloadManager.getInstance().download(new DataDownloadManager.DownloadRequest.Builder(url, null).method(HTTP_METHOD.POST).
                postUserDataParameter(URLEncoder.encode(reqTemplate, "UTF-8")).asUserMode().asJSON(LeaderboardResponse.class).build());
    }
}
