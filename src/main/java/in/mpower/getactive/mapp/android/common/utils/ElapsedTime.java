package in.mpower.getactive.mapp.android.common.utils;

/**
 * Milliseconds since creation or the last checkPoint(). The int cast holds deltas up to about 24.8
 * days.
 */
public class ElapsedTime {
    private long checkPoint  = -1;
    public ElapsedTime(){
        checkPoint= System.currentTimeMillis();
    }

    public int getElpasedTime() {
        return (int) ((System.currentTimeMillis())- checkPoint);
    }

    //checkpoint the time, set it to current time
    // and return delta since last checkpoint or creation
    public int checkPoint() {
        int delta= (int) (System.currentTimeMillis() - checkPoint);
        checkPoint= System.currentTimeMillis();
        return delta;
    }


}
