/*
 * Coordinates a user's part in a group run for one event. It restores or fetches the user's state,
 * sends register, start and abandon requests to the server, and turns each resulting state into UI
 * responses and side effects. Each entry point builds a RunData from the stored UserState and
 * event details, or from a server reply that it saves first. The RunData then goes through
 * processAndEmitData, which switches on the run status to emit, start or stop RunService, pass
 * progress events to RunInProgressEventManager and push stored points through
 * RunProgressServerSender. Server calls run on the io scheduler and deliver on the main thread;
 * one instance per event id is held statically.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunData;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.UserInteractionResponse;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.mappers.RunResponseMapper;
import in.mpower.getactive.mapp.android.events.runriot.model.GPSLocationInfo;
import in.mpower.getactive.mapp.android.events.runriot.model.GroupRunEventDetails;
import in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance;
import in.mpower.getactive.mapp.android.events.runriot.model.RunRequest;
import in.mpower.getactive.mapp.android.events.runriot.model.RunUserResponse;
import in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatus;
import in.mpower.getactive.mapp.android.events.runriot.model.ServerUserRunStatusMapper;
import in.mpower.getactive.mapp.android.events.runriot.model.UserGroupRunStatusResp;
import in.mpower.getactive.mapp.android.events.runriot.model.UserState;
import in.mpower.getactive.mapp.android.events.runriot.service.GPSLocationService;
import in.mpower.getactive.mapp.android.events.runriot.service.RunriotAPIService;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmResults;

public class RunManager {

    private static final java.lang.String LOG_TAG = "RUNRIOT_RunManager";
    /**
     * Shared instance; getRunManager replaces it whenever a different event id is requested.
     */
    private static RunManager runManager;
    private final Context context;
    private final RunriotAPIService runriotAPIService;
    final String eventId;
    /**
     * Set once a START or IN_PROGRESS state is processed and never reset in this class; after
     * that, notifyServiceStared does nothing.
     */
    private boolean serviceStart = false;
    /**
     * Emitter of the most recent subscribeForRace subscriber, used by notifyInProgressRaceStatus
     * and changeStatus. While it is null, processAndEmitData skips emitting and runs only its side
     * effects.
     */
    private ObservableEmitter<UserInteractionResponse<RunData>> uiEmitter;
    private GPSLocationService gpsLocationService;
    /**
     * True between a successful start reply and countDownDone; while true, a START status is kept
     * as START instead of being promoted to IN_PROGRESS.
     */
    boolean countDownStarted = false;
    private RealmResults<UserState> userStates;
    private boolean isRealmlistenerAdded;
    Realm realm;

    private RunManager(Context context, String eventId) {
        this.context = context;
        runriotAPIService = RunriotAPIService.getInstance();
        this.eventId = eventId;
        gpsLocationService = GPSLocationService.getInstance(context);

    }


    /**
     * The first call creates the instance. A later call with the same event id returns it
     * unchanged, keeping the original context, and a different id builds a new one.
     */
    public static RunManager getRunManager(Context context, String eventId) {
        if (runManager == null) {
            runManager = new RunManager(context, eventId);
        }
        if (!runManager.eventId.equals(eventId)) {
            runManager = new RunManager(context, eventId);
        }
        return runManager;
    }

    /**
     * Returns null if the other overload has never been called.
     */
    public static RunManager getRunManager() {
        return runManager;
    }


    /**
     * Reloads the stored state and processes it with no emitter, so only the side effects for its
     * status run: for example, the service start and progress event for an in-progress run.
     */
    public void notifyServiceStared() {
        if (serviceStart) return;

        UserState userState = UserState.getUserStateFromEventId(eventId);
        GroupRunEventDetails groupRunEventDetails = RunEventPersistance.get(eventId);
        RunData runData = new RunData(userState, groupRunEventDetails, false);
        processAndEmitData(runData, null);
    }

    public Observable<UserInteractionResponse<RunData>> subscribeForRace() {
        // Each subscription overwrites uiEmitter, so only the latest subscriber receives later
        // updates; nothing is emitted at subscription time.
        return Observable.create(emitter -> uiEmitter = emitter);
    }

    /**
     * Local state wins over the server. Only when no UserState is stored for the event does it
     * check connectivity, emitting NO_INTERNET when offline or fetching from the server otherwise.
     */
    public Observable<UserInteractionResponse<RunData>> fetchData() {
        return Observable.create((ObservableEmitter<UserInteractionResponse<RunData>> emitter) -> {
            UserState userState = UserState.getUserStateFromEventId(eventId);
            if (userState != null) {

                GroupRunEventDetails groupRunEventDetails = RunEventPersistance.get(userState.getEventId());
                RunData runData = new RunData(userState, groupRunEventDetails, false);
                processAndEmitData(runData, emitter);
            } else {
                if (!AndroidUtils.isOnline(context)) {
                    emitter.onNext(new UserInteractionResponse(RunErrorType.NO_INTERNET));
                } else {
                    fetchFromServerAndProcess(emitter);
                }
            }
        });
    }

    /**
     * Asks the server for the user's status in this event. On success it saves the event details,
     * builds and saves a new UserState and a ServerUserRunStatus snapshot, then processes the
     * result.
     */
    private void fetchFromServerAndProcess(ObservableEmitter<UserInteractionResponse<RunData>> emitter) {
        runriotAPIService.getRunriotEventStatus(eventId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserGroupRunStatusResp>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(UserGroupRunStatusResp userGroupRunStatusResp) {

                        // An error reply emits the server's display message and saves nothing.
                        if (userGroupRunStatusResp.isError()) {
                            emitter.onNext(new UserInteractionResponse(RunErrorType.SERVER_ERROR, userGroupRunStatusResp.getUserDisplayMsg()));
                            return;
                        }

                        GroupRunEventDetails eventDetails = userGroupRunStatusResp.getEventDetails();
                        RunEventPersistance.save(eventDetails);

                        UserState userState = new UserState();
                        userState.setRunId(userGroupRunStatusResp.getRunId());
                        userState.setEventId(userGroupRunStatusResp.getEventDetails().getId());
                        // Optional numbers are copied only when present, so missing ones keep the
                        // UserState defaults. Distance passes through intValue and is truncated:
                        // 1234.7 becomes 1234.
                        if (userGroupRunStatusResp.getDistanceCovered() != null) {
                            userState.setDistCovered(userGroupRunStatusResp.getDistanceCovered().intValue());
                        }
                        if (userGroupRunStatusResp.getDuration() != null) {
                            userState.setDuration(userGroupRunStatusResp.getDuration().longValue());
                        }
                        if (userGroupRunStatusResp.getEventDistance() != null) {
                            userState.setEventDistance(userGroupRunStatusResp.getEventDistance());
                        }
                        userState.setStatus(userGroupRunStatusResp.getStatus());
                        userState.setRunStartTime((userGroupRunStatusResp.getStartTime()));
                        userState.save();

                        RunData runData = new RunData(userState, userGroupRunStatusResp.getEventDetails(), false);


                        // The server's view is stored apart from the local UserState;
                        // processAndEmitData compares against it for end states to decide
                        // isSynced.
                        ServerUserRunStatus serverUserRunStatus = ServerUserRunStatusMapper.mapFromGetStatusResponse(userGroupRunStatusResp);
                        serverUserRunStatus.save();

                        processAndEmitData(runData, emitter);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures are sent as a normal onNext item with no message, so the stream
                        // is not ended and subscribers handle errors in onNext.
                        emitter.onNext(new UserInteractionResponse(RunErrorType.SERVER_ERROR));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * Central dispatcher for every path. The emitter may be null, in which case only the side
     * effects run. Statuses not listed fall to default and do nothing.
     */
    final void processAndEmitData(RunData runData, ObservableEmitter<UserInteractionResponse<RunData>> emitter) {
        UserState userState = runData.getUserState();

        switch (userState.getStatus()) {

            // Before the run starts, the data is marked synced and only emitted; no service,
            // tracking or point upload is started.
            case NOT_REGISTERED:
            case REGISTER:
            case NOT_STARTED:
                runData.setIsSynced(true);
                if (emitter != null) {
                    emitter.onNext(new UserInteractionResponse(runData));
                }
                break;
            case START:
            case IN_PROGRESS:
                serviceStart=true;
                // A START state is promoted to IN_PROGRESS and saved unless a count-down is
                // running. After startRace, START stays until countDownDone clears the flag and
                // reprocesses, which then promotes it.
                if (!countDownStarted && userState.getStatus()== RunStatus.START) {
                    userState.setStatus(RunStatus.IN_PROGRESS);
                    userState.save();
                }
                if (emitter != null) {
                    emitter.onNext(new UserInteractionResponse(runData));
                }

                // The event id is written to the "eventidsave" preferences under "eventid" before
                // RunService is started for the same event.
                SharedPreferences spf = context.getSharedPreferences("eventidsave", Context.MODE_PRIVATE);
                spf.edit().putString("eventid", eventId).apply();
                RunService.startService(context,eventId);
                // The event is built after the promotion above, so it carries IN_PROGRESS when
                // promoted. A START during count-down starts no tracker and is dropped by
                // RunInProgressEventManager unless a race is already running there.
                RunProgressEvent runProgressEvent = new RunProgressEvent(userState.getStatus(), userState.getDistCovered(), userState.getDuration(), userState.getEventDistance(), userState.getEventId(), userState.getRunId());
                RunInProgressEventManager.getInstance(context, userState.getRunId()).handleEvent(runProgressEvent);
                // Pending points are sent with a null emitter, so their result is not passed to
                // the subscriber.
                RunProgressServerSender.sendPointsToServer(context, userState, null);
                break;
            case FINISH:
            case ABANDON:
            case TIMED_OUT:
                ServerUserRunStatus serverUserRunStatus = ServerUserRunStatus.get(eventId);
                // isSynced becomes true when the server snapshot has the same status as the local
                // one, or when the run timed out locally while the server still shows
                // NOT_REGISTERED or REGISTER. Otherwise it keeps the value the RunData arrived
                // with: local FINISH against a server IN_PROGRESS stays unsynced.
                if (runData.getUserState().getStatus() == RunStatus.TIMED_OUT && serverUserRunStatus != null && (serverUserRunStatus.getStatus() == RunStatus.NOT_REGISTERED || serverUserRunStatus.getStatus() == RunStatus.REGISTER)) {
                    runData.setIsSynced(true);
                }
                if (serverUserRunStatus != null && serverUserRunStatus.getStatus().equals(runData.getUserState().getStatus())) {
                    runData.setIsSynced(true);
                }
                if (emitter != null) {
                    emitter.onNext(new UserInteractionResponse(runData));
                }
                // TIMED_OUT is not passed to the event manager. FINISH and ABANDON reach its
                // consumers, and whether its tracker stops depends on RunStatusChecker.isRaceDone.
                if (userState.getStatus() != RunStatus.TIMED_OUT) {
                    RunProgressEvent progressEvent = new RunProgressEvent(userState.getStatus(), userState.getDistCovered(), userState.getDuration(), userState.getEventDistance(), userState.getEventId(), userState.getRunId());
                    RunInProgressEventManager.getInstance(context, userState.getRunId()).handleEvent(progressEvent);
                }
                // The service is stopped for all three end states before remaining points are
                // sent, this time with the caller's emitter.
                RunService.stopService(context);
                RunProgressServerSender.sendPointsToServer(context, userState, emitter);

                break;
            default:
                break;
        }
    }


    /**
     * The distance check runs before the time check, so both can fire and TIMED_OUT overwrites
     * FINISH. For example, 10000 of 10000 covered after the event end is saved as FINISH, then as
     * TIMED_OUT, and processed as TIMED_OUT.
     */
    public void notifyInProgressRaceStatus(RunData runData) {
        if (runData.getUserState().getDistCovered() >= runData.getUserState().getEventDistance()) {
            RunStatus status = RunStatus.FINISH;
            runData.getUserState().setStatus(status).save();
        }
        if (System.currentTimeMillis() > runData.getGroupRunEventDetails().getEnd()) {
            RunStatus status = RunStatus.TIMED_OUT;
            runData.getUserState().setStatus(status).save();
        }
        processAndEmitData(runData, uiEmitter);
    }

    /**
     * The request is built inside Observable.create, so each subscription sends a new register
     * request.
     */
    public Observable<UserInteractionResponse<RunData>> registerRace(String groupRunId) {
        return Observable.create(emitter -> registerRun(emitter, groupRunId));
    }


    /**
     * Sends a REGISTER request. On success it updates and saves the stored UserState through the
     * mapper, saves the server snapshot and, if the reply status is an end state, deletes the
     * run's stored GPS points before processing.
     */
    private void registerRun(ObservableEmitter<UserInteractionResponse<RunData>> emitter, String groupRunId) {
        RunRequest request = new RunRequest(groupRunId, eventId, RunStatus.REGISTER);
        runriotAPIService.updateRunriotEvent(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RunUserResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(RunUserResponse response) {
                        //Parse response

                        if(response.isError()) {
                            emitter.onNext(new UserInteractionResponse(RunErrorType.SERVER_ERROR, response.getUserDisplayMsg()));
                            return;
                        }

                        // This stored object is changed by the mapper and then placed in the
                        // RunData, so the processed data reflects the reply.
                        UserState userState = UserState.getUserStateFromEventId(eventId);
                        RunResponseMapper.mapToUserStateWithoutServer(response, userState, eventId, groupRunId)
                                .save();

                        ServerUserRunStatus serverUserRunStatus = ServerUserRunStatusMapper.mapFromPostPlayResponse(groupRunId, eventId, response);
                        serverUserRunStatus.save();

                        GroupRunEventDetails groupRunEventDetails = RunEventPersistance.get(eventId);
                        RunData runData = new RunData(userState, groupRunEventDetails, false);
                        if(isRunDone(response.getStatus())) {
                            GPSLocationInfo.deleteAll(groupRunId);
                        }
                        processAndEmitData(runData,emitter);
                    }

                    @Override
                    public void onError(Throwable e) {
                        emitter.onNext(new UserInteractionResponse(RunErrorType.SERVER_ERROR));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * FINISH, TIMED_OUT and ABANDON count as done; every other status is not.
     */
    private boolean isRunDone(RunStatus runStatus) {
        return (runStatus == RunStatus.FINISH || runStatus == RunStatus.TIMED_OUT || runStatus == RunStatus.ABANDON);
    }


    /**
     * Checks connectivity and then the last known location; either failure emits an error and
     * sends no request. The location goes into the START request.
     */
    public Observable<UserInteractionResponse<RunData>> startRace(String groupRunId) {
        return Observable.create(emitter -> {
            if(!AndroidUtils.isOnline(context)) {
                emitter.onNext(new UserInteractionResponse<>(RunErrorType.NO_INTERNET));
                return;
            }
            Location location = gpsLocationService.getLastLocation();
            if(isGpsNotAvailable(location)) {
                emitter.onNext(new UserInteractionResponse<>(RunErrorType.GPS_LOCATION_NOT_FOUND));
                return;
            }
            RunRequest request = new RunRequest(groupRunId, eventId, RunStatus.START, location);

            runriotAPIService.updateRunriotEvent(request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<RunUserResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(RunUserResponse response) {
                            if(response.isError()) {
                                emitter.onNext(new UserInteractionResponse(RunErrorType.SERVER_ERROR, response.getUserDisplayMsg()));
                                return;
                            }

                            UserState userState = UserState.getUserStateFromEventId(eventId);
                            RunResponseMapper.mapToUserStateWithoutServer(response, userState, eventId, groupRunId)
                                    .save();

                            GroupRunEventDetails groupRunEventDetails = RunEventPersistance.get(eventId);
                            RunData runData = new RunData(userState, groupRunEventDetails, false);
                            // The flag is set before processing so the START reply is not promoted
                            // to IN_PROGRESS; it stays START until countDownDone.
                            countDownStarted = true;
                            processAndEmitData(runData, emitter);
                        }

                        @Override
                        public void onError(Throwable e) {
                            emitter.onNext(new UserInteractionResponse(RunErrorType.SERVER_ERROR));
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        });
    }


    /**
     * Each subscription sends its own abandon request.
     */
    public Observable<UserInteractionResponse<RunData>> abandonRace(String groupRunId) {
        return Observable.create(emitter -> abandonRun(emitter, groupRunId));
    }

    /**
     * Builds the request from the state stored under the group run id. The status is set to
     * ABANDON only in memory, and the request also carries the latest point, all points not yet
     * sent, and the totals.
     */
    private void abandonRun(ObservableEmitter<UserInteractionResponse<RunData>>  emitter, String groupRunId) {
        UserState userState = UserState.getUserState(groupRunId);
        userState.setStatus(RunStatus.ABANDON);

        GPSLocationInfo latestGPSLocationInfo = GPSLocationInfo.getLatestGPSLocationInfo(groupRunId);
        RunRequest runRequest = new RunRequest(userState, latestGPSLocationInfo,
                GPSLocationInfo.getAllNotSent(groupRunId));

        // Distance is cast to int for the request, truncating 4321.9 to 4321.
        runRequest.setTotalDistance((int) userState.getDistCovered());
        runRequest.setTotalDuration(userState.getDuration());
        runriotAPIService.updateRunriotEvent(runRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<RunUserResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(RunUserResponse response) {
                        if (response.isError()) {
                            // An error reply here only shows a long Toast with the enum name;
                            // nothing is emitted to the subscriber.
                            Toast.makeText(context, RunErrorType.ABANDON_SERVER_ERROR.name(), Toast.LENGTH_LONG).show();
                            return;
                        }

                        // A fresh UserState is filled from the reply, not the stored one loaded
                        // above.
                        UserState userState = new UserState();
                        //Map response to user state
                        RunResponseMapper.mapToUserStateWithoutServer(response, userState, eventId, groupRunId)
                                .save();

                        ServerUserRunStatus serverUserRunStatus = ServerUserRunStatusMapper.mapFromPostPlayResponse(groupRunId, eventId, response);
                        serverUserRunStatus.save();
                        // After a successful abandon, the snapshot is saved and then all stored
                        // points for the run are deleted.
                        GPSLocationInfo.deleteAll(groupRunId);

                        GroupRunEventDetails groupRunEventDetails = RunEventPersistance.get(eventId);
                        RunData runData = new RunData(userState, groupRunEventDetails, false);

                        processAndEmitData(runData, emitter);
                    }

                    @Override
                    public void onError(Throwable e) {
                        emitter.onNext(new UserInteractionResponse(RunErrorType.SERVER_ERROR));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Clears the count-down flag, then reprocesses the stored state so a START is promoted to
     * IN_PROGRESS and tracking starts.
     */
    public Observable<UserInteractionResponse<RunData>> countDownDone() {
        return Observable.create(emitter -> {

            countDownStarted = false;
            UserState userState = UserState.getUserStateFromEventId(eventId);
            GroupRunEventDetails groupRunEventDetails = RunEventPersistance.get(eventId);
            RunData runData = new RunData(userState, groupRunEventDetails, false);
            processAndEmitData(runData, emitter);

        });
    }

    /**
     * Stops the background service and, if an event manager instance exists, its tracking. The
     * uiEmitter and the serviceStart flag are left unchanged.
     */
    public void stop() {
        RunService.stopService(context);
        SharedPreferences spf = context.getSharedPreferences("eventidsave", Context.MODE_PRIVATE);
        spf.edit().remove("eventid");
        spf.edit().putString("eventid", eventId).apply();
        RunInProgressEventManager ip = RunInProgressEventManager.getInstance();
        if(ip != null) {
            ip.stop();
        }
    }

    /**
     * Runs caller-supplied data through the dispatcher and emits to the race subscriber, if any.
     */
    public void changeStatus(RunData data) {
        processAndEmitData(data, uiEmitter);
    }

    /**
     * Only a null location counts as unavailable; the age and accuracy of the fix are not checked.
     */
    private boolean isGpsNotAvailable(Location location) {
        return location == null;
    }
}
