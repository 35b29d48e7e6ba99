/*
 * Downloads a small static map image of a trek route on a background thread and shows it in an
 * ImageView. doInBackground first calls getPolylinePoints, which asks the directions service for
 * the route through the trek's waypoints and returns its overview polyline. It then builds a
 * static-map URL with a green start marker, a red end marker and that polyline as the path, or a
 * straight geodesic line from start to end when no polyline came back. Any failure ends in a null
 * bitmap, and onPostExecute then leaves the view unchanged.
 */
package in.mpower.getactive.mapp.android.treks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import in.mpower.getactive.mapp.android.backend.data.adapter.JSONAdapter;
import in.mpower.getactive.mapp.android.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.utils.DataException;
import in.mpower.getactive.mapp.android.utils.inet.HTTPStatus;
import in.mpower.getactive.mapp.android.utils.inet.InetManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The task takes no parameters, reports no progress and yields the decoded Bitmap, or null.
 */
class GetStaticMapTask extends AsyncTask< // <params,progress,result>
		Void,
		Void,
		Bitmap> {

	ImageView _imageView = null;
	TreksActivity.TrekMenuData _trekData = null;

	public GetStaticMapTask(ImageView p_imageView,
			TreksActivity.TrekMenuData p_trekData) {
		_imageView = p_imageView;
		_trekData = p_trekData;
	}

	/**
	 * Set at the end of doInBackground to the static-map URL just requested, whether or not the
	 * download succeeded.
	 */
	String _url = null;

	/**
	 * Runs on a worker thread and makes two network calls in sequence: the directions request,
	 * then the image download.
	 */
	protected Bitmap doInBackground(Void... params) {
		Bitmap dat = null;
		String[] polylinePoints = getPolylinePoints();
		StringBuilder sb = new StringBuilder();
		sb.append("key=").append("YOUR_API_KEY");
		// scale=2 doubles the pixel density of the requested 128x128 map, so the returned image is
		// 256 by 256 pixels.
		sb.append("&size=128x128&visual_refresh=true&scale=2&sensor=false");
		sb.append("&markers=size:mid|color:green|")
				.append(_trekData.trekRoute.start.lat).append(",")
				.append(_trekData.trekRoute.start.lng);
		sb.append("&markers=size:mid|color:red|")
				.append(_trekData.trekRoute.end.lat).append(",")
				.append(_trekData.trekRoute.end.lng);
		// Each encoded polyline becomes its own path parameter; getPolylinePoints returns at most
		// one.
		if (polylinePoints != null) {
			for (String polyline : polylinePoints) {
				sb.append("&path=weight:3|color:red|geodesic:true|enc:")
						.append(polyline);
			}
		} else {
			sb.append("&path=weight:3|color:red|geodesic:true|")
					.append(_trekData.trekRoute.start.lat).append(",")
					.append(_trekData.trekRoute.start.lng).append("|")
					.append(_trekData.trekRoute.end.lat).append(",")
					.append(_trekData.trekRoute.end.lng);
		}
		String path = AndroidUtils.encodeUri(sb.toString());
		String urldisplay = "http://maps.googleapis.com/maps/api/staticmap?"
				+ path;
		InputStream in = null;
		try {
			in = new URL(urldisplay).openStream();
			dat = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			dat = null;
		} finally {
			if (in != null) {
				// A failure to close is ignored because the bitmap has already been decoded or
				// given up on.
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		_url = urldisplay;
		return dat;
	}

	/**
	 * Returns a one-element array holding the first route's overview polyline. It returns null on
	 * a non-200 response, a parse failure, a status other than "OK" or any thrown error.
	 */
	private String[] getPolylinePoints() {
		StringBuilder sb = new StringBuilder(
				"https://maps.googleapis.com/maps/api/directions/json?");
		sb.append("origin=").append(_trekData.trekRoute.start.lat).append(",")
				.append(_trekData.trekRoute.start.lng);
		sb.append("&destination=").append(_trekData.trekRoute.end.lat)
				.append(",").append(_trekData.trekRoute.end.lng);
		sb.append("&sensor=false");
		if (_trekData.trekRoute.wayPoints.length > 0) {
			sb.append("&waypoints=");
			// The "via:" prefix makes waypoints shape the route without adding stops, and each one
			// leaves a trailing bar, so two waypoints give "via:a,b|via:c,d|".
			for (int i = 0; i < _trekData.trekRoute.wayPoints.length; i++) {
				sb.append("via:")
						.append(_trekData.trekRoute.wayPoints[i].lat)
						.append(",")
						.append(_trekData.trekRoute.wayPoints[i].lng)
						.append("|");
			}
		}
		TrekPath trekPath = null;
		try {
			String urlString = sb.toString();
			HTTPStatus result = InetManager.doGet(urlString);
			if (result.responseCode == HttpURLConnection.HTTP_OK) {
				String json = null;
				// The response bytes are decoded with the platform's default charset.
				json = new String(result.dataAsBytes);
				try {
					trekPath = (TrekPath) JSONAdapter.instance(json,
							TrekPath.class);
				} catch (DataException e) {
					return null;
				}
				if (!trekPath.status.equals("OK")) {
					return null;
				}
			}
		} catch (Throwable e) {
			return null;
		}
		// Only the first route is used; trekPath stays null when the response code was not 200.
		return trekPath == null ? null
				: new String[] { trekPath.routes.get(0).overview_polyline.points };
	}

	/**
	 * Runs on the UI thread; a null result or a missing view leaves the image as it was.
	 */
	protected void onPostExecute(Bitmap result) {
		if (result != null && _imageView != null) {
			_imageView.setImageBitmap(result);
		}
	}
}
