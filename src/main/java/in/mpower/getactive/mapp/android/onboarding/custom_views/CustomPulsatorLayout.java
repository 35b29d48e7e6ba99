/*
 * Animates concentric filled circles behind a layout's children from a single repeating
 * ValueAnimator. The animator feeds a progress value from 0 to 1 every three seconds and
 * invalidates the view. onDraw derives each ring's radius and transparency from that one value.
 * start replaces any running animator, and stop or detaching from the window cancels it and clears
 * the rings.
 */
package in.mpower.getactive.mapp.android.onboarding.custom_views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

/**
 * Draws rings that grow from the centre and fade out behind its children (the band search screen's
 * "searching" pulse). start() begins the endless pulse, stop() ends it.
 */
public class CustomPulsatorLayout extends RelativeLayout {

    private static final int PULSE_COUNT = 3;
    private static final long PULSE_DURATION_MS = 3000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float progress;

    public CustomPulsatorLayout(Context context) {
        this(context, null);
    }

    public CustomPulsatorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomPulsatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(0xFF, 0xC1, 0x07));
        // ViewGroups skip onDraw by default; without this, no ring is drawn.
        setWillNotDraw(false);
    }

    public void start() {
        // Stopping first ensures only one animator drives progress at a time.
        stop();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(PULSE_DURATION_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = 0f;
        invalidate();
    }

    public boolean isStarted() {
        return animator != null && animator.isStarted();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No animator means stopped, so nothing is drawn and the rings disappear at the next
        // redraw.
        if (animator == null) {
            return;
        }
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < PULSE_COUNT; i++) {
            // Rings are a third of a cycle apart: at progress 0.5 the phases are 0.5, 0.833 and
            // 0.167.
            float phase = (progress + (float) i / PULSE_COUNT) % 1f;
            // Alpha falls as a ring grows, from 153 at phase 0 to 0 at phase 1; phase 0.5 gives
            // 76.
            paint.setAlpha((int) (255 * (1f - phase) * 0.6f));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * phase, paint);
        }
    }
}
