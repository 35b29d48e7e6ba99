/*
 * Draws a horizontal progress bar: a rounded background strip, a rounded gradient strip inside it
 * whose right edge follows the progress percentage, and three translucent circles stacked as a
 * marker near that edge. The constructor reads colors from XML and sets up the paints. onLayout
 * then derives the strip bounds, corner radii and inset from the view's size.
 * setUpProgressBarForegroundSize turns progress into the x position and inner rectangle that
 * onDraw paints, so it must run after the bounds are known and again on each setProgress.
 */
package in.mpower.getactive.mapp.android.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import in.mpower.getactive.mapp.android.common.R;

public class DualToneProgressBarWithPositionMarker extends View {
    /**
     * Held as a float so that (100 - progress) / 100 in setUpProgressBarForegroundSize is a
     * fractional ratio rather than an integer division that would give only 0 or 1.
     */
    private float progress = 0;
    private RectF outerLayer = new RectF();
    private RectF innerLayer = new RectF();
    private int padding = 10;
    private int outerRadius = 20;
    private int innerRadius = 10;
    private Paint outerLayerPaint = new Paint();
    private Paint innerLayerPaint = new Paint();
    private Paint circlePaint = new Paint();
    private int calculatedLeft;
    private int calculatedRight;
    private int calculatedTop;
    private int calculatedBottom;
    /**
     * The x coordinate of the inner strip's right edge, which onDraw also uses to place the
     * marker.
     */
    int progressPosition = 0;
    /**
     * These defaults are used for any color attribute missing from the XML.
     */
    private int progressBackgroundColor = getResources().getColor(R.color.common_blue);
    private int progressForegroundStartColor = getResources().getColor(R.color.black);
    private int progressForegroundEndColor = getResources().getColor(R.color.white);
    private int progressMarkerColor = getResources().getColor(R.color.g2_green_light);

    /**
     * Instantiates a new Dual tone progress bar with position marker.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyleAttr the def style attr
     */
    public DualToneProgressBarWithPositionMarker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        resolveAttributes(context, attrs);
        setUpPaint();

    }

    /**
     * Instantiates a new Dual tone progress bar with position marker.
     *
     * @param context the context
     */
    public DualToneProgressBarWithPositionMarker(Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new Dual tone progress bar with position marker.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public DualToneProgressBarWithPositionMarker(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void resolveAttributes(@NonNull Context context, @NonNull AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.DualToneProgressBarWithPositionMarker);

            progressBackgroundColor = styledAttrs.getColor(R.styleable.DualToneProgressBarWithPositionMarker_progress_background_color,
                    progressBackgroundColor);
            progressForegroundStartColor = styledAttrs.getColor(R.styleable.DualToneProgressBarWithPositionMarker_progress_foreground_start_color,
                    progressForegroundStartColor);
            progressForegroundEndColor = styledAttrs.getColor(R.styleable.DualToneProgressBarWithPositionMarker_progress_foreground_end_color,
                    progressForegroundEndColor);
            progressMarkerColor = styledAttrs.getColor(R.styleable.DualToneProgressBarWithPositionMarker_marker_color,
                    progressMarkerColor);
            styledAttrs.recycle();
        }
    }

    private void setUpPaint() {
        outerLayerPaint.setColor(progressBackgroundColor);
        outerLayerPaint.setStyle(Paint.Style.FILL);
        // getWidth() is 0 while the constructor runs, so this gradient is only a placeholder;
        // onLayout replaces it with one that spans the measured width.
        innerLayerPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, progressForegroundStartColor, progressForegroundEndColor, Shader.TileMode.MIRROR));
        innerLayerPaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(progressMarkerColor);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setAlpha(180);

        circlePaint.setStrokeWidth(5);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int h = getHeight();
        int w = getWidth();
        // With the default 200x135 size: horizontalPadding = 5, reducedWidth = 11.11 and
        // reductionRatio = 0.0823.
        int horizontalPadding = w / 40;
        float reducedWidth = w / 18f; //Bottom is reduced by a fraction of the width
        float reductionRatio = reducedWidth / h;

        // left, top, right and bottom are in the parent's coordinates; drawing uses the view's own
        // coordinates, so the bounds are taken from w and h.
        calculatedLeft = horizontalPadding;
        calculatedRight = w - horizontalPadding;
        calculatedTop = 0;
        // h * reductionRatio equals w / 18, so the bottom is raised by that amount: 135 - (int)
        // 11.11 = 124.
        calculatedBottom = h - (int) (h * reductionRatio);
        innerLayerPaint.setShader(new LinearGradient(0, 0, w, 0, progressForegroundStartColor, progressForegroundEndColor, Shader.TileMode.MIRROR));

        // For a 124-pixel-tall strip: outerRadius = 62, so the ends are fully round, innerRadius =
        // 41, and padding = (int) 24.8 = 24, which insets the inner strip on every side.
        outerRadius = (calculatedBottom - calculatedTop) / 2;
        innerRadius = (calculatedBottom - calculatedTop) / 3;
        padding = (int) ((calculatedBottom - calculatedTop) * 0.2);
        outerLayer.set(calculatedLeft, calculatedTop, calculatedRight, calculatedBottom);
        setUpProgressBarForegroundSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Used only where the parent leaves the size open; resolveSize keeps an exact size or caps
        // this default at the parent's limit.
        int measuredHeight = 135;
        int measuredWidth = 200;
        widthMeasureSpec = resolveSize(measuredWidth, widthMeasureSpec);
        heightMeasureSpec = resolveSize(measuredHeight, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(outerLayer, outerRadius, outerRadius, outerLayerPaint);

        canvas.drawRoundRect(innerLayer, innerRadius, innerRadius, innerLayerPaint);

        // The outer height divided by the inner height; with outer 124 and inner 124 - 2 * 24 =
        // 76, this gives about 1.63.
        float divisionRatio = ( calculatedBottom - calculatedTop) / ( innerLayer.bottom - innerLayer.top);

        // The inner strip's height. It is used both as the marker size base and, halved, to center
        // the circles vertically on that strip.
        float circleRadius = innerLayer.bottom - innerLayer.top;
        float extraCurve;
        // For progress of 5 or less the marker sits exactly on the inner edge. Above that it moves
        // left by padding * divisionRatio, about 24 * 1.63 = 39 pixels in the default layout, so
        // it stays over the filled part.
        if (progress<=5) {
            extraCurve = progressPosition;
        } else {
            extraCurve = progressPosition - padding * divisionRatio;
        }
        circlePaint.setAlpha(180);
        // The three circles share one center and grow from 0.5 to 1.1 times the inner height while
        // their alpha falls from 180 to 100, which makes a fading halo. With an inner height of 76
        // the radii are 38, 60.8 and 83.6.
        canvas.drawCircle(extraCurve, innerLayer.top + circleRadius / 2, circleRadius * 0.5f, circlePaint);
        circlePaint.setAlpha(140);
        canvas.drawCircle(extraCurve, innerLayer.top + circleRadius / 2, circleRadius * 0.8f, circlePaint);
        circlePaint.setAlpha(100);
        canvas.drawCircle(extraCurve, innerLayer.top + circleRadius / 2, circleRadius * 1.1f, circlePaint);

    }


    private void setUpProgressBarForegroundSize() {
        // The usable span runs from calculatedLeft + padding to calculatedRight - padding, and the
        // right edge is pulled back from its end by the unfilled fraction. Example with left 5,
        // right 195 and padding 24: the span is 29 to 171, which is 142 wide. At progress 50, 171
        // - (int)(142 * 0.5) = 100. At 0 the edge is 29, so the strip has no width, and at 100 it
        // is 171.
        progressPosition =
                calculatedRight - padding - (int)(((calculatedRight - padding) - (calculatedLeft + padding)) * ((100 -progress) / 100 ));
        innerLayer.set(calculatedLeft + padding, calculatedTop + padding, progressPosition,
                calculatedBottom - padding);
    }

    /**
     * Set progress.
     *
     * @param progress the progress
     */
    public void setProgress(int progress) {
        // The rectangle is recomputed before invalidate so the next onDraw uses the new edge.
        // Before the first layout the calculated bounds are still 0, and onLayout recomputes them
        // later.
        this.progress = progress;
        setUpProgressBarForegroundSize();
        invalidate();
    }

    /**
     * Gets progress.
     *
     * @return the progress
     */
    public int getProgress() {
        // The float is cut to an int; setProgress only accepts ints, so nothing is lost.
        return (int) progress;
    }
}
