/*
 * Lays out a horizontal list whose children shrink and fade the farther their centres sit from the
 * middle of the list, and reports the largest child when scrolling stops. Scaling is reapplied
 * after every layout pass and every horizontal scroll step. When the scroll state becomes idle,
 * updateSelected picks the child with the greatest scale and passes it to the registered listener.
 */
package in.mpower.getactive.mapp.android.activity.points;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PickerLayoutManager extends LinearLayoutManager {
    /**
     * Largest fraction removed from a child's scale; 0.4 leaves far children at 0.6.
     */
    private float scaleDownBy = 0.4f;
    /**
     * Distance over which shrinking happens, as a multiple of half the width; children farther
     * away than this keep the minimum scale.
     */
    private float scaleDownDistance = 1f;
    private boolean changeAlpha = true;
    private onScrollStopListener onScrollStopListener;

    public PickerLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        scaleDownView();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // In vertical orientation it consumes no horizontal scroll and reports 0.
        if (getOrientation() == HORIZONTAL) {
            int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
            scaleDownView();
            return scrolled;
        } else {
            return 0;
        }
    }

    private void scaleDownView() {
        float mid = getWidth() / 2.0f;
        // Example: a width of 1000 gives mid 500 and d1 500. A child centred at 750 is 250 away
        // and gets scale 1 - 0.4 x 250/500 = 0.8.
        float d1 = scaleDownDistance * mid;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childMid = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2.0f;
            // Shrinks linearly from 1 at the centre down to 1 - scaleDownBy at distance d1
            float scale = -scaleDownBy * Math.min(d1, Math.abs(mid - childMid)) / d1 + 1.0f;
            child.setScaleX(scale);
            child.setScaleY(scale);
            // With changeAlpha on, opacity follows the same value, so that 0.8 child is drawn at
            // 80% opacity.
            if (changeAlpha)
                child.setAlpha(scale);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE)
            updateSelected();
    }

    /**
     * The index is the child's position among attached views, not an adapter position. The strict
     * comparison keeps the first child on ties, and nothing is reported without a listener.
     */
    public void updateSelected() {
        if (onScrollStopListener != null) {
            float scaleDown = 0;
            int selectedIndex = 0;
            for (int i = 0; i < getChildCount(); i++) {
                if (scaleDown < getChildAt(i).getScaleY()) {
                    scaleDown = getChildAt(i).getScaleY();
                    selectedIndex = i;
                }
            }
            onScrollStopListener.selectedView(selectedIndex, getChildAt(selectedIndex));
        }

    }

    public float getScaleDownBy() {
        return scaleDownBy;
    }

    public void setScaleDownBy(float scaleDownBy) {
        this.scaleDownBy = scaleDownBy;
    }

    public float getScaleDownDistance() {
        return scaleDownDistance;
    }

    public void setScaleDownDistance(float scaleDownDistance) {
        this.scaleDownDistance = scaleDownDistance;
    }

    public boolean isChangeAlpha() {
        return changeAlpha;
    }

    public void setChangeAlpha(boolean changeAlpha) {
        this.changeAlpha = changeAlpha;
    }

    public interface onScrollStopListener {
        void selectedView(int index, View view);
    }

    public void setOnScrollStopListener(onScrollStopListener onScrollStopListener) {
        this.onScrollStopListener = onScrollStopListener;
    }
}
