/*
 * Uploads a run's buffered GPS points to the server in one batch and brings local storage in line
 * with the reply. sendPointsToServer returns early when the device is offline, when no latest
 * point is stored, or when the race is not done and fewer than ten unsent points are waiting.
 * Otherwise it builds a request from the user state and posts it on the io scheduler, then handles
 * the reply on the main thread. A successful reply during a run prunes old points. Once the race
 * is done, a successful reply saves the server's state, deletes all of the run's points and can
 * pass the final run data to an emitter.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel;

import android.content.Context;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunData;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.UserInteractionResponse;
import in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo;
import in.mpower.getactive.mapp.android.events.runriot.model.GroupRunEventDetails;
import in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance;
import in.mpower.getactive.mapp.android.events.runriot.model.RunRequest;
import in.mpower.getactive.mapp.android.events.runriot.model.RunUserResponse;
import in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatusMapper;
import in.mpower.getactive.mapp.android.events.runriot.model.UserState;
import in.mpower.getactive.mapp.android.events.runriot.service.RunriotAPIService;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import javax.annotation.Nullable;

public class RunProgressServerSender {

    /**
     * Fetched once when the class loads and shared by every call.
     */
    private static RunriotAPIService runriotAPIService = RunriotAPIService.getInstance();


    /**
     * The emitter may be null. It is only used once the race is done, to deliver either the final
     * RunData or the upload error.
     */
    public static void sendPointsToServer(Context mcontext, final UserState userState,@Nullable final ObservableEmitter<UserInteractionResponse<RunData>> emitter) {
        Context context=mcontext;
        if (!AndroidUtils.isOnline(context)) {
            return;
        }
        final String runId = userState.getRunId();
        final GPSLocationInfo lastGPSLocationInfo = GPSLocationInfo.getLatestGPSLocationInfo(userState.getRunId());
        if (lastGPSLocationInfo == null) {
            return;
        }
        // Batching rule: during a run, an upload waits until at least ten unsent points exist. For
        // example, 9 pending points return without a request and 10 go ahead. A finished race
        // uploads whatever is pending, even an empty or null list.
        List<GPSLocationInfo> allNotSent = GPSLocationInfo.getAllNotSent(userState.getRunId());
        if(!RunStatusChecker.isRaceDone(userState.getStatus())
                && (allNotSent==null || allNotSent.isEmpty() || allNotSent.size()<10)){
            return;
        }

        // The newest stored point goes into the request as the current location, alongside the
        // full unsent list.
        final RunRequest runRequest = new RunRequest(userState.getRunId(), userState.getEventId(), lastGPSLocationInfo);
        runRequest.setPointsCovered(allNotSent);
        runRequest.setStatus(userState.getStatus());

        // Distance is rounded to the nearest whole unit before narrowing to int, for example
        // 1234.5 becomes 1235.
        runRequest.setTotalDistance((int) Math.round(userState.getDistCovered()));
        runRequest.setTotalDuration(userState.getDuration());

        runriotAPIService.updateRunriotEvent(runRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RunUserResponse>() {

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(RunUserResponse runUserResponse) {
                        // An error flag in the reply leaves every point and all state untouched,
                        // so the next call sends these points again along with any newer ones.
                        if (runUserResponse.isError()) {
                            return;
                        }
                        // Only the latest point object is flagged as sent here; the rest of the
                        // pending list is cleared by the deletes below.
                        lastGPSLocationInfo.setSentToServer(true);
                        lastGPSLocationInfo.save();
                        // Update Local Records based on response
                        if(!RunStatusChecker.isRaceDone(runRequest.getStatus())){
                            // Pruning is keyed to the client-side time reported back in the reply,
                            // not to the list of points that this request carried.
                            GPSLocationInfo.deleteOlderEntries(runId, runUserResponse.getClientSideLastLocationTime());
                        }else{
                            // On finish, the server's final state is stored before all local
                            // points for the run are deleted. On success the emitter is notified
                            // only in this branch, and only when one was passed.
                            ServerUserRunStatusMapper.mapFromPostPlayResponse(userState.getEventId(),runId, runUserResponse).save();
                            GPSLocationInfo.deleteAll(runId);
                            if(emitter!=null){
                                GroupRunEventDetails groupRunEventDetails=RunEventPersistance.get(userState.getEventId());
                                RunData runData=new RunData(userState,groupRunEventDetails,true);
                                emitter.onNext(new UserInteractionResponse<>(runData));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // During a run, errors are dropped and the points stay stored for the next
                        // attempt. Only the final upload reports a failure, and only to an emitter
                        // that is still live.
                        if (emitter != null && !emitter.isDisposed() && RunStatusChecker.isRaceDone(runRequest.getStatus())) {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

}
