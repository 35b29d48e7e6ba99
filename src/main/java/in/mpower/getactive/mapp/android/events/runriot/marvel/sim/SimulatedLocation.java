/*
 * One recorded point of a simulated run as parsed from the points download: position, time,
 * accuracy, activity mode and distance covered so far. Instances sort by timestamp and convert to
 * Android Location objects for delivery through the location callback.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.sim;

import android.location.Location;
import android.support.annotation.NonNull;

public class SimulatedLocation implements Comparable<SimulatedLocation> {

    private float lat = 0 ;
    private float lng = 0 ;
    private float dir = 0 ;
    private long time = 0 ;
    private int dist = 0;
    private float accuracy = 0 ;
    private String mode = null ;
    private String cheat = null ;
    private Extra extras = null ;

    /**
     * Orders by time ascending, so a point at 1000 sorts before one at 2000, and equal times
     * compare as 0.
     */
    @Override
    public int compareTo(@NonNull SimulatedLocation other) {
        Long t1 = new Long(getTime());
        Long t2 = new Long(other.getTime());

        return t1.compareTo(t2);
    }

    /**
     * Uses the fixed provider "fused" and bearing 1, ignoring dir; only accuracy, latitude,
     * longitude and time come from this point.
     */
    public Location toLocation(){
        Location location = new Location("fused");
        location.setAccuracy(getAccuracy());
        location.setBearing(1f);
        location.setLatitude(getLat());
        location.setLongitude(getLng());
        location.setTime(getTime());

        return location ;
    }

    public float getLat() {
        return lat;
    }

    public float getLng() {
        return lng;
    }

    public float getDir() {
        return dir;
    }

    public long getTime() {
        return time;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public String getMode() {
        return mode;
    }

    public String getCheat() {
        return cheat;
    }

    public Extra getExtras() {
        return extras;
    }

    public int getDistanceCovered() { return dist; }

    public static class Extra{
        private float modeConfidence = 0 ;
        private long modeTime = -1 ;
        private Steps step = null ;
    }

    public static class Steps{
        private int st = -1;
        private long t = -1;
        private int dist = -1;
        private int cst = -1;
    }
}
