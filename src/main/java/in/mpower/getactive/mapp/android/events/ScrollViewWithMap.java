/*
 * Scroll view that stops intercepting touches landing on an assigned map view, so the map child
 * can handle drags itself; with no map view set it acts as a plain ScrollView.
 */
package in.mpower.getactive.mapp.android.events;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class ScrollViewWithMap extends ScrollView {

	public View mapView = null;

	public ScrollViewWithMap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mapView == null) {
			return super.onInterceptTouchEvent(event);
		} else if (inRegion(event.getRawX(), event.getRawY(), mapView)) {
			return false;
		} else {
			return super.onInterceptTouchEvent(event);
		}
	}

	/**
	 * Compares raw screen coordinates against the view's on-screen rectangle; the bounds are
	 * strict, so a touch exactly on an edge counts as outside.
	 */
	private boolean inRegion(float x, float y, View v) {

		int[] loc = { 0, 0 };
		v.getLocationOnScreen(loc);
		int x1 = loc[0];
		int y1 = loc[1];

		return x1 + v.getWidth() > x && y1 + v.getHeight() > y && x1 < x && y1 < y;
	}
}
