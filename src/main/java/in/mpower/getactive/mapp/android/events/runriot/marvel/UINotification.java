/*
 * Turns each RunProgressEvent into an "update" broadcast. consume derives a progress value through
 * RunriotUtils.getProgress from the status, the distance covered and the event distance.
 * updateBroadcastNotificationProgress then packs that value with the raw figures into extras and
 * sends them through BroadcastManager.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel;

import android.content.Intent;

import in.mpower.getactive.mapp.android.common.utils.BroadcastManager;
import in.mpower.getactive.mapp.android.events.runriot.RunriotUtils;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;

/***
 * This consumer will forward messages from {@link RunManager} to the UI via Broadcast
 */

public class UINotification implements RunProgressEventConsumer {

    @Override
    public void consume(RunProgressEvent runProgressEvent) {
        updateBroadcastNotificationProgress(
                runProgressEvent.getTimeElapsed(),
                runProgressEvent.getDistance(),
                RunriotUtils.getProgress(runProgressEvent.getRunStatus(), runProgressEvent.getDistance(), runProgressEvent.getEventDistance()),
                runProgressEvent.getEventDistance(), runProgressEvent.getRunStatus());
    }

    private void updateBroadcastNotificationProgress(long elapsedTime, double distanceCovered
            , int progress, Integer distance, RunStatus status) {
        Intent intent = new Intent();
        intent.setAction("update");
        intent.putExtra("timeElapsed", elapsedTime);
        intent.putExtra("distanceCovered", distanceCovered);
        intent.putExtra("progress", progress);
        // The Integer argument selects the Serializable overload of putExtra, so a null distance
        // is stored as null rather than unboxed.
        intent.putExtra("eventDistance", distance);
        // The status is sent as its enum name, so a receiver gets a String; a null status throws
        // NullPointerException here.
        intent.putExtra("status", status.name());
        BroadcastManager.sendBroadcast(intent);
    }
}
