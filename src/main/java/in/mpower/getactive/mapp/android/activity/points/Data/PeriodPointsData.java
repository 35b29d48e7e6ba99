/*
 * Groups the sessions of one period with the period's timestamp and point total.
 */
package in.mpower.getactive.mapp.android.activity.points.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PeriodPointsData {
    List<SessionPointsData> sessionPointsDataList = new ArrayList<>();
    Long dateTime;
    Long points;

    public void setDateTime(Long dateTime) {
        this.dateTime = dateTime;
    }

    public void setPoints(Long points) {
        this.points = points;
    }

    public void setSessionPointsDataList(List<SessionPointsData> sessionPointsDataList) {
        this.sessionPointsDataList = sessionPointsDataList;
    }

    public Long getDateTime() {
        return dateTime;
    }

    public Long getPoints() {
        return points;
    }

    /**
     * Sorts the stored list in place, newest session first, on every call: sessions at 300 and 500
     * come back as 500, 300. A null session time in the list makes the comparison throw.
     */
    public List<SessionPointsData> getSessionPointsDataList() {
        Collections.sort(sessionPointsDataList, new Comparator<SessionPointsData>() {
            @Override
            public int compare(SessionPointsData o1, SessionPointsData o2) {
                return o2.getSessionTime().compareTo(o1.getSessionTime());
            }
        });
        return sessionPointsDataList;
    }
}
