/*
 * The Gson-mapped body of the history call: the total check-in count, the total points and one
 * page of check-ins. CheckInAPIHandler stores all of these in Realm. When a field is absent from
 * the JSON, it keeps the default set here.
 */
package in.mpower.getactive.mapp.android.activity.checkIn.dataModel;

import java.util.ArrayList;
import java.util.List;

public class CheckInHistoryResponse {

    private int count = 0;

    private long totalPoints = 0;

    private List<CheckInData> userCheckInResponses = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public long getTotalPoints() {
        return totalPoints;
    }

    public List<CheckInData> getUserCheckInResponses() {
        return userCheckInResponses;
    }
}
