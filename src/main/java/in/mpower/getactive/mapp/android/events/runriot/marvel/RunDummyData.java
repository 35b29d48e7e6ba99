/*
 * Builds a fixed, in-memory RunData for a given event id without calling the server or reading
 * storage. getRunData fills a UserState marked IN_PROGRESS at 5000 of a 10000 event distance. It
 * then attaches event details from getEventDetails, which fills its level map through
 * getRunLevelMap and getRunLevel.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel;

import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.events.data.RunRiotData;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunData;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;
import in.mpower.getactive.mapp.android.events.runriot.model.GroupRunEventDetails;
import in.mpower.getactive.mapp.android.events.runriot.model.UserState;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class RunDummyData {

    public static RunData getRunData(String eventId) {
        RunData runData = new RunData();

        UserState userState = new UserState();
        userState.setStatus(RunStatus.IN_PROGRESS);
        userState.setDistCovered(5000.0);
        userState.setEventId(eventId);
        userState.setEventDistance(10000);
        // Duration is set to the current epoch time in milliseconds, not to a span of elapsed
        // time.
        userState.setDuration(System.currentTimeMillis());

        GroupRunEventDetails eventDetails = getEventDetails(3, eventId);
        runData.setUserState(userState);
        runData.setGroupRunEventDetails(eventDetails);
        return runData;
    }

    @NonNull
    private static GroupRunEventDetails getEventDetails(int count, String eventId) {
        GroupRunEventDetails eventDetails = new GroupRunEventDetails();
        eventDetails.setStart(Timestamp.valueOf("2018-08-27 20:27:10.0").getTime());
        // The end time is one hour past the moment of the call (60 * 60 * 1000 = 3,600,000 ms), so
        // the event is still open when the data is built.
        eventDetails.setEnd(System.currentTimeMillis() + 60 * 60 * 1000);
        eventDetails.setRunLevelMap(getRunLevelMap(count));
        eventDetails.setDesc("dummy event ");
        eventDetails.setServerTime(System.currentTimeMillis());
        eventDetails.setId(eventId);
        return eventDetails;
    }

    private static Map<String, RunRiotData.RunLevel> getRunLevelMap(int count) {
        Map<String, RunRiotData.RunLevel> runLevelMap = new HashMap<>();
        // Levels are numbered from 1 to count inclusive: count 3 gives keys run1, run2 and run3
        // with distances 1000, 2000 and 3000, and count 0 or less gives an empty map.
        for (int i = 1 ; i <= count ; i++) {
            String levelId = "run" + i;
            runLevelMap.put(levelId, getRunLevel(levelId, i * 1000));
        }
        return runLevelMap;
    }


    /**
     * The level's run id and display name are both set to the same id string.
     */
    private static RunRiotData.RunLevel getRunLevel(String id, Integer distance) {
        RunRiotData.RunLevel eventLevel = new RunRiotData.RunLevel();
        eventLevel.setRunId(id);
        eventLevel.setDistance(distance);
        eventLevel.setName(id);
        return eventLevel;
    }
}
