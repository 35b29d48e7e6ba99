/*
 * Holds the point entries earned in one session and merges repeated entries of the same kind into
 * a single line.
 */
package in.mpower.getactive.mapp.android.activity.points.Data;

import java.util.ArrayList;
import java.util.List;

public class SessionPointsData {
    List<PointInfo> pointDataList = new ArrayList<>();
    Long sessionTime;

    public void setPointDataList(List<PointInfo> pointDataList) {
        this.pointDataList = pointDataList;
    }

    public void setSessionTime(Long sessionTime) {
        this.sessionTime = sessionTime;
    }

    public Long getSessionTime() {
        return sessionTime;
    }

    public List<PointInfo> getPointDataList() {
        return pointDataList;
    }

    /**
     * Entries match when both type and description are equal; a match has its points increased,
     * otherwise the new entry is appended. Example: an existing STEPS "Daily steps" entry of 10
     * plus an added one of 5 becomes a single entry of 15. A null type or description on a stored
     * entry makes the comparison throw.
     */
    public void addPointInfo(PointInfo info) {
        PointInfo toBeUpdated = null;
        for (PointInfo pointInfo : pointDataList) {
            if (pointInfo.getType().equals(info.getType()) && pointInfo.getPointDesc().equals(info.getPointDesc())) {
                toBeUpdated = pointInfo;
            }
        }
        if (toBeUpdated == null) {
            pointDataList.add(info);
        } else {
            toBeUpdated.setPoints(toBeUpdated.getPoints() + info.getPoints());
        }

    }

}
