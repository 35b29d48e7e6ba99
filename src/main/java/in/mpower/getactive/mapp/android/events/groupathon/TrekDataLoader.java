/*
 * Produces a trek route's path and a small route picture for a route id, both built on an io
 * thread and handed to the caller on the main thread. The path is read from
 * RouteDirectionPersistance. On a miss, it is built from the route's start, waypoints and end
 * found in the events data, then saved there. The picture reuses stored bytes when they decode to
 * the requested size; otherwise it is drawn from the path's overview polyline and stored as PNG.
 * Failures, such as an unknown route or unparsable coordinates, are only logged.
 */
package in.mpower.getactive.mapp.android.events.groupathon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.events.TrekPath;
import in.mpower.getactive.mapp.android.events.data.EventsData;
import in.mpower.getactive.mapp.android.events.data.EventsDataManager;
import in.mpower.getactive.mapp.android.events.data.JTrekRoute;
import in.mpower.getactive.mapp.android.events.data.RouteDirectionPersistance;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads a trek route's path (start, waypoints, end, as steps with encoded polylines) and its
 * thumbnail by route id. Both are built from the route in the events data and cached in
 * RouteDirectionPersistance; results are delivered on the main thread.
 */
public class TrekDataLoader {

    private static final String TAG = "TrekDataLoader";

    public static void loadTrekPath(long routeId, Consumer<TrekPath> onLoaded, CompositeDisposable disposable) {
        Disposable d = Single.fromCallable(() -> getTrekPath(routeId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onLoaded, e -> GALogger.error(TAG, "No path for route " + routeId, e));
        // With a null disposable the subscription is not tracked, so the caller has no container
        // to cancel it through.
        if (disposable != null) disposable.add(d);
    }

    /**
     * size is "<width>x<height>" in pixels, e.g. "384x128".
     */
    public static void loadTrekMap(long routeId, String size, ImageView imageView, CompositeDisposable disposable) {
        Disposable d = Single.fromCallable(() -> getTrekMap(routeId, size))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(imageView::setImageBitmap, e -> GALogger.error(TAG, "No map for route " + routeId, e));
        if (disposable != null) disposable.add(d);
    }

    private static TrekPath getTrekPath(long routeId) {
        TrekPath trekPath = RouteDirectionPersistance.getTrekPathFor(routeId);
        if (trekPath == null) {
            // The route is looked up only on a cache miss, so a stored path is returned even if
            // the events data has changed since it was saved.
            trekPath = buildTrekPath(findRoute(routeId));
            RouteDirectionPersistance.save(trekPath, routeId);
        }
        return trekPath;
    }

    private static Bitmap getTrekMap(long routeId, String size) {
        byte[] bytes = RouteDirectionPersistance.getImageBytesFor(routeId);
        // For "384x128" this gives width 384 and height 128. A size without an x makes the index 1
        // lookup throw, and the error reaches the logger.
        String[] dimensions = size.split("x");
        int width = Integer.parseInt(dimensions[0]);
        int height = Integer.parseInt(dimensions[1]);
        if (bytes != null) {
            Bitmap cached = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // A stored image of other dimensions is ignored, redrawn at the requested size and
            // overwritten. Views asking for different sizes of one route therefore redraw each
            // time they alternate.
            if (cached != null && cached.getWidth() == width && cached.getHeight() == height) return cached;
        }
        // Goes through getTrekPath, so a map request also builds and saves the path when it is
        // missing.
        Bitmap bitmap = drawRoute(PolyUtil.decode(getTrekPath(routeId).routes.get(0).overview_polyline.points),
                width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        RouteDirectionPersistance.save(out.toByteArray(), routeId);
        return bitmap;
    }

    /**
     * The personal trek routes, then the walkathon's and the groupathon's own route.
     */
    private static JTrekRoute findRoute(long routeId) {
        EventsData data = EventsDataManager.getInstance().getData(null);
        if (data == null) throw new IllegalStateException("No events data");
        // Each lookup that fails falls through to the next source. An id found nowhere throws, and
        // the subscriber logs the error.
        JTrekRoute route = data.getTrekRoute(routeId);
        if (route == null && data.getWalkathon() != null && data.getWalkathon().getTrekData().getTrekRoute() != null
                && data.getWalkathon().getTrekData().getTrekRoute().getRouteID() == routeId) {
            route = data.getWalkathon().getTrekData().getTrekRoute();
        }
        if (route == null && data.getGroupathon() != null && data.getGroupathon().getTrekData().getTrekRoute() != null
                && data.getGroupathon().getTrekData().getTrekRoute().getRouteID() == routeId) {
            route = data.getGroupathon().getTrekData().getTrekRoute();
        }
        if (route == null) throw new IllegalArgumentException("Unknown trek route " + routeId);
        return route;
    }

    /**
     * One route with one leg; each step is the straight stretch between two consecutive route points.
     */
    private static TrekPath buildTrekPath(JTrekRoute route) {
        // The point list is the start, every waypoint in order, then the end. A route with two
        // waypoints has four points and so three steps.
        List<LatLng> points = new ArrayList<>();
        points.add(toLatLng(route.getStart()));
        if (route.getWaypoints() != null) {
            for (JTrekRoute.JTrekRoutePoint point : route.getWaypoints()) {
                points.add(toLatLng(point));
            }
        }
        points.add(toLatLng(route.getEnd()));

        TrekPath.Leg leg = new TrekPath.Leg();
        leg.steps = new ArrayList<>();
        leg.distance = new TrekPath.Distance();
        TrekPath.Bounds bounds = new TrekPath.Bounds();
        // Both corners start as separate copies of the first point and widen with each step's end.
        // That covers every point, since each later point is the end of some step.
        bounds.northeast = toLocation(points.get(0));
        bounds.southwest = toLocation(points.get(0));
        for (int i = 0; i < points.size() - 1; i++) {
            TrekPath.Step step = new TrekPath.Step();
            step.start_location = toLocation(points.get(i));
            step.end_location = toLocation(points.get(i + 1));
            step.polyline = toPolyline(points.subList(i, i + 2));
            step.distance = new TrekPath.Distance();
            // Each step's distance is the spherical distance rounded to whole meters, and the leg
            // total is the sum of these rounded values.
            step.distance.value = Math.round(SphericalUtil.computeDistanceBetween(points.get(i), points.get(i + 1)));
            leg.distance.value += step.distance.value;
            leg.steps.add(step);
            bounds.northeast.lat = Math.max(bounds.northeast.lat, step.end_location.lat);
            bounds.northeast.lng = Math.max(bounds.northeast.lng, step.end_location.lng);
            bounds.southwest.lat = Math.min(bounds.southwest.lat, step.end_location.lat);
            bounds.southwest.lng = Math.min(bounds.southwest.lng, step.end_location.lng);
        }
        TrekPath.Route path = new TrekPath.Route();
        path.legs = Collections.singletonList(leg);
        path.bounds = bounds;
        // The overview polyline encodes all points in order; getTrekMap decodes it to draw the
        // thumbnail.
        path.overview_polyline = toPolyline(points);
        return new TrekPath(Collections.singletonList(path), "OK", null);
    }

    private static LatLng toLatLng(JTrekRoute.JTrekRoutePoint point) {
        // Coordinates arrive as strings, and a value that does not parse throws
        // NumberFormatException.
        return new LatLng(Double.parseDouble(point.getLat()), Double.parseDouble(point.getLng()));
    }

    private static TrekPath.Location toLocation(LatLng latLng) {
        TrekPath.Location location = new TrekPath.Location();
        location.lat = latLng.latitude;
        location.lng = latLng.longitude;
        return location;
    }

    private static TrekPath.PolylinePoints toPolyline(List<LatLng> points) {
        TrekPath.PolylinePoints polyline = new TrekPath.PolylinePoints();
        polyline.points = PolyUtil.encode(points);
        return polyline;
    }

    /**
     * The route in red, scaled to fit with a margin, a green start and a red end dot.
     */
    private static Bitmap drawRoute(List<LatLng> points, int width, int height) {
        double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLng = Double.MAX_VALUE, maxLng = -Double.MAX_VALUE;
        for (LatLng point : points) {
            minLat = Math.min(minLat, point.latitude);
            maxLat = Math.max(maxLat, point.latitude);
            minLng = Math.min(minLng, point.longitude);
            maxLng = Math.max(maxLng, point.longitude);
        }
        // For 384x128 the margin is 16, leaving a 352x96 drawing area.
        float margin = Math.min(width, height) / 8f;
        // The smaller of the two pixels-per-degree ratios is used so the whole route fits both
        // ways. A span floor of 1e-6 degrees keeps a single point, or a purely north-south or
        // east-west route, from dividing by zero.
        double scale = Math.min((width - 2 * margin) / Math.max(maxLng - minLng, 1e-6),
                (height - 2 * margin) / Math.max(maxLat - minLat, 1e-6));
        float[] xs = new float[points.size()];
        float[] ys = new float[points.size()];
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            // The first term centres the scaled route in the bitmap. Y is measured down from
            // maxLat because canvas y grows downward while latitude grows northward.
            xs[i] = (float) ((width - (maxLng - minLng) * scale) / 2 + (points.get(i).longitude - minLng) * scale);
            ys[i] = (float) ((height - (maxLat - minLat) * scale) / 2 + (maxLat - points.get(i).latitude) * scale);
            if (i == 0) path.moveTo(xs[i], ys[i]);
            else path.lineTo(xs[i], ys[i]);
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(232, 234, 237));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.RED);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        // The dots have a radius of half the margin, 8 pixels for 384x128. The end dot uses the
        // paint while it is still red, and the green start dot is drawn after it, so the start
        // shows on top when they overlap.
        canvas.drawCircle(xs[xs.length - 1], ys[ys.length - 1], margin / 2, paint);
        paint.setColor(Color.rgb(0, 160, 0));
        canvas.drawCircle(xs[0], ys[0], margin / 2, paint);
        return bitmap;
    }
}
