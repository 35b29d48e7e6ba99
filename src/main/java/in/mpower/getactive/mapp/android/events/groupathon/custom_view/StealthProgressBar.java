/*
 * Draws a horizontal rounded progress bar with two fills, an actual one and a stealth one, each
 * given as a percentage of the bar's inner width. Colours come from XML attributes once, in the
 * constructor. onLayout then derives the track band, corner radii and padding from the view size,
 * and calls setUpProgressBarForegroundSize to turn the stored percentages into the right edges of
 * the two fill rectangles. setProgress and setStealthProgress rerun that step and request a
 * redraw, while onDraw only paints the precomputed rectangles, circular markers and an icon.
 */
package in.mpower.getactive.mapp.android.events.groupathon.custom_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

/**
 * A {@link StealthProgressBar} custom {@link View} to roundup the capabilities of default {@link android.widget.ProgressBar}
 */
public class StealthProgressBar extends View {

    /**
     * Percentages of the fill width. They are not clamped, so a value above 100 pushes a fill's
     * right edge past the track and a negative value puts it before the fill's left end.
     */
    private float actualProgress = 0;
    private float stealthProgress = 0;

    /**
     * Track rectangle in view coordinates, set in onLayout. Both fill rectangles are inset from it
     * by padding and end at their computed progress positions.
     */
    private RectF backgroundLayer = new RectF();
    private RectF actualProgressLayer = new RectF();
    private RectF stealthProgressLayer = new RectF();

    /**
     * These starting values only hold until the first onLayout, which recomputes padding and both
     * radii from the track height.
     */
    private int padding = 10;

    private int outerRadius = 20;
    private int innerRadius = 10;

    private Paint backgroundPaint = new Paint();
    private Paint actualProgressPaint = new Paint();
    private Paint stealthProgressPaint = new Paint();
    private Paint actualProgressMarkerPaint = new Paint();
    private Paint stealthProgressMarkerPaint = new Paint();

    /**
     * Right-edge x coordinates of the two fills. setUpProgressBarForegroundSize writes them, and
     * onDraw reads them to place the markers and the icon.
     */
    int actualProgressPosition = 0;
    int stealthProgressPosition = 0;

    /**
     * Defaults are resolved through getResources() as the fields initialise after the View
     * constructor; any colours given in XML replace them in resolveAttributes.
     */
    private int progressBackgroundColor = getResources().getColor(R.color.common_blue);
    private int actualProgressForegroundStartColor = getResources().getColor(R.color.black);
    private int actualProgressForegroundEndColor = getResources().getColor(R.color.white);
    private int stealthProgressForegroundStartColor = getResources().getColor(R.color.black);
    private int stealthProgressForegroundEndColor = getResources().getColor(R.color.white);
    private int actualProgressMarkerColor = getResources().getColor(R.color.g2_green_light);
    private int stealthProgressMarkerColor = getResources().getColor(R.color.g2_green_light);
    private Bitmap stealthProgressIcon;
    /**
     * Track bounds in pixels, computed in onLayout; they stay 0 until the first layout pass.
     */
    private int calculatedLeft, calculatedRight, calculatedBottom, calculatedTop;

    public StealthProgressBar(Context context) {
        this(context, null);
    }

    public StealthProgressBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StealthProgressBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes must be resolved before setUpPaint, because the paints copy the colour fields
        // at that moment.
        resolveAttributes(context, attrs);
        setUpPaint();
    }

    /**
     * Checks if the developer has provided any custom attributes and applies them otherwise the defaults
     *
     * @param context The context
     * @param attrs   added attributes
     */
    private void resolveAttributes(@NonNull Context context, @NonNull AttributeSet attrs) {
        // attrs is null when the view is built through the one-argument constructor, despite the
        // annotation; the field defaults then stay in place.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, in.mpower.getactive.mapp.android.events.R.styleable.StealthProgressBar);
            progressBackgroundColor = typedArray.getColor(in.mpower.getactive.mapp.android.events.R.styleable.StealthProgressBar_progress_background_color, progressBackgroundColor);
            actualProgressForegroundStartColor = typedArray.getColor(in.mpower.getactive.mapp.android.events.R.styleable.StealthProgressBar_actual_progress_foreground_start_color, actualProgressForegroundStartColor);
            actualProgressForegroundEndColor = typedArray.getColor(in.mpower.getactive.mapp.android.events.R.styleable.StealthProgressBar_actual_progress_foreground_end_color, actualProgressForegroundEndColor);
            stealthProgressForegroundStartColor = typedArray.getColor(in.mpower.getactive.mapp.android.events.R.styleable.StealthProgressBar_stealth_progress_foreground_start_color, stealthProgressForegroundStartColor);
            stealthProgressForegroundEndColor = typedArray.getColor(in.mpower.getactive.mapp.android.events.R.styleable.StealthProgressBar_stealth_progress_foreground_end_color, stealthProgressForegroundEndColor);
            actualProgressMarkerColor = typedArray.getColor(in.mpower.getactive.mapp.android.events.R.styleable.StealthProgressBar_actual_progress_marker_color, actualProgressMarkerColor);
            stealthProgressMarkerColor = typedArray.getColor(in.mpower.getactive.mapp.android.events.R.styleable.StealthProgressBar_stealth_progress_marker_color, stealthProgressMarkerColor);
            // Returns the TypedArray to the framework so it can be reused.
            typedArray.recycle();
        }
    }

    /**
     * Used for settings up the custom paints
     */
    private void setUpPaint() {
        backgroundPaint.setColor(progressBackgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);
        // getWidth() is still 0 while the constructor runs, so this gradient has no horizontal
        // span yet; onLayout replaces both shaders using the measured width.
        actualProgressPaint.setShader(new LinearGradient(0, 0, getWidth(), 0,
                actualProgressForegroundStartColor, actualProgressForegroundEndColor, Shader.TileMode.MIRROR));
        actualProgressPaint.setStyle(Paint.Style.FILL);
        stealthProgressPaint.setShader(new LinearGradient(0, 0, getWidth(), 0,
                stealthProgressForegroundStartColor, stealthProgressForegroundEndColor, Shader.TileMode.MIRROR));
        stealthProgressPaint.setStyle(Paint.Style.FILL);
        actualProgressMarkerPaint.setColor(actualProgressMarkerColor);
        actualProgressMarkerPaint.setStyle(Paint.Style.FILL);
        // onDraw sets the alpha again before each marker circle, so this value only lasts until
        // the first draw.
        actualProgressMarkerPaint.setAlpha(180);
        actualProgressMarkerPaint.setStrokeWidth(5);
        stealthProgressMarkerPaint.setColor(stealthProgressMarkerColor);
        stealthProgressMarkerPaint.setStyle(Paint.Style.FILL);
        stealthProgressMarkerPaint.setAlpha(180);
        stealthProgressMarkerPaint.setStrokeWidth(5);
        // Decoded once here and reused on every draw in which the stealth fill is shown.
        stealthProgressIcon = BitmapFactory.decodeResource(getResources(), in.mpower.getactive.mapp.android.events.R.drawable.ic_anonymous_mode_enabled);
    }

    @Override
    protected void onLayout(boolean isChanged, int left, int top, int right, int bottom) {
        super.onLayout(isChanged, left, top, right, bottom);

        final int measuredHeight = getHeight();
        final int measuredWidth = getWidth();

        // Despite their names these are divisors: each trim is the size divided by the value, not
        // a percentage of it.
        final float LEFT_TRIM_PERCENTAGE = 40f;
        final float TOP_TRIM_PERCENTAGE = 3f;
        final float BOTTOM_TRIM_PERCENTAGE = 18f;

        // For an 800 x 150 view: top trim is 150 / 3 = 50, side trim is 800 / 40 = 20 and bottom
        // trim is 800 / 18 ≈ 44, giving a track from (20, 50) to (780, 106).
        final int topHeightTrim = (int) (measuredHeight / TOP_TRIM_PERCENTAGE);
        final int leftWidthTrim = (int) (measuredWidth / LEFT_TRIM_PERCENTAGE);
        // The bottom trim is taken from the width. Dividing by the height and multiplying it back
        // leaves the value unchanged apart from float rounding.
        final int bottomHeightTrim = (int) ((measuredWidth / BOTTOM_TRIM_PERCENTAGE) / measuredHeight * measuredHeight);

        calculatedLeft = leftWidthTrim;
        calculatedRight = measuredWidth - leftWidthTrim;
        calculatedTop = topHeightTrim;
        calculatedBottom = measuredHeight - bottomHeightTrim;

        // With the 56 px track from the example: outer radius 28 (half the height, so the ends are
        // fully round), inner radius 18 and padding (int) 11.2 = 11.
        outerRadius = (calculatedBottom - calculatedTop) / 2;
        innerRadius = (calculatedBottom - calculatedTop) / 3;
        padding = (int) ((calculatedBottom - calculatedTop) * 0.2);
        backgroundLayer.set(calculatedLeft, calculatedTop, calculatedRight, calculatedBottom);
        // The gradients span the whole view width, so each fill shows only the part of the colour
        // ramp under its own extent.
        actualProgressPaint.setShader(new LinearGradient(0, 0, measuredWidth, 0,
                actualProgressForegroundStartColor, actualProgressForegroundEndColor, Shader.TileMode.MIRROR));
        stealthProgressPaint.setShader(new LinearGradient(0, 0, measuredWidth, 0,
                stealthProgressForegroundStartColor, stealthProgressForegroundEndColor, Shader.TileMode.MIRROR));
        // Must run after padding and the track bounds are set, because the fill rectangles are
        // built from them.
        setUpProgressBarForegroundSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size from super is replaced below. resolveSize returns the desired 200 x 150 under
        // UNSPECIFIED, caps it at the given size under AT_MOST, and uses the given size under
        // EXACTLY.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int desiredWidth = 200;

        int desiredHeight = 150;

        int width = resolveSize(desiredWidth, widthMeasureSpec);
        int height = resolveSize(desiredHeight, heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        /** draw background for progress */
        canvas.drawRoundRect(backgroundLayer, outerRadius, outerRadius, backgroundPaint);

        /** draw stealth progress */
        if (stealthProgress >= actualProgress) {
            // The stealth fill is drawn first, so the actual fill and its marker paint over it.
            // When the stealth value is behind the actual one, none of it is drawn, not even its
            // icon.
            canvas.drawRoundRect(stealthProgressLayer, innerRadius, innerRadius, stealthProgressPaint);

            // The ratio is track height over fill height. With a 56 px track and 11 px padding the
            // fill is 34 px tall, so the ratio is about 1.65 and the marker centre sits 11 x 1.65
            // ≈ 18 px left of the fill's right edge.
            float fixRatio = (calculatedBottom - calculatedTop) / (stealthProgressLayer.bottom - stealthProgressLayer.top);
            float markerWidth = (stealthProgressLayer.bottom - stealthProgressLayer.top);
            // At an actual progress of 5 or less the marker centre is not pulled back and sits on
            // the fill's right edge. This test uses the actual value even for the stealth marker.
            float stealthProgressPositionWithPadding = actualProgress <= 5 ? stealthProgressPosition : stealthProgressPosition - (padding * fixRatio);
            stealthProgressMarkerPaint.setAlpha(180);
            // Three filled concentric circles overlap so the centre is densest and the outer ring
            // faintest. Their radii are 0.5, 0.8 and 1.1 times the fill height, with alpha 180,
            // 140 and 100.
            canvas.drawCircle(stealthProgressPositionWithPadding, stealthProgressLayer.top + markerWidth / 2, markerWidth * 0.5f, stealthProgressMarkerPaint);
            stealthProgressMarkerPaint.setAlpha(140);
            canvas.drawCircle(stealthProgressPositionWithPadding, stealthProgressLayer.top + markerWidth / 2, markerWidth * 0.8f, stealthProgressMarkerPaint);
            stealthProgressMarkerPaint.setAlpha(100);
            canvas.drawCircle(stealthProgressPositionWithPadding, stealthProgressLayer.top + markerWidth / 2, markerWidth * 1.1f, stealthProgressMarkerPaint);
            // The icon's left edge is 3.5 paddings (38.5 px at padding 11) left of the stealth
            // position. Its top is 1.5 icon heights above the track top, so the whole icon lies
            // above the track.
            canvas.drawBitmap(stealthProgressIcon, stealthProgressPosition - (padding * 3.5f), calculatedTop - stealthProgressIcon.getHeight() * 1.5f, null);
        }
        // draw the foreground layer
        canvas.drawRoundRect(actualProgressLayer, innerRadius, innerRadius, actualProgressPaint);
        // calculate the scale of the height of the marker

        float fixRatio = (calculatedBottom - calculatedTop) / (actualProgressLayer.bottom - actualProgressLayer.top);
        // Uses the same marker geometry as the stealth marker, tied to the actual fill. This
        // marker is drawn unconditionally, even at zero progress.
        float markerWidth = (actualProgressLayer.bottom - actualProgressLayer.top);
        float actualProgressPositionWithPadding = actualProgress <= 5 ? actualProgressPosition : actualProgressPosition - (padding * fixRatio);
        // draw actual progress marker
        actualProgressMarkerPaint.setAlpha(180);
        canvas.drawCircle(actualProgressPositionWithPadding, actualProgressLayer.top + markerWidth / 2, markerWidth * 0.5f, actualProgressMarkerPaint);
        actualProgressMarkerPaint.setAlpha(140);
        canvas.drawCircle(actualProgressPositionWithPadding, actualProgressLayer.top + markerWidth / 2, markerWidth * 0.8f, actualProgressMarkerPaint);
        actualProgressMarkerPaint.setAlpha(100);
        canvas.drawCircle(actualProgressPositionWithPadding, actualProgressLayer.top + markerWidth / 2, markerWidth * 1.1f, actualProgressMarkerPaint);

    }

    /**
     * sets up the new progress layout to the progress already set
     */
    private void setUpProgressBarForegroundSize() {
        // Example with left 20, right 780 and padding 11: the maximum width is (780 - 11) - (20 +
        // 11) = 738. At 40 % the empty remainder is (int)(738 x 0.6) = 442, so the right edge is
        // 769 - 442 = 327 and the fill is 296 px wide.
        int actualProgressMaxWidth = (calculatedRight - padding) - (calculatedLeft + padding);
        // The locals shadow the fields, so the fields are read through this. The result is the
        // unfilled remainder, measured back from the right end.
        int actualProgress = (int) (actualProgressMaxWidth * ((100 - this.actualProgress) / 100));
        int stealthProgress = (int) (actualProgressMaxWidth * ((100 - this.stealthProgress) / 100));
        actualProgressPosition = (calculatedRight - padding) - actualProgress;
        stealthProgressPosition = (calculatedRight - padding) - stealthProgress;

        // Both fills start at the same left inset and share top and bottom, so they differ only in
        // their right edge.
        actualProgressLayer.set((calculatedLeft + padding), calculatedTop + padding, actualProgressPosition, calculatedBottom - padding);
        stealthProgressLayer.set((calculatedLeft + padding), calculatedTop + padding, stealthProgressPosition, (calculatedBottom - padding));
    }

    /**
     * set a new progress
     *
     * @param newProgress the new progress
     */
    public void setProgress(int newProgress) {
        // Can be called before layout, since onLayout reapplies the stored percentage once the
        // track exists.
        actualProgress = newProgress;
        setUpProgressBarForegroundSize();
        // The rectangles are already updated, so the frame drawn after this invalidate shows the
        // new value.
        invalidate();
    }

    public int getProgress() {
        // Truncates the stored float; the setters only store int values.
        return (int) actualProgress;
    }

    public void setStealthProgress(int newProgress) {
        // Works like setProgress, for the fill that is shown only while it is not behind the
        // actual one.
        stealthProgress = newProgress;
        setUpProgressBarForegroundSize();
        invalidate();
    }

    public int getStealProgress() {
        return (int) stealthProgress;
    }

    public void reset() {
        actualProgress = 0;
        // Only the fields change here: nothing is rebuilt and no redraw is requested, so the old
        // rectangles stay on screen until a setter or a layout pass runs. After that, -10 is below
        // any actual progress of 0 or more, so onDraw skips the stealth fill and its icon.
        stealthProgress = -10;
    }
}
