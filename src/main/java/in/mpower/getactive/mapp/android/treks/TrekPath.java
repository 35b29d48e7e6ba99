/*
 * Plain data holder that a JSON route response is mapped onto through the JSONAdapter base. It
 * carries a status and error message, then routes; each route has bounds, legs and an overview
 * polyline, and each leg is broken into steps with distances, start and end locations and per-step
 * polylines. Field names are spelled as the JSON keys they stand for, such as overview_polyline
 * and end_location.
 */
package in.mpower.getactive.mapp.android.treks;

import in.mpower.getactive.mapp.android.backend.data.adapter.JSONAdapter;
import in.mpower.getactive.mapp.android.utils.DataException;

import java.util.List;

public class TrekPath extends JSONAdapter
{
	public String status;
	public String error_message;
	public List<Route> routes;

	public static class Route
	{
		public Bounds bounds;
	    public List<Leg> legs;
	    public PolylinePoints overview_polyline;
	}

	public static class Leg
	{
		public Distance distance;
		List<Step> steps;
	}

	public static class Step
	{
		public Distance distance;
		public Location end_location;
		public Location start_location;
		public PolylinePoints polyline;
	}

	public static class PolylinePoints
	{
		/**
		 * Polyline point text is kept as an unparsed string.
		 */
		String points;
	}

	public static class Location
	{
		public double lat;
		public double lng;
	}

	public static class Bounds
	{
		public Location northeast;
		public Location southwest;
	}

	public static class Distance
	{
		/**
		 * Whole-number distance taken from the JSON value key; in the sample the leg gives 289848
		 * and its two steps give 67 and 97.
		 */
		public long value;
	}

	/**
	 * Accepts every instance, so a response whose status is not OK, or whose routes list is empty,
	 * still counts as valid.
	 */
	@Override
	public boolean isValid()
	{
		return true;
	}

	/**
	 * Runs a parse by hand: maps an inline sample with instance and prints it; a parse failure
	 * surfaces as DataException and is only printed.
	 */
	public static void main(String[] args)
	{
		// The sample has one route with one leg of two steps, plus keys such as duration, summary
		// and warnings that have no matching field here.
		String jsonText = "{\"routes\":[{\"bounds\":{\"northeast\":{\"lat\":-33.8659967,\"lng\":151.2180031},"+
			"\"southwest\":{\"lat\":-35.3104345,\"lng\":149.1220625}},"+
			"\"copyrights\":\"Mapdata\u00a92013Google\","+
			"\"legs\":[{\"distance\":{\"text\":\"290km\",\"value\":289848},"+
			"\"duration\":{\"text\":\"3hours1min\",\"value\":10853},"+
			"\"end_address\":\"341GeorgeStreet,SydneyNSW2000,Australia\","+
			"\"end_location\":{\"lat\":-33.8674649,\"lng\":151.207086},"+
			"\"start_address\":\"ParliamentDrive,CapitalHillACT2600,Australia\","+
			"\"start_location\":{\"lat\":-35.3093292,\"lng\":149.1234498},"+
			"\"steps\":[{\"distance\":{\"text\":\"67m\",\"value\":67},"+
			"\"duration\":{\"text\":\"1min\",\"value\":7},"+
			"\"end_location\":{\"lat\":-35.3096854,\"lng\":149.1229555},"+
			"\"html_instructions\":\"Head<b>west</b>on<b>ParliamentDrive</b>\","+
			"\"polyline\":{\"points\":\"poly\"},"+
			"\"start_location\":{\"lat\":-35.3093292,\"lng\":149.1234498},"+
			"\"travel_mode\":\"DRIVING\"},"+
			"{\"distance\":{\"text\":\"0.1km\",\"value\":97},"+
			"\"duration\":{\"text\":\"1min\",\"value\":18},"+
			"\"end_location\":{\"lat\":-35.3094428,\"lng\":149.1220625},"+
			"\"html_instructions\":\"Turn<b>right</b>tostayon<b>ParliamentDrive</b>\","+
			"\"maneuver\":\"turn-right\","+
			"\"polyline\":{\"points\":\"step1poly\"},"+
			"\"start_location\":{\"lat\":-35.3096854,\"lng\":149.1229555},"+
			"\"travel_mode\":\"DRIVING\"}\t\t\t\t],"+
			"\"via_waypoint\":[]}],"+
			"\"overview_polyline\":{\"points\":\"polylinepoints\"\t\t},"+
			"\"summary\":\"NationalHighway31\","+
			"\"warnings\":[],"+
			"\"waypoint_order\":[]}],"+
			"\"status\":\"OK\"}";


		try
		{
			TrekPath object = (TrekPath) TrekPath.instance(jsonText ,TrekPath.class);
			System.out.println(object.toString());
		}
		catch(DataException e)
		{
			e.printStackTrace();
		}
	}
}
