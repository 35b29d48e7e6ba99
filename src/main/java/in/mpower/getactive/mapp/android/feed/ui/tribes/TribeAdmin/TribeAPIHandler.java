/*
 * Builds the tribe network requests as RxJava Observables. Each method formats an endpoint URL,
 * describes the expected JSON type with a Gson TypeToken, configures a DataDownloadManager request
 * and maps the raw reply through BaseAPIResponse.from. Nothing is sent until a caller subscribes,
 * and no state is kept between calls. The two reads set no HTTP method, while the three membership
 * calls set POST with a JSON body built by PostData.with.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.data.PostData;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Data.BulkMemberShipRequest;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Data.TribeSearchResponse;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Data.TribeUserListResp;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Data.UserActionRequest;

import io.reactivex.Observable;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;

import lombok.NonNull;

public class TribeAPIHandler {

    public static final String LIMIT = "&limit=50";
    public static final String OFFSET = "&offset=";
    public static final String MEMBER_STATUS = "members?status=";
    /**
     * Page size for member listing and search; both methods put it in the limit parameter.
     */
    public static final int USER_COUNT_LIMIT = 50;

    /**
     * Loads one page of members with the given status, starting at offset; with 50 per page,
     * offset 0 gives the first 50 and offset 50 the next 50.
     */
    public static Observable<BaseAPIResponse<TribeUserListResp>> loadMoreUsers(int offset, String tribeId, Tribe.MembershipStatus membershipStatus) {

        // The anonymous TypeToken subclass keeps the generic argument that erasure would drop, so
        // the parser knows to build BaseAPIResponse of TribeUserListResp.
        final Type type = new TypeToken<BaseAPIResponse<TribeUserListResp>>() {}.getType();
        // membershipStatus.name() puts the enum constant's exact name in the query, so a null
        // status throws before any request is built.
        final String url = String.format("https://www.tribes.example/api/tribe/%s/members?status=%s&offset=%d&limit=%d", tribeId, membershipStatus.name(), offset, USER_COUNT_LIMIT);
        return new DataDownloadManager.DownloadRequest.Builder(url, null)
                .asJSON(type).asUserMode()
                .asObservable(DataDownloadManager.getInstance())
                .map(BaseAPIResponse::from);
    }

    public static Observable<BaseAPIResponse>performAdminAction(@NonNull String tribeId, UserActionRequest.OwnerUserAction action, String userId) {
        // A null tribeId fails at once with a NullPointerException naming the parameter, before
        // any URL is formatted.
        if(tribeId == null) throw new NullPointerException("tribeId");
        // The target user and the action travel in the POST body; only the tribe id is in the
        // path.
        UserActionRequest userActionRequest = new UserActionRequest(userId, action);
        final Type type = new TypeToken<BaseAPIResponse>() {}.getType();
        final String url = String.format("https://www.tribes.example/api/tribe/%s/membership", tribeId);
        return new DataDownloadManager.DownloadRequest.Builder(url, null)
                .postData(PostData.with(userActionRequest))
                .asJSON(type).method(HTTP_METHOD.POST).contentType("application/json")
                .asUserMode()
                .asObservable(DataDownloadManager.getInstance())
                .map(BaseAPIResponse::from);
    }

    public static Observable<BaseAPIResponse>respondToAllRequest(@NonNull String tribeId, UserActionRequest.OwnerUserAction action) {
        if(tribeId == null) throw new NullPointerException("tribeId");
        // The bulk body carries only the action and the tribe comes from the path, so the request
        // names no single user.
        BulkMemberShipRequest bulkMemberShipRequest = new BulkMemberShipRequest(action);
        final Type type = new TypeToken<BaseAPIResponse>() {}.getType();
        final String url = String.format("https://www.tribes.example/api/tribe/%s/membership/bulk", tribeId);
        return new DataDownloadManager.DownloadRequest.Builder(url, null)
                .postData(PostData.with(bulkMemberShipRequest))
                .method(HTTP_METHOD.POST).asJSON(type).contentType("application/json")
                .asUserMode()
                .asObservable(DataDownloadManager.getInstance())
                .map(BaseAPIResponse::from);
    }

    public static Observable<BaseAPIResponse> respondToInvitation(@NonNull String tribeId, TribeActionRequest.UserTribeAction action, String userId) {
        if(tribeId == null) throw new NullPointerException("tribeId");
        // Here the path carries userId while the body carries tribeId and the action, the reverse
        // of performAdminAction.
        TribeActionRequest tribeActionRequest = new TribeActionRequest(tribeId, action);
        final Type type = new TypeToken<BaseAPIResponse>() {}.getType();
        final String url = String.format("https://www.tribes.example/api/tribe/user/%s", userId);
        return new DataDownloadManager.DownloadRequest.Builder(url, null)
                .postData(PostData.with(tribeActionRequest))
                .method(HTTP_METHOD.POST).asJSON(type).contentType("application/json")
                .asUserMode()
                .asObservable(DataDownloadManager.getInstance())
                .map(BaseAPIResponse::from);
    }

    public static Observable<BaseAPIResponse<TribeSearchResponse>> searchUser(@NonNull String tribeId, String query){
        if(tribeId == null) throw new NullPointerException("tribeId");
        final Type type = new TypeToken<BaseAPIResponse<TribeSearchResponse>>() {}.getType();

        // Encode the user's search text so it cannot add or alter query parameters
        String encodedQuery = query;
        if (query != null) {
            try {
                // URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c"; UTF-8 is required
                // on every Java platform, so the catch exists to satisfy the checked exception.
                encodedQuery = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                encodedQuery = query;
            }
        }

        // Asks for the first page (offset 0, limit 50) of users with status NOT_JOINED; a null
        // query is formatted as the text "null".
        final String url = String.format("https://www.tribes.example/api/tribe/%s/search?q=%s&status=%s&offset=%d&limit=%d", tribeId, encodedQuery, Tribe.MembershipStatus.NOT_JOINED.name(), 0, USER_COUNT_LIMIT);
        return new DataDownloadManager.DownloadRequest.Builder(url, null)
                .asJSON(type).asUserMode()
                .asObservable(DataDownloadManager.getInstance())
                .map(BaseAPIResponse::from);
    }

}
