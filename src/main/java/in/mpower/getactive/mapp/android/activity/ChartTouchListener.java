/*
 * Turns raw touches on a chart view into swipe and single-tap callbacks through a GestureDetector
 * built on the fragment's activity. onFling picks the dominant axis, then requires the distance to
 * fall inside a window and the speed to pass a threshold before calling one swipe hook. Left and
 * right swipes only log. The top, bottom and tap hooks are empty, so a subclass can override them.
 */
package in.mpower.getactive.mapp.android.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import in.mpower.getactive.mapp.android.common.utils.GALogger;

public class ChartTouchListener implements View.OnTouchListener {
    DataViewFragment _dataViewFragment;

    private final GestureDetector _gestureDetector;

    public ChartTouchListener(DataViewFragment dataViewFragment) {
        this._dataViewFragment = dataViewFragment;
        // The fragment must already be attached when this runs, because getActivity supplies the
        // detector's context.
        _gestureDetector = new GestureDetector(_dataViewFragment.getActivity(), new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return _gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Distances are in pixels. Only swipes longer than 100 and shorter than 1000 count.
         */
        private static final int SWIPE_THRESHOLD_MIN = 100;
        private static final int SWIPE_THRESHOLD_MAX = 1000;
        private static final int SWIPE_VELOCITY_THRESHOLD = 150;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // For example, diffX -300, diffY 50 and velocityX -800 make the move horizontal.
                // 300 lies within 100–1000 and 800 exceeds 150, so onSwipeLeft runs. A diffX of
                // 1200 would be ignored.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD_MIN && Math.abs(diffX) < SWIPE_THRESHOLD_MAX
                            && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else if (Math.abs(diffY) > SWIPE_THRESHOLD_MIN && Math.abs(diffY) < SWIPE_THRESHOLD_MAX
                        && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        onSwipeBottom();
                    } else {
                        onSwipeTop();
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // The fling is consumed even when no swipe matched or an exception was caught.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // This fires only once the detector rules out a double tap, so it comes after a short
            // delay.
            onSingleTap(e);
            return true;
        }
    }

    public void onSwipeRight() {
        GALogger.i("[][]==========ChartTouchListener==========[][]","right");
    }

    public void onSwipeLeft() {
        GALogger.i("[][]==========ChartTouchListener==========[][]","left");
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    public void onSingleTap(MotionEvent event) {
    }

}
