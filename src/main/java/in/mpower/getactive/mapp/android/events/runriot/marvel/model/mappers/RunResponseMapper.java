/*
 * Turns a server RunUserResponse into a UserState, reusing the caller's existing state object when
 * one is given and creating a new one otherwise. One variant takes the start time from the server,
 * and also distance and duration when present. The other restarts the run from the device clock
 * with zero progress.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.model.mappers;

import in.mpower.getactive.mapp.android.events.runriot.model.RunUserResponse;
import in.mpower.getactive.mapp.android.events.runriot.model.UserState;

public class RunResponseMapper {

    public static UserState mapToUserState(RunUserResponse response, UserState existingUserState
            , String eventId, String runId) {
        // The existing object is changed in place and returned, so the caller's reference sees the
        // new values; response must be non-null.
        UserState userState = existingUserState;
        if (userState == null) userState = new UserState();

        userState.setRunId(runId);
        userState.setEventId(eventId);
        userState.setEventDistance(response.getEventDistance());
        userState.setStatus(response.getStatus());
        userState.setRunStartTime(response.getStartTime());

        //if server has distance and time, overwrite the local values
        if (response.getDistanceCovered() != null) {
            userState.setDistCovered(response.getDistanceCovered().intValue());
        }
        if (response.getDuration() != null) {
            userState.setDuration(response.getDuration());
        }

        return userState;
    }

    public static UserState mapToUserStateWithoutServer(RunUserResponse response, UserState existingUserState
            , String eventId, String runId) {
        UserState userState = existingUserState;
        if (userState == null) userState = new UserState();

        userState.setRunId(runId);
        userState.setEventId(eventId);
        userState.setStatus(response.getStatus());
        userState.setEventDistance(response.getEventDistance());
        // Start time comes from the device clock rather than the response, and progress is zeroed
        // below, so any distance or duration in the response is ignored.
        userState.setRunStartTime(System.currentTimeMillis());

        //reset distance and time
        userState.setDistCovered(0);
        userState.setDuration(0L);

        return userState;
    }

}
