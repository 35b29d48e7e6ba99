/*
 * Serializable holder for a trek menu entry: route id, type, label and route details made of
 * start, end and waypoint markers. getTrekRouteDetails turns a JTrekRoute, whose coordinates
 * arrive as strings, into these markers. The details constructor swaps a null waypoint array for
 * an empty one, so readers can loop without a null check.
 */
package in.mpower.getactive.mapp.android.events;

import in.mpower.getactive.mapp.android.events.data.JTrekRoute;

import java.io.Serializable;
import java.util.List;

public class TrekMenuData implements Serializable {

    private static final long serialVersionUID = -4033218252993703188L;
    /**
     * Set once in the constructor, while the other fields are public and can be changed after
     * creation.
     */
    private final long trekRouteId;
    public TrekRouteDetails trekRoute;
    public String trekType;
    public String trekLabel;

    public long getTrekRouteId() {
        return trekRouteId;
    }

    public TrekRouteDetails getTrekRoute() {
        return trekRoute;
    }

    public String getTrekType() {
        return trekType;
    }

    public String getTrekLabel() {
        return trekLabel;
    }

    public TrekMenuData(long id, TrekRouteDetails details, String type, String label) {
        trekRouteId = id;
        trekRoute = details;
        trekType = type;
        trekLabel = label;
    }

    public static class TrekRouteDetails implements Serializable {
        private static final long serialVersionUID = -1548845294925570391L;

        public TrekRouteDetails(Marker s, Marker e, Marker[] p) {
            start = s;
            end = e;
            // Null waypoints become a zero-length array, so wayPoints.length is 0 instead of
            // throwing.
            if (p == null) {
                wayPoints = new Marker[0];
            } else {
                wayPoints = p;
            }
        }

        public Marker start;
        public Marker end;
        public Marker[] wayPoints;

        /**
         * Parses each latitude and longitude with Double.parseDouble, so a malformed string throws
         * NumberFormatException and a null one throws NullPointerException. Waypoints keep list
         * order: a list of three points yields markers 0, 1 and 2.
         */
        public static TrekRouteDetails getTrekRouteDetails(JTrekRoute route) {
            Marker s = new Marker(route.getStart().getName(),
                    Double.parseDouble(route.getStart().getLatitude()),
                    Double.parseDouble(route.getStart().getLongitude()));
            Marker e = new Marker(route.getEnd().getName(),
                    Double.parseDouble(route.getEnd().getLatitude()),
                    Double.parseDouble(route.getEnd().getLongitude()));

            List<JTrekRoute.JTrekRoutePoint> routeVias = route.getWaypoints();
            // Stays null when the route has no waypoint list, and the constructor then substitutes
            // an empty array.
            Marker[] m = null;
            if (routeVias != null) {
                m = new Marker[routeVias.size()];
                for (int i = 0; i < routeVias.size(); i++) {
                    JTrekRoute.JTrekRoutePoint rvia = routeVias.get(i);
                    m[i] = new Marker(rvia.getName(),
                            Double.parseDouble(rvia.getLatitude()),
                            Double.parseDouble(rvia.getLongitude()));
                }
            }

            return new TrekRouteDetails(s, e, m);
        }

        /**
         * One named point with decimal latitude and longitude.
         */
        public static class Marker implements Serializable {

            private static final long serialVersionUID = 670909270613024210L;
            public String name;
            public double lat;
            public double lng;

            public Marker(String n, double latt, double lg) {
                name = n;
                lat = latt;
                lng = lg;
            }
        }
    }

}
