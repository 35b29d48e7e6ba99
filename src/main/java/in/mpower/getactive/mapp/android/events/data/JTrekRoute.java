/*
 * Describes a trek route for JSON mapping: an ID, distance, name, description, orgID, and start,
 * end and waypoint points. Each point is a name plus latitude and longitude kept as strings. Two
 * routes are equal when their routeID matches, and hashCode follows the same ID, so routes behave
 * consistently as set elements or map keys.
 */
package in.mpower.getactive.mapp.android.events.data;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.List;

public class JTrekRoute extends JSONAdapter {

    public static class JTrekRoutePoint extends JSONAdapter {
        protected String name = null;
        protected String lat = null;
        protected String lng = null;

        public void setLat(String lat) {
            this.lat = lat;
        }

        public void setLng(String lng) {
            this.lng = lng;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getLat() {
            return lat;
        }

        public String getLng() {
            return lng;
        }

        /**
         * Returns the same lat field as getLat, and getLongitude likewise mirrors getLng.
         */
        public String getLatitude() {
            return lat;
        }

        public String getLongitude() {
            return lng;
        }

        @Override
        public boolean isValid() {
            return true;
        }
    }

    private long routeID = -1;
    private int distance = -1;
    private String name = null;
    private String descr = null;
    private JTrekRoutePoint start = null;
    private JTrekRoutePoint end = null;
    private List<JTrekRoutePoint> waypoints = null;
    /**
     * A nullable Long, unlike the primitive fields, so an absent orgID reads as null rather than
     * -1.
     */
    private Long orgID;

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setEnd(JTrekRoutePoint end) {
        this.end = end;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public void setRouteID(long routeID) {
        this.routeID = routeID;
    }

    public void setStart(JTrekRoutePoint start) {
        this.start = start;
    }

    /**
     * Stores the caller's list reference directly, so later changes to that list show through
     * getWaypoints.
     */
    public void setWaypoints(List<JTrekRoutePoint> waypoints) {
        this.waypoints = waypoints;
    }

    public long getRouteID() {
        return routeID;
    }

    public int getDistance() {
        return distance;
    }

    public String getName() {
        return name;
    }

    public String getDescr() {
        return descr;
    }

    public JTrekRoutePoint getStart() {
        return start;
    }

    public JTrekRoutePoint getEnd() {
        return end;
    }

    public List<JTrekRoutePoint> getWaypoints() {
        return waypoints;
    }

    public Long getOrgID() {
        return orgID;
    }

    @Override
    public int hashCode() {
        return ((Long) routeID).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Uses instanceof, so a subclass with the same routeID counts as equal. A null argument
        // fails instanceof and gives false.
        return o instanceof JTrekRoute && this.routeID == ((JTrekRoute) o).routeID;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
