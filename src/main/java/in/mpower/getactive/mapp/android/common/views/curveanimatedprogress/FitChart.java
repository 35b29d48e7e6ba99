/*
 * Draws a ring gauge: a light grey full circle as the track, with an arc in the caller's colour
 * over it. The arc sweeps clockwise from the top in proportion to where the value lies between min
 * and max. The setters store the new bounds or value and invalidate, and each draw recomputes the
 * fraction, so the setters may be called in any order.
 */
package in.mpower.getactive.mapp.android.common.views.curveanimatedprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring gauge: a grey track with an arc in the given colour for value between min and max.
 */
public class FitChart extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float minValue = 0f;
    private float maxValue = 100f;
    private float value;

    public FitChart(Context context) {
        this(context, null);
    }

    public FitChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke width is 10 dp converted to pixels, shared by track and arc.
        float stroke = 10 * context.getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(stroke);
        track.setColor(Color.LTGRAY);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(stroke);
        arc.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setValue(float value, int color) {
        this.value = value;
        arc.setColor(color);
        invalidate();
    }

    public float getValue() {
        return value;
    }

    /**
     * The share of the ring the value fills, from 0 to 1.
     */
    protected float getFraction() {
        float span = maxValue - minValue;
        // A span of zero or less yields 0; otherwise the result is clamped. With bounds 0..100, a
        // value of 25 gives 0.25 (a 90 degree sweep) and 150 gives 1.
        return span <= 0 ? 0f : Math.max(0f, Math.min(1f, (value - minValue) / span));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = track.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        // The ring sits in a square of the smaller side at the view's top-left corner, inset by
        // half the stroke so the stroke stays inside.
        bounds.set(inset, inset, size - inset, size - inset);
        canvas.drawArc(bounds, 0, 360, false, track);
        canvas.drawArc(bounds, -90, 360 * getFraction(), false, arc);
    }
}
