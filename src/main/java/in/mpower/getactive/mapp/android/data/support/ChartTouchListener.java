/*
 * Turns raw touches on a chart into swipe and tap callbacks for a DataViewFragment. onTouch feeds
 * each event to a GestureDetector whose inner listener classifies flings by dominant axis,
 * distance and speed. Horizontal swipes ask the fragment to page its data, and confirmed single
 * taps are forwarded with the event. Vertical swipes are recognised but their handlers do nothing.
 */
package in.mpower.getactive.mapp.android.data.support;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import in.mpower.getactive.mapp.android.data.DataViewFragment;

public class ChartTouchListener implements View.OnTouchListener {
	
	DataViewFragment _dataViewFragment;
	
	private final GestureDetector _gestureDetector;
	
	/*
	 * Controls the sensitivity of the swipe
	 */
	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

    	private static final int SWIPE_THRESHOLD_MIN = 100;
    	private static final int SWIPE_THRESHOLD_MAX = 1000;
        private static final int SWIPE_VELOCITY_THRESHOLD = 150;

        /**
         * Fires only after the detector rules out a double tap, so a quick second tap does not
         * reach the fragment as two clicks.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            
        	onSingleTap(e);
        	return true;
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // result is never changed, so every fling is reported as consumed, even one that
            // matches no swipe or throws.
            boolean result = true;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The larger displacement picks the axis, so a diagonal fling is judged on one
                // axis only; on a tie the vertical branch is tried.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    
                	// A fling counts only when its distance is strictly between 100 and 1000
                	// pixels and its speed exceeds 150 pixels per second. Example: diffX -300,
                	// diffY 40, velocityX -800 passes every test and, being negative, calls
                	// onSwipeLeft.
                	if (Math.abs(diffX) > SWIPE_THRESHOLD_MIN && Math.abs(diffX) < SWIPE_THRESHOLD_MAX && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        
                    	if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else if (Math.abs(diffY) > SWIPE_THRESHOLD_MIN && Math.abs(diffY) < SWIPE_THRESHOLD_MAX && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {

                    if (diffY > 0) {
                        onSwipeBottom();
                    } else {
                        onSwipeTop();
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }

    
    public ChartTouchListener(DataViewFragment fragment) {
    	
    	this._dataViewFragment = fragment;
    	_gestureDetector = new GestureDetector(_dataViewFragment.getActivity(), new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns the detector's result; false lets the view's own touch handling process that
        // event.
        return _gestureDetector.onTouchEvent(event);
    }
    
    
    /**
     * Fires on left to right swipe
     */
    public void onSwipeRight() {
    	
    	// A left-to-right swipe passes false to updateSwipe, and a right-to-left swipe passes
    	// true.
    	_dataViewFragment.updateSwipe(false);
    }

    /**
     * Fires on right to left swipe
     */
    public void onSwipeLeft() {
        
    	_dataViewFragment.updateSwipe(true);
    }

    /**
     * Fires on bottom to top swipe
     */
    public void onSwipeTop() {
        
    }

    /**
     * Fires on top to bottom swipe
     */
    public void onSwipeBottom() {
        
    }
    
    public void onSingleTap(MotionEvent e){
    	
    	_dataViewFragment.handleClick(e);
    }
	

}
