/*
 * Sends the progress events of one run to an audio consumer and a UI consumer, and starts or stops
 * the location producer that drives the run. One shared instance is kept per run id. handleEvent
 * creates and starts a producer on the first IN_PROGRESS event and drops events while no race is
 * active. It passes every other event to each consumer in registration order and calls stop once
 * RunStatusChecker reports the race done. stop clears the started flag and releases the producer,
 * so a later IN_PROGRESS event can start a fresh one.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel;

import android.content.Context;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.events.runriot.RunriotConstants;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;
import in.mpower.getactive.mapp.android.events.runriot.marvel.sim.GPSSimulator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class   RunInProgressEventManager {

    /**
     * Shared instance, replaced whenever getInstance is called with a different run id.
     */
    private static RunInProgressEventManager inProgressEventManager;
    private List<RunProgressEventConsumer> runEventHandlers;
    private RunProducer gpsTracker;
    private AtomicBoolean isRaceStarted = new AtomicBoolean(false);
    private Context context;
    private final String runId;

    private RunInProgressEventManager(Context context, String runId) {
        this.context = context;
        this.runEventHandlers = new ArrayList<>();
        // Consumers are registered in a fixed order, so audio handling runs before UI handling for
        // every event.
        runEventHandlers.add(new AudioNotification());
        runEventHandlers.add(new UINotification());
        this.runId = runId;
    }

    public static RunInProgressEventManager getInstance(Context context, String runId) {
        // A different run id replaces the held instance with a new one that has fresh consumers
        // and no producer.
        if(inProgressEventManager == null || !inProgressEventManager.runId.equals(runId)) {
            inProgressEventManager = new RunInProgressEventManager(context, runId);
        }
        return inProgressEventManager;
    }

    /**
     * Returns the instance last stored by the other overload, or null if none has been created;
     * RunManager.stop checks for null.
     */
    public static RunInProgressEventManager getInstance() {
        return inProgressEventManager;
    }

    public void handleEvent(RunProgressEvent event) {
        // Only an IN_PROGRESS event seen while no producer exists starts tracking. A FINISH or
        // ABANDON event that arrives first finds isRaceStarted false and is dropped below.
        if(event.getRunStatus() == RunStatus.IN_PROGRESS && gpsTracker == null) {
            isRaceStarted.set(true);
            gpsTracker = createRunProducer(event);
            gpsTracker.start();
        }

        if(!isRaceStarted.get()) {
            return;
        }

        for(RunProgressEventConsumer consumer : runEventHandlers) {
            consumer.consume(event);
        }
        // The null check on gpsTracker makes stop run once per started race, because stop sets it
        // back to null.
        if(RunStatusChecker.isRaceDone(event.getRunStatus()) && gpsTracker != null) {
            stop();
        }
    }

    public void stop() {
        isRaceStarted.set(false);
        if(gpsTracker != null) {
            gpsTracker.stop();
        }
        gpsTracker = null;
    }

    @NonNull
    private GpsTracker createRunProducer(RunProgressEvent event) {
        // RunriotConstants.isSimulated chooses between a GPSSimulator, which is given the whole
        // event, and a real GpsTracker, which is given only the event and run ids.
        return RunriotConstants.isSimulated(context) ?
                new GPSSimulator(context, event) :
                new GpsTracker(context, event.getEventId(), event.getRunId())
                ;
    }


}
