/*
 * Draws a horizontal progress bar: a full-width base line with a second line over it, whose length
 * is the stored ratio times the width left after padding. Every constructor calls init, which
 * builds both paints, so the color setters can rely on them existing. setParameters or setRatio
 * store the fraction that onDraw reads on the next draw.
 */
package in.mpower.getactive.mapp.android.events;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

public class ProgressMeterHorizontalView extends View {

    private Paint _basePaint;
    private Paint _overlayPaint;
    /**
     * Fraction of the content width that the overlay covers; 0.5 fills half, and values are not
     * clamped to the range 0 to 1.
     */
    private double _ratio;

    int paddingLeft, paddingRight;
    int contentWidth;

    public ProgressMeterHorizontalView(Context context) {
        super(context);
        init();
    }

    public ProgressMeterHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressMeterHorizontalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        _basePaint = new Paint();
        _basePaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        _basePaint.setStrokeJoin(Paint.Join.ROUND);
        _basePaint.setStrokeWidth(40f);

        _overlayPaint = new Paint();
        _overlayPaint.setColor(ContextCompat.getColor(getContext(), R.color.g2_red));
        _overlayPaint.setStrokeJoin(Paint.Join.ROUND);
        _overlayPaint.setStrokeWidth(40f);

    }

    public void setColor(int colorId) {
        if (_overlayPaint != null) {
            _overlayPaint.setColor(ContextCompat.getColor(getContext(), colorId));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();

        // Example: a width of 300 with 10 px padding on each side gives 280, so a ratio of 0.5
        // ends the overlay at x = 140 while the base line still spans all 300.
        contentWidth = getWidth() - paddingLeft - paddingRight;

        canvas.drawLine(0, 0, getWidth(), 0, _basePaint);
        canvas.drawLine(0, 0, (float) (_ratio * contentWidth), 0, _overlayPaint);
    }

    /**
     * Progress over target, using double division: 30 of 120 gives 0.25, and a target of zero
     * yields infinity or NaN rather than an exception.
     */
    public void setParameters(double target, double progress) {
        _ratio = progress / target;
    }

    public void setRatio(double ratio) {
        _ratio = ratio;
    }

    public void setBasePaint(int colorIconId, int alpha) {
        if (_basePaint != null) {
            _basePaint.setColor(ContextCompat.getColor(getContext(), colorIconId));
            // An alpha of zero or below keeps the alpha that came with the color.
            if (alpha > 0) {
                _basePaint.setAlpha(alpha);
            }
            invalidate();
        }
    }

    public void setOverlayPaint(int colorIconId) {
        if (_overlayPaint != null) {
            _overlayPaint.setColor(ContextCompat.getColor(getContext(), colorIconId));
            invalidate();
        }
    }
}
