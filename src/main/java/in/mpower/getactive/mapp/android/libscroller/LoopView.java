/*
 * Renders a scrollable column of strings and turns drags and flings into a selected index.
 * Gestures change totalScrollY, and getSelectedItem turns that scroll plus positon into an index.
 * onDraw paints the rows around that index, shifted by the part of a row not yet scrolled.
 * Messages from the fling timer thread go through the main-looper handler, so redraws and settling
 * run on the UI thread. Settling snaps the scroll to a whole row and then queues MSG_SELECTED.
 */
package in.mpower.getactive.mapp.android.libscroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * A wheel of text items the user scrolls or flings; the item on the centre line is the selected
 * one. Rows are textHeight times lineSpacing tall; totalScrollY is the scroll from the
 * initial item positon, in pixels. A fling runs a LoopTimerTask that posts 1000 (redraw) until it
 * slows down, then 2000 (settle on the nearest item); the listener hears the item after settling.
 */
public class LoopView extends View {

    static final int MSG_INVALIDATE = 1000;
    static final int MSG_SETTLE = 2000;
    /**
     * Handled only while a listener is set; otherwise a settle reports nothing.
     */
    static final int MSG_SELECTED = 3000;
    private static final int VISIBLE_ROWS = 5;

    ArrayList<String> arrayList = new ArrayList<>();
    float lineSpacing = 2.0F;
    boolean isLoop = true;
    float textHeight;
    LoopListener loopListener;
    /**
     * The index the scroll is measured from; totalScrollY 0 means this item sits on the centre
     * line.
     */
    int positon = 0;
    int totalScrollY = 0;
    /**
     * Bound to the main looper because LoopTimerTask sends from a Timer thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_INVALIDATE) {
                invalidate();
            } else if (msg.what == MSG_SETTLE) {
                settle();
            } else if (msg.what == MSG_SELECTED && loopListener != null) {
                post(new LoopRunnable(LoopView.this));
            }
        }
    };

    private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private Timer timer;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        centerPaint.setColor(Color.BLACK);
        centerPaint.setTextSize(20 * density);
        centerPaint.setTextAlign(Paint.Align.CENTER);
        outerPaint.setColor(Color.GRAY);
        outerPaint.setTextSize(16 * density);
        outerPaint.setTextAlign(Paint.Align.CENTER);
        textHeight = 20 * density;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Touching the wheel stops a running fling. Returning true keeps the detector
                // delivering the rest of the gesture.
                cancelTimer();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is positive when the finger moves up, which raises the scroll and
                // moves toward later items.
                totalScrollY += (int) distanceY;
                clampIfNotLoop();
                invalidate();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                cancelTimer();
                timer = new Timer();
                // Runs every 10 ms, starting at once, on a Timer thread until settle or a new
                // touch cancels it.
                timer.schedule(new LoopTimerTask(LoopView.this, velocityY, timer), 0L, 10L);
                return true;
            }
        });
    }

    /**
     * The index of the item on the centre line.
     */
    static int getSelectItem(LoopView loopView) {
        return loopView.getSelectedItem();
    }

    public void setArrayList(List<String> items) {
        // The list is copied and the scroll reset, but positon is kept; getSelectedItem clamps or
        // wraps it against the new size.
        arrayList = new ArrayList<>(items);
        totalScrollY = 0;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        centerPaint.setTypeface(typeface);
        outerPaint.setTypeface(typeface);
        invalidate();
    }

    public void setInitPosition(int position) {
        // Clamped to the current list: 7 on five items becomes 4, and anything on an empty list
        // becomes 0. The scroll resets so this item is centred.
        positon = Math.max(0, Math.min(position, Math.max(0, arrayList.size() - 1)));
        totalScrollY = 0;
        invalidate();
    }

    public void setNotLoop() {
        isLoop = false;
    }

    public void setListener(LoopListener listener) {
        loopListener = listener;
    }

    public int getSelectedItem() {
        int size = arrayList.size();
        if (size == 0) {
            return 0;
        }
        // Dividing by the float row height rounds to the nearest row. At density 2 a row is 20 * 2
        // * 2 = 80 px, so totalScrollY 130 gives 1.625, which rounds to 2.
        int index = positon + Math.round(totalScrollY / itemHeight());
        // Looping wraps in both directions, so -1 on five items becomes 4; otherwise the index is
        // held to 0 .. size - 1.
        return isLoop ? ((index % size) + size) % size : Math.max(0, Math.min(size - 1, index));
    }

    private float itemHeight() {
        return textHeight * lineSpacing;
    }

    private void clampIfNotLoop() {
        if (!isLoop && !arrayList.isEmpty()) {
            // For positon 2 of five items with 80 px rows, the scroll is kept in -160 .. 160, so
            // the end items can reach the centre but not pass it.
            int min = (int) (-positon * itemHeight());
            int max = (int) ((arrayList.size() - 1 - positon) * itemHeight());
            totalScrollY = Math.max(min, Math.min(max, totalScrollY));
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void settle() {
        cancelTimer();
        clampIfNotLoop();
        // Snaps to the nearest whole row, for example 130 to 160, before the selection is
        // reported.
        totalScrollY = Math.round(Math.round(totalScrollY / itemHeight()) * itemHeight());
        invalidate();
        handler.sendEmptyMessage(MSG_SELECTED);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        // The detector has already handled this event, so a fling has set its timer by now and is
        // left to settle on its own; a plain drag settles at once.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && timer == null) {
            handler.sendEmptyMessage(MSG_SETTLE);
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (itemHeight() * VISIBLE_ROWS);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = arrayList.size();
        if (size == 0) {
            return;
        }
        float rowHeight = itemHeight();
        // The scroll beyond the nearest row: 130 with 80 px rows gives 130 - 160 = -30, so every
        // row is drawn 30 px lower until the scroll reaches that row.
        float offset = totalScrollY - Math.round(totalScrollY / rowHeight) * rowHeight;
        int selected = getSelectedItem();
        float centerY = getHeight() / 2f;
        // Seven rows, from -3 to 3: one beyond the five visible rows at each edge, so rows sliding
        // in are already painted.
        for (int row = -VISIBLE_ROWS / 2 - 1; row <= VISIBLE_ROWS / 2 + 1; row++) {
            int index = selected + row;
            if (isLoop) {
                index = ((index % size) + size) % size;
            } else if (index < 0 || index >= size) {
                continue;
            }
            Paint paint = row == 0 ? centerPaint : outerPaint;
            // Subtracting half of descent plus ascent centres the text vertically on the row line.
            float y = centerY + row * rowHeight - offset - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(arrayList.get(index), getWidth() / 2f, y, paint);
        }
    }
}
