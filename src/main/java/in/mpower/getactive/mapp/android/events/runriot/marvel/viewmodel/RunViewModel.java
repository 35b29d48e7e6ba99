/*
 * Drives the screen for one group-run event. Each action (initial fetch, register, start,
 * count-down done, abandon) asks RunManager for a response stream, runs it on an I/O thread,
 * observes it on the main thread, and passes each result to applychangestoUi. That method combines
 * the user's run status with the event's clock-based status and posts the data to at most one of
 * several LiveData streams, which the UI reads through read-only getters. A separate string stream
 * carries progress flags around each request. While a race is running, one long-lived progress
 * subscription feeds the same routing, and its Disposable is released in onCleared.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.viewmodel;

import android.app.Activity;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.events.runriot.marvel.RunManager;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunData;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.UserInteractionResponse;
import in.mpower.getactive.mapp.android.events.runriot.model.GroupRunEventDetails;
import in.mpower.getactive.mapp.android.events.runriot.model.RunEventPersistance;
import in.mpower.getactive.mapp.android.events.runriot.model.UserRunDetails;
import in.mpower.getactive.mapp.android.events.runriot.model.UserState;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.atomic.AtomicBoolean;

public class RunViewModel extends ViewModel
{
    /**
     * State streams filled only through postValue, mostly from applychangestoUi; which stream gets
     * a value depends on the pair (user status, event status), e.g. REGISTER with an event not yet
     * started goes to registerNotStarted.
     */
    private MutableLiveData<RunData> registerNotStartedDataMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<RunData> registerStartedDataMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<RunData> preRegisterNotStartedDataMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<RunData> preRegisterStartedDataMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<RunData> startedDataMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<RunData> finishedDataMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<RunData> abandonedDataMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<RunData> timedOutDataMutableLiveData = new MutableLiveData<>();
    /**
     * Carries string flags rather than a boolean: "true" before a fetch, register or abandon,
     * "start" before startRace, and "false" once any request's onNext or onError arrives.
     */
    private MutableLiveData<String> progressMutableLiveData = new MutableLiveData<>();

    private boolean isSubscribedToInProgressEvents = false;

    /**
     * Replaced on every loadData call, so it only ever refers to the observer of the most recent
     * fetch.
     */
    private Observer<UserInteractionResponse<RunData>> runDataObserver;
    /**
     * Starts at 5; the class itself only stores it and exposes it through getCountDownTime and
     * setCountDownTime.
     */
    private int countDownTime = 5;
    /**
     * Set once the race-progress subscription is made and reset when it fails, so at most one such
     * subscription is live at a time and the next call after a failure subscribes again.
     */
    private AtomicBoolean notSubscribe = new AtomicBoolean(false);
    /**
     * Null until the race-progress subscription's onSubscribe runs; onCleared disposes it when
     * present.
     */
    private Disposable raceProgressDisposable;
    private String eventId;
    /**
     * Must be an Activity: showToast casts it to Activity to reach runOnUiThread.
     */
    private Context context;


    /**
     * Starts the first fetch right away, so a freshly built instance already has a request in
     * flight.
     */
    public RunViewModel(Context context, String eventId)
    {
        this.eventId = eventId;
        this.context = context;
        loadData();
    }

    /**
     * Can be called again to refresh; each call builds a new observer and starts a new fetchData
     * subscription.
     */
    public void loadData()
    {
        // Posted before the fetch so the UI can show progress. onNext and onError reset it to "false".
        progressMutableLiveData.postValue("true");
        runDataObserver = new Observer<UserInteractionResponse<RunData>>()
        {
            @Override
            public void onSubscribe(Disposable d)
            {

            }

            @Override
            public void onNext(UserInteractionResponse<RunData> runDataUserInteractionResponse)
            {
                progressMutableLiveData.postValue("false");
                applychangestoUi(runDataUserInteractionResponse);
            }

            @Override
            public void onError(Throwable e)
            {
                progressMutableLiveData.postValue("false");
            }

            @Override
            public void onComplete()
            {

            }
        };

        // subscribeOn moves the fetch to the I/O scheduler, and observeOn delivers onNext and
        // onError on the main thread, where applychangestoUi runs.
        RunManager.getRunManager(context, eventId).fetchData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(runDataObserver);


    }

    /**
     * Routes one response into the state streams. Failed responses stop at ifErrorThenReact. For
     * successful ones, the user status picks the branch and the event status picks the stream
     * inside it; a status with no case, or an event status matching none of the three checks,
     * posts nothing.
     */
    private void applychangestoUi(UserInteractionResponse<RunData> runDataUserInteractionResponse)
    {
        if (ifErrorThenReact(runDataUserInteractionResponse))
        {
            //handled error
            return;
        }
        // Recomputed from the current time on every call, so the same event details can go to a
        // NOT_STARTED stream now and a STARTED stream after the start time passes.
        UserRunDetails.EventStatus eventStatus = runDataUserInteractionResponse.getData().getGroupRunEventDetails().getEventStatus(System.currentTimeMillis());
        switch (runDataUserInteractionResponse.getData().getUserState().getStatus())
        {
            case NOT_REGISTERED:
                // NOT_REGISTERED passes the received RunData object on as is; only its destination
                // stream varies with event status.
                RunData runData = runDataUserInteractionResponse.getData();
                if (eventStatus.equals(UserRunDetails.EventStatus.NOT_STARTED))
                {
                    preRegisterNotStartedDataMutableLiveData.postValue(runData);
                }
                else if (eventStatus.equals(UserRunDetails.EventStatus.STARTED))
                {
                    preRegisterStartedDataMutableLiveData.postValue(runData);
                }
                else if (eventStatus.equals(UserRunDetails.EventStatus.ENDED))
                {
                    timedOutDataMutableLiveData.postValue(runDataUserInteractionResponse.getData());
                }
                break;
            case REGISTER:
                // REGISTER posts a new RunData that carries just the event details and the user
                // state copied from the response.
                RunData runData1 = new RunData();
                runData1.setGroupRunEventDetails(runDataUserInteractionResponse.getData().getGroupRunEventDetails());
                runData1.setUserState(runDataUserInteractionResponse.getData().getUserState());

                if (eventStatus.equals(UserRunDetails.EventStatus.NOT_STARTED))
                {
                    registerNotStartedDataMutableLiveData.postValue(runData1);
                }
                else if (eventStatus.equals(UserRunDetails.EventStatus.STARTED))
                {
                    registerStartedDataMutableLiveData.postValue(runData1);
                }
                else if (eventStatus.equals(UserRunDetails.EventStatus.ENDED))
                {
                    timedOutDataMutableLiveData.postValue(runDataUserInteractionResponse.getData());
                }
                break;
            case START:
            case IN_PROGRESS:
                // Called before the post on every START or IN_PROGRESS result, including those
                // coming from the progress stream itself; the notSubscribe flag keeps those repeat
                // calls from opening a second subscription.
                subscribeForRaceProgress();
                startedDataMutableLiveData.postValue(runDataUserInteractionResponse.getData());
                break;
            case FINISH:
                finishedDataMutableLiveData.postValue(runDataUserInteractionResponse.getData());
                break;
            case ABANDON:
                preRegisterStartedDataMutableLiveData.postValue(runDataUserInteractionResponse.getData());
                break;
            case TIMED_OUT:
                timedOutDataMutableLiveData.postValue(runDataUserInteractionResponse.getData());
                break;
        }
    }

    /**
     * Opens the RunManager race-progress stream at most once while the flag is set, keeps its
     * Disposable for onCleared, and sends each update through applychangestoUi.
     */
    private void subscribeForRaceProgress()
    {
        if (!notSubscribe.get())
        {
            notSubscribe.set(true);
            RunManager.getRunManager(context, eventId).subscribeForRace()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<UserInteractionResponse<RunData>>()
                    {
                        @Override
                        public void onSubscribe(Disposable d)
                        {
                            // Kept so onCleared can end this long-lived stream when the ViewModel
                            // is destroyed.
                            raceProgressDisposable = d;
                        }

                        @Override
                        public void onNext(UserInteractionResponse<RunData> runDataUserInteractionResponse)
                        {
                            // Progress updates take the same route as fetch results, so a status
                            // change such as FINISH or TIMED_OUT arriving here moves the UI to
                            // that stream.
                            applychangestoUi(runDataUserInteractionResponse);
                        }

                        @Override
                        public void onError(Throwable e)
                        {
                            notSubscribe.set(false);
                        }

                        @Override
                        public void onComplete()
                        {

                        }
                    });
        }
    }

    /**
     * Returns true for every unsuccessful response, which tells applychangestoUi to stop. Only
     * GPS_LOCATION_NOT_FOUND, SERVER_ERROR and NO_INTERNET show a toast; any other error type is
     * consumed with no message. Returns false only when isSuccess is true.
     */
    private boolean ifErrorThenReact(UserInteractionResponse<RunData> runDataUserInteractionResponse)
    {
        if (!runDataUserInteractionResponse.isSuccess())
        {
            switch (runDataUserInteractionResponse.getErrorType())
            {
                case GPS_LOCATION_NOT_FOUND:
                    //show toast
                    showToast("GPS location not available, please come under open sky.");
                    return true;
                case SERVER_ERROR:
                    // Shows the server's user-facing message when there is one, and the generic
                    // fallback text when it is null.
                    showToast(runDataUserInteractionResponse.getUserErrorDisplayMsg() == null ? "Something went wrong , Please try again later " : runDataUserInteractionResponse.getUserErrorDisplayMsg());
                    return true;
                case NO_INTERNET:
                    showToast("Please connect to Internet !");
                    return true;
            }
            return true;
        }

        return false;
    }

    /**
     * Posts the toast through Activity.runOnUiThread, so it is safe to call from either thread; it
     * throws ClassCastException if context is not an Activity.
     */
    private void showToast(final String msg)
    {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Reports the end of the count-down to RunManager and routes the reply. Unlike the other
     * actions it posts no busy flag first, but it still resets progress to "false" on reply or
     * error.
     */
    public void countDownDone()
    {
        RunManager.getRunManager(context, eventId).countDownDone()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserInteractionResponse<RunData>>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {

                    }

                    @Override
                    public void onNext(UserInteractionResponse<RunData> runDataUserInteractionResponse)
                    {
                        progressMutableLiveData.postValue("false");
                        applychangestoUi(runDataUserInteractionResponse);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        progressMutableLiveData.postValue("false");
                    }

                    @Override
                    public void onComplete()
                    {

                    }
                });
    }

    /**
     * Posts "start" rather than "true" as the busy flag, so observers can tell a race start apart
     * from other pending requests.
     */
    public void startRace(String source)
    {
        progressMutableLiveData.postValue("start");
        RunManager.getRunManager(context, eventId).startRace(source).
                subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserInteractionResponse<RunData>>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {

                    }

                    @Override
                    public void onNext(UserInteractionResponse<RunData> runDataUserInteractionResponse)
                    {
                        progressMutableLiveData.postValue("false");
                        applychangestoUi(runDataUserInteractionResponse);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        progressMutableLiveData.postValue("false");
                    }

                    @Override
                    public void onComplete()
                    {

                    }
                });
    }

    /**
     * Registers the user through RunManager; a successful reply usually carries REGISTER status
     * and lands in one of the register streams.
     */
    public void registerRace(String source)
    {
        progressMutableLiveData.postValue("true");
        RunManager.getRunManager(context, eventId).registerRace(source)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserInteractionResponse<RunData>>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {

                    }

                    @Override
                    public void onNext(UserInteractionResponse<RunData> runDataUserInteractionResponse)
                    {
                        progressMutableLiveData.postValue("false");
                        applychangestoUi(runDataUserInteractionResponse);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        progressMutableLiveData.postValue("false");
                    }

                    @Override
                    public void onComplete()
                    {

                    }
                });

    }

    /**
     * Only the race-progress subscription's Disposable is kept, so that is the only stream ended
     * here, before the framework clean-up in super.onCleared.
     */
    @Override
    protected void onCleared()
    {
        if (raceProgressDisposable != null)
        {
            raceProgressDisposable.dispose();
        }
        super.onCleared();
    }

    public int getCountDownTime()
    {
        return countDownTime;
    }

    public void setCountDownTime(int countDownTime)
    {
        this.countDownTime = countDownTime;
    }

    /**
     * Resets the given run locally to NOT_REGISTERED without a RunManager call. It posts to the
     * matching pre-register stream, then routes the same object through applychangestoUi, so
     * observers can receive it twice.
     */
    public void changeRace(RunData raceDta)
    {
        // Taken before the status is overwritten. It depends only on the event details and the
        // clock, not on the user status.
        UserRunDetails.EventStatus eventStatus = raceDta.getGroupRunEventDetails().getEventStatus(System.currentTimeMillis());


        // Modifies the caller's UserState object in place, so every other holder of this RunData
        // sees NOT_REGISTERED too.
        raceDta.getUserState().setStatus(RunStatus.NOT_REGISTERED);

        UserInteractionResponse<RunData> runDataUserInteractionResponse = new UserInteractionResponse<RunData>(raceDta);
        if (eventStatus.equals(UserRunDetails.EventStatus.NOT_STARTED))
        {
            preRegisterNotStartedDataMutableLiveData.postValue(raceDta);
        }
        else if (eventStatus.equals(UserRunDetails.EventStatus.STARTED))
        {
            preRegisterStartedDataMutableLiveData.postValue(raceDta);
        }
        applychangestoUi(runDataUserInteractionResponse);

    }

    /**
     * Asks RunManager to abandon the run and routes the reply like every other action; progress
     * goes "true" first and back to "false" on reply or error.
     */
    public void abandonRace(String source)
    {
        progressMutableLiveData.postValue("true");
        RunManager.getRunManager(context, eventId).abandonRace(source).
                subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserInteractionResponse<RunData>>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {

                    }

                    @Override
                    public void onNext(UserInteractionResponse<RunData> runDataUserInteractionResponse)
                    {
                        progressMutableLiveData.postValue("false");
                        applychangestoUi(runDataUserInteractionResponse);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        progressMutableLiveData.postValue("false");
                    }

                    @Override
                    public void onComplete()
                    {

                    }
                });

    }


    /**
     * The getters return the mutable streams typed as LiveData, so observers can read them but
     * cannot post to them.
     */
    public LiveData<RunData> getRegisterNotStartedDataMutableLiveData()
    {
        return registerNotStartedDataMutableLiveData;
    }

    public LiveData<RunData> getRegisterStartedDataMutableLiveData()
    {
        return registerStartedDataMutableLiveData;
    }

    public LiveData<RunData> getPreRegisterNotStartedDataMutableLiveData()
    {
        return preRegisterNotStartedDataMutableLiveData;
    }

    public LiveData<RunData> getPreRegisterStartedDataMutableLiveData()
    {
        return preRegisterStartedDataMutableLiveData;
    }

    public LiveData<RunData> getAbandonedDataMutableLiveData()
    {
        return abandonedDataMutableLiveData;
    }

    public LiveData<RunData> getFinishedDataMutableLiveData()
    {
        return finishedDataMutableLiveData;
    }

    public LiveData<RunData> getTimedOutDataMutableLiveData()
    {
        return timedOutDataMutableLiveData;
    }

    public LiveData<String> getProgressMutableLiveData()
    {
        return progressMutableLiveData;
    }

    public LiveData<RunData> getStartedDataMutableLiveData() {
        return startedDataMutableLiveData;
    }

    /**
     * Rebuilds the run data from stored state for this event id instead of calling the server.
     * NOT_REGISTERED and REGISTER post to their started stream and then go through
     * applychangestoUi; TIMED_OUT is handed to RunManager; any other status does nothing.
     */
    public void changeStatus()
    {
        UserState userState = UserState.getUserStateFromEventId(eventId);
        GroupRunEventDetails groupRunEventDetails = RunEventPersistance.get(eventId);
        RunData runData = new RunData(userState, groupRunEventDetails, false);

        // userState must be non-null and have a status here, since getStatus is called and
        // compared without a null check.
        if (userState.getStatus().equals(RunStatus.NOT_REGISTERED)) {
            preRegisterStartedDataMutableLiveData.postValue(runData);
            applychangestoUi(new UserInteractionResponse<>(runData));

        } else if (userState.getStatus().equals(RunStatus.REGISTER)) {
            registerStartedDataMutableLiveData.postValue(runData);
            applychangestoUi(new UserInteractionResponse<RunData>(runData));
        } else if (userState.getStatus().equals(RunStatus.TIMED_OUT)) {
            // No stream is posted on this path; any UI change must come from RunManager's own
            // handling of the data.
            RunManager.getRunManager(context, eventId).changeStatus(runData);
        }
    }
}
