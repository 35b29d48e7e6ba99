/*
 * Describes a trek route parsed from JSON: id, distance, name, description, start and end points,
 * and an optional waypoint list. Identity is the route ID alone, so routes from different replies
 * compare equal, and collapse into one entry in hash-based sets, whenever their IDs match.
 */
package in.mpower.getactive.mapp.android.backend.data.adapter;

import java.util.List;

public class JTrekRoute extends JSONAdapter {

	public static class JTrekRoutePoint {

		protected String name = null;
		/**
		 * Coordinates stay strings exactly as sent; nothing here parses or checks them.
		 */
		protected String lat = null;
		protected String lng = null;
		
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getLatitude() {
			return lat;
		}

		public void setLatitude(String latitude) {
			this.lat = latitude;
		}

		public String getLongitude() {
			return lng;
		}

		public void setLongitude(String longitude) {
			this.lng = longitude;
		}

	}

	private long routeID = -1;
	private int distance = -1;
	private String name = null;
	private String descr = null;
	private JTrekRoutePoint start = null, end = null;
	/**
	 * Stays null, not empty, when the JSON has no waypoints.
	 */
	private List<JTrekRoutePoint> waypoints = null;

	@Override
	public int hashCode() {
		return Long.valueOf(routeID).hashCode();
	}

	@Override
	public boolean equals(Object other) {
		// instanceof lets a subclass equal a JTrekRoute with the same ID. Two routes that both
		// kept the default -1 are also equal.
		return (other instanceof JTrekRoute && routeID == ((JTrekRoute) other).routeID);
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

	public boolean isValid() {
		return true;
	}

}
