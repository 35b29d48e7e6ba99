/*
 * Sends the two requests for a run event: a GET for a group's run status by event id, and a POST
 * that sends a run update serialized to JSON. Both requests go through DataDownloadManager as an
 * Observable of DownloadStatus, which is then mapped to a typed response. A failed download is
 * delivered as an ordinary item whose error flag is set, so subscribers test that flag on each
 * response.
 */
package in.mpower.getactive.mapp.android.events.runriot.service;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager.DownloadRequest;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager.DownloadStatus;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.events.runriot.model.RunRequest;
import in.mpower.getactive.mapp.android.events.runriot.model.RunUserResponse;
import in.mpower.getactive.mapp.android.events.runriot.model.UserGroupRunStatusResp;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.io.UnsupportedEncodingException;

public class RunriotAPIService {
    private final static String LOG_TAG = "RUNRIOT";

    /**
     * Returns a new instance on every call; the class has no fields besides the log tag, so any
     * instance behaves the same.
     */
    public static RunriotAPIService getInstance() {
        return new RunriotAPIService();
    }

    public Observable<UserGroupRunStatusResp> getRunriotEventStatus(String eventId) {
        // The event id is appended to the URL as is, with no encoding.
        String queryUrl = "https://www.fitapp.example/api/run/status/group//" + eventId;
        return new DownloadRequest.Builder(queryUrl, null)
                        .asUserMode()
                        .asJSON(UserGroupRunStatusResp.class)
                        .method(HTTP_METHOD.GET)
                        .asObservable(DataDownloadManager.getInstance())
                        .map(new Function<DownloadStatus, UserGroupRunStatusResp>() {
                            @Override
                            public UserGroupRunStatusResp apply(DownloadStatus raceResponseDownloadStatus) throws Exception {
                                // On success the payload is cast to the class given to asJSON
                                // above. Otherwise a blank response is built with its error flag
                                // set, so a failed fetch reaches subscribers through onNext, not
                                // onError.
                                if (raceResponseDownloadStatus.isSuccess()) {
                                    return (UserGroupRunStatusResp) raceResponseDownloadStatus.data;
                                } else {
                                    UserGroupRunStatusResp userEventRunResponse = new UserGroupRunStatusResp();
                                    userEventRunResponse.setError(true);
                                    return userEventRunResponse;
                                }
                            }
                        });
    }


    public Observable<RunUserResponse> updateRunriotEvent(final RunRequest result) {
        try {
            // Serialization and UTF-8 encoding run at call time, before anything subscribes. A
            // failure here never reaches the Observable; it is logged and thrown to the caller
            // directly.
            final String runRequest = JSONAdapter.toJSON(result);
            DownloadRequest.Builder req = new DownloadRequest.Builder("https://www.fitapp.example/api/run/play", null)
                    .postData(runRequest.getBytes("UTF-8"))
                    .contentType("application/json")
                    .asUserMode()
                    .asJSON(RunUserResponse.class)
                    .method(HTTP_METHOD.POST);

            return req.asObservable(DataDownloadManager.getInstance())
                    .map(new Function<DownloadStatus, RunUserResponse>() {
                        @Override
                        public RunUserResponse apply(DownloadStatus runUserResponseDownloadStatus) throws Exception {
                            RunUserResponse response;
                            // Any parsed payload is kept even when the status is not a success,
                            // and it is then returned with the error flag set. With no payload, a
                            // blank response stands in.
                            if (runUserResponseDownloadStatus.data != null) {
                                response = (RunUserResponse) runUserResponseDownloadStatus.data;
                            } else {
                                response = new RunUserResponse();
                            }
                            // Copies the time of the request's current point onto the response,
                            // whether or not the call succeeded, so the reply carries the time of
                            // the last location that was sent. This step is skipped when the
                            // request has no current point.
                            if (result.getCurrentPoint() != null) {
                                response.setClientSideLastLocationTime(result.getCurrentPoint().getTime());
                            }
                            if (runUserResponseDownloadStatus.isSuccess()) {
                                return response;
                            } else {
                                response.setError(true);
                                return response;
                            }
                        }
                    });

        } catch (DataAdapterException | UnsupportedEncodingException e) {
            GALogger.error(LOG_TAG, " exception while building run builder request ", e);
            // Wraps the checked exceptions so the method signature stays unchecked; callers get
            // this exception synchronously from updateRunriotEvent.
            throw new RuntimeException(e);
        }
    }

}
