/*
 * JSON-mapped model of a route directions response: a list of routes plus a status and an error
 * message, with each route holding bounds, legs made of steps, and encoded polylines. Field names
 * mirror the JSON keys, underscores included, and the nested static classes give the shape that
 * the inherited instance method fills from text. main parses a fixed sample response and prints
 * the result as a manual check.
 */
package in.mpower.getactive.mapp.android.events;

import in.mpower.getactive.mapp.android.common.utils.json.DataException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.List;

public class TrekPath extends JSONAdapter {

	/**
	 * Accepts every parsed instance, whatever its status or routes hold.
	 */
	@Override
	public boolean isValid() {
		return true;
	}

	public TrekPath() {
	}

	public TrekPath(List<Route> routes, String status, String error_message) {
		super();
		this.routes = routes;
		this.status = status;
		this.error_message = error_message;
	}

	/**
	 * Stays null until set by the constructor or by parsing.
	 */
	public List<Route> routes;
	public String status;
	public String error_message;

	public static class Route {
		public Bounds bounds;
		public List<Leg> legs;
		/**
		 * Encoded path string for the whole route, as opposed to the per-step polyline in Step.
		 */
		public PolylinePoints overview_polyline;
	}

	public static class Bounds {
		public Location northeast;
		public Location southwest;
	}

	public static class Location {
		public double lat;
		public double lng;
	}

	public static class Leg {
		public Distance distance;
		public List<Step> steps;
	}

	/**
	 * Only the numeric value is mapped, and the sample's text entry for a distance has no field
	 * here. In the sample the leg value is 289848 and the step values are 67 and 97.
	 */
	public static class Distance {
		public long value;
	}

	public static class Step {
		public Distance distance;
		public Location end_location;
		public PolylinePoints polyline;
		public Location start_location;
	}

	public static class PolylinePoints {
		public String points;
	}

	/**
	 * A DataException from parsing is caught and its stack trace printed, so main ends normally
	 * either way.
	 */
	public static void main(String[] args) {
		try {
			TrekPath path = instance("{\"routes\":[{\"bounds\":{\"northeast\":{\"lat\":-33.8659967,\"lng\":151.2180031},\"southwest\":{\"lat\":-35.3104345,\"lng\":149.1220625}},\"copyrights\":\"Mapdata©2013Google\",\"legs\":[{\"distance\":{\"text\":\"290km\",\"value\":289848},\"duration\":{\"text\":\"3hours1min\",\"value\":10853},\"end_address\":\"341GeorgeStreet,SydneyNSW2000,Australia\",\"end_location\":{\"lat\":-33.8674649,\"lng\":151.207086},\"start_address\":\"ParliamentDrive,CapitalHillACT2600,Australia\",\"start_location\":{\"lat\":-35.3093292,\"lng\":149.1234498},\"steps\":[{\"distance\":{\"text\":\"67m\",\"value\":67},\"duration\":{\"text\":\"1min\",\"value\":7},\"end_location\":{\"lat\":-35.3096854,\"lng\":149.1229555},\"html_instructions\":\"Head<b>west</b>on<b>ParliamentDrive</b>\",\"polyline\":{\"points\":\"poly\"},\"start_location\":{\"lat\":-35.3093292,\"lng\":149.1234498},\"travel_mode\":\"DRIVING\"},{\"distance\":{\"text\":\"0.1km\",\"value\":97},\"duration\":{\"text\":\"1min\",\"value\":18},\"end_location\":{\"lat\":-35.3094428,\"lng\":149.1220625},\"html_instructions\":\"Turn<b>right</b>tostayon<b>ParliamentDrive</b>\",\"maneuver\":\"turn-right\",\"polyline\":{\"points\":\"step1poly\"},\"start_location\":{\"lat\":-35.3096854,\"lng\":149.1229555},\"travel_mode\":\"DRIVING\"}\t\t\t\t],\"via_waypoint\":[]}],\"overview_polyline\":{\"points\":\"polylinepoints\"\t\t},\"summary\":\"NationalHighway31\",\"warnings\":[],\"waypoint_order\":[]}],\"status\":\"OK\"}", TrekPath.class);
			System.out.println(path.toString());
		} catch (DataException e) {
			e.printStackTrace();
		}
	}
}
