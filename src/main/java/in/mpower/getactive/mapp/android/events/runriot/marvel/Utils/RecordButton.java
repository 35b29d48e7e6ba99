/*
 * A custom view that draws a red disc with a white square and, while held, an orange ring growing
 * clockwise from the top. ACTION_DOWN records the press time, calls onRecord and starts a Runnable
 * that redraws about every 16 ms. After 2000 ms of holding it ends the hold and calls
 * onRecordFinish; letting go earlier calls onRecordCancel instead. The isRecording flag is shared
 * by the touch handling, the Runnable and onDraw.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Press-and-hold button (used to stop a race): holding it fills a ring; a full ring finishes,
 * letting go earlier cancels.
 */
public class RecordButton extends View {

    private static final long HOLD_DURATION_MS = 2000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private OnRecordListener recordListener;
    private long pressedAt;
    private boolean isRecording;

    /**
     * Stops on its own once isRecording is false, so clearing the flag ends the frame loop.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (!isRecording) return;
            if (SystemClock.uptimeMillis() - pressedAt >= HOLD_DURATION_MS) {
                // Cleared before the listener runs, so the ACTION_UP that follows does not also
                // report a cancel.
                isRecording = false;
                invalidate();
                if (recordListener != null) recordListener.onRecordFinish();
            } else {
                invalidate();
                postDelayed(this, 16);
            }
        }
    };

    public RecordButton(Context context) {
        this(context, null);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setRecordListener(OnRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isRecording = true;
                pressedAt = SystemClock.uptimeMillis();
                if (recordListener != null) recordListener.onRecord();
                post(progress);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Acts only while a hold is still running; releasing after the ring has completed
                // does nothing.
                if (isRecording) {
                    isRecording = false;
                    removeCallbacks(progress);
                    invalidate();
                    if (recordListener != null) recordListener.onRecordCancel();
                }
                return true;
        }
        // Other actions, such as ACTION_MOVE, fall through to View's default handling.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Sizes come from the shorter side: a 120×120 view gives a stroke of 10 and a radius of
        // 50, so the disc has a radius of 40 and the square a half-side of 12.5.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        canvas.drawCircle(cx, cy, radius * 0.8f, paint);
        paint.setColor(Color.WHITE);
        canvas.drawRect(cx - radius * 0.25f, cy - radius * 0.25f, cx + radius * 0.25f, cy + radius * 0.25f, paint);
        if (isRecording) {
            // The fraction of the hold so far, capped at 1, scaled to a full circle; for example,
            // 500 ms gives 90 degrees.
            float sweep = 360f * Math.min(1f, (SystemClock.uptimeMillis() - pressedAt) / (float) HOLD_DURATION_MS);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(Color.rgb(251, 177, 22));
            ringBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
            // Starting at -90 degrees puts the ring's start at the top of the circle.
            canvas.drawArc(ringBounds, -90, sweep, false, paint);
        }
    }
}
