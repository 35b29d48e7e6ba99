/*
 * Shows a percentage as an orange arc over a light grey ring, with the number as text in the
 * middle. setProgress clamps and invalidates. Every draw sizes the stroke, ring and text from the
 * view's smaller side.
 */
package in.mpower.getactive.mapp.android.events.badge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top to the given percentage, with the percentage in the middle.
 */
public class CustomCircularProgress extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public CustomCircularProgress(Context context) {
        this(context, null);
    }

    public CustomCircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
    }

    /**
     * Percent, clamped to 0..100.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        // Stroke and text scale with the view. A 200x300 view gets size 200, stroke 20, bounds
        // from (10, 60) to (190, 240) (centred and inset by half the stroke), and text size 40.
        float stroke = size / 10f;
        float left = (getWidth() - size) / 2f + stroke / 2;
        float top = (getHeight() - size) / 2f + stroke / 2;
        bounds.set(left, top, left + size - stroke, top + size - stroke);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.LTGRAY);
        canvas.drawArc(bounds, 0, 360, false, ringPaint);
        ringPaint.setColor(Color.rgb(251, 177, 22));
        // Starting at -90 degrees begins at the top, so 25 percent sweeps 90 degrees clockwise.
        canvas.drawArc(bounds, -90, 360f * progress / 100f, false, ringPaint);
        textPaint.setTextSize(size / 5f);
        // Subtracting half of descent plus ascent (ascent is negative) moves the baseline so the
        // middle of the text lands on the view's centre.
        canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
