/*
 * Holds one line of earned points: a description, an amount and the kind of activity that earned
 * it.
 */
package in.mpower.getactive.mapp.android.activity.points.Data;

public class PointInfo {
    String pointDesc;
    long points;
    /**
     * Together with the description, this forms the key that SessionPointsData uses to merge
     * entries.
     */
    TXN_REFTYPE type;

    public PointInfo() {
    }

    public PointInfo(String pointDesc, long points, TXN_REFTYPE type) {
        this.pointDesc = pointDesc;
        this.points = points;
        this.type = type;
    }

    public void setPointDesc(String pointDesc) {
        this.pointDesc = pointDesc;
    }

    public void setPoints(long points) {
        this.points = points;
    }

    public void setType(TXN_REFTYPE type) {
        this.type = type;
    }

    public String getPointDesc() {
        return pointDesc;
    }

    public long getPoints() {
        return points;
    }

    public TXN_REFTYPE getType() {
        return type;
    }
}
