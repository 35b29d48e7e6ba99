/*
 * Draws a vertical list of race levels as a wheel: the selected row at the centre, neighbours
 * above and below fading with distance, and two lines framing the middle row. A drag shifts the
 * drawn rows by the finger's offset. On release or cancel the offset is rounded to whole rows, or
 * a tap outside the middle row moves one row, and the resulting position becomes selected and is
 * sent to every listener. With looping on, positions wrap around the list; with it off, they stop
 * at the ends. setItems resets the selection, so setInitialPosition has to come after it.
 */
package in.mpower.getactive.mapp.android.events.runriot.ui.ioslikeselectionview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.events.data.RunRiotData;

import java.util.ArrayList;
import java.util.List;

/**
 * iOS-style vertical picker of race levels: the selected distance in the middle, its neighbours
 * fading above and below. Dragging moves the wheel; on release it settles on the nearest item and
 * the listeners get that level's run id, distance and position.
 */
public class WheelView extends View {

    public interface OnLoopScrollListener {
        void onLoopScrollFinish(String runId, int distance, int position);
    }

    /**
     * Two rows on each side of the middle one, so the measured height holds five rows.
     */
    private static final int VISIBLE_NEIGHBOURS = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<OnLoopScrollListener> listeners = new ArrayList<>();
    private List<RunRiotData.RunLevel> items = new ArrayList<>();
    private int selectedPosition;
    private boolean isLoopEnabled = true;
    /**
     * In pixels, converted from sp by setTextSize.
     */
    private float textSize;
    private float downY;
    /**
     * Pixels the finger has moved since the down event; positive means dragged downward.
     */
    private float dragOffset;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        setTextSize(20f);
    }

    public void setItems(List<RunRiotData.RunLevel> items) {
        // Copies the list and resets the selection to 0.
        this.items = new ArrayList<>(items);
        selectedPosition = 0;
        invalidate();
    }

    public void setInitialPosition(int position) {
        // Out-of-range positions, which means any position on an empty list, are ignored.
        if (position >= 0 && position < items.size()) {
            selectedPosition = position;
            invalidate();
        }
    }

    public void setIsLoopEnabled(boolean isLoopEnabled) {
        this.isLoopEnabled = isLoopEnabled;
    }

    /**
     * In sp.
     */
    public void setTextSize(float textSize) {
        this.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics());
        paint.setTextSize(this.textSize);
        // Layout is requested because the measured height depends on the text size.
        requestLayout();
        invalidate();
    }

    public void addOnLoopScrollListener(OnLoopScrollListener listener) {
        listeners.add(listener);
    }

    private float getItemHeight() {
        return textSize * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At 20 sp on a display where one sp is 2 px, the text is 40 px, a row is 80 px and the
        // requested height is 400 px; the parent's constraint may still cap it.
        int height = (int) (getItemHeight() * (2 * VISIBLE_NEIGHBOURS + 1));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /**
     * Position in the list of an offset from the selected item, or -1 when it falls off the ends.
     */
    private int positionAt(int offset) {
        int position = selectedPosition + offset;
        if (isLoopEnabled && !items.isEmpty()) {
            // With three items, selection 0 and offset -1, this gives ((-1 % 3) + 3) % 3 = 2, the
            // last item.
            return ((position % items.size()) + items.size()) % items.size();
        }
        // Without looping, anything past either end is -1, which callers skip or clamp.
        return position >= 0 && position < items.size() ? position : -1;
    }

    private String label(RunRiotData.RunLevel level) {
        return String.format("%s %s", UnitSystemUtils.distanceToString(level.getDistance()), UnitSystemUtils.getDistanceUnit());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (items.isEmpty()) return;
        float itemHeight = getItemHeight();
        float centerY = getHeight() / 2f;
        // Whole items already dragged past count as a new selection while drawing.
        int shift = Math.round(-dragOffset / itemHeight);
        // With rows of 100 px and a downward drag of 130 px, shift is -1 and remainder is 30, so
        // the row before the selection is drawn in the middle, 30 px low.
        float remainder = dragOffset + shift * itemHeight;
        // One row beyond the visible two is drawn on each side, so rows sliding in during a drag
        // appear.
        for (int offset = -VISIBLE_NEIGHBOURS - 1; offset <= VISIBLE_NEIGHBOURS + 1; offset++) {
            int position = positionAt(shift + offset);
            if (position < 0) continue;
            float y = centerY + offset * itemHeight + remainder;
            // Fades linearly to transparent three rows from the centre; a row one row away keeps
            // two thirds of full alpha, about 170.
            float distanceFromCenter = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (VISIBLE_NEIGHBOURS + 1)));
            // Only the row nearest the centre after the shift is black.
            paint.setColor(offset == 0 ? Color.BLACK : Color.GRAY);
            paint.setAlpha((int) (255 * (1f - distanceFromCenter)));
            // Subtracting half of descent plus ascent centres the text vertically on y.
            canvas.drawText(label(items.get(position)), getWidth() / 2f, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
        // Restores the full alpha lowered by the drawn rows before drawing the frame lines.
        paint.setAlpha(255);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no items, touches are not consumed, so the parent receives them.
        if (items.isEmpty()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragOffset = 0;
                // Stops a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // This is the total offset from the down point, not an increment.
                dragOffset = event.getY() - downY;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Uses the same rounding as onDraw, so the row left in the middle is the one
                // selected; dragging up 160 px with 100 px rows gives shift 2.
                int shift = Math.round(-dragOffset / getItemHeight());
                if (shift == 0 && event.getAction() == MotionEvent.ACTION_UP) {
                    // A tap above or below the middle moves by one item.
                    float fromCenter = event.getY() - getHeight() / 2f;
                    // The tap's distance from the centre must exceed half a row, and its sign
                    // picks the row above or below. A cancel with no drag keeps the selection.
                    shift = Math.abs(fromCenter) > getItemHeight() / 2 ? (int) Math.signum(fromCenter) : 0;
                }
                int position = positionAt(shift);
                if (position < 0) {
                    // Without looping, an out-of-range shift clamps to the nearer end; with three
                    // items, selection 1 and shift 5, the position becomes 2.
                    position = shift < 0 ? 0 : items.size() - 1;
                }
                dragOffset = 0;
                selectedPosition = position;
                invalidate();
                RunRiotData.RunLevel level = items.get(position);
                // Listeners hear every release, even when the selection did not change.
                for (OnLoopScrollListener listener : listeners) {
                    listener.onLoopScrollFinish(level.getRunId(), level.getDistance(), position);
                }
                // Lets click listeners and accessibility services see the gesture as a click.
                performClick();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
