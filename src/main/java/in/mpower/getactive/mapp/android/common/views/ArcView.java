package in.mpower.getactive.mapp.android.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import in.mpower.getactive.mapp.android.common.R;

/**
 * To get an animated arc to be used as a progress spinner
 *
 * @see FloatingActionButtonWithProgressBar
 *
 */

public class ArcView extends View {
    private Paint arcPaint;
    private RectF rectF;
    /**
     * Read from resources in the field initializer, which runs before the constructor body, so
     * init() paints white unless an attribute overrides it.
     */
    private int arcColor = getResources().getColor(R.color.white);

    /**
     * Instantiates a new Arc view.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyleAttr the def style attr
     */
    public ArcView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        // Must follow init(), because resolveAttributes() sets the color on arcPaint, which init()
        // creates.
        resolveAttributes(context, attrs);
    }

    /**
     * Instantiates a new Arc view.
     *
     * @param context the context
     */
    public ArcView(Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new Arc view.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public ArcView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG); //Setup painter
        // The stroke is centred on the arc path, so 5 px of it lies outside rectF; the padding
        // keeps it inside the view.
        arcPaint.setStrokeWidth(10); //Stroke width
        arcPaint.setStyle(Paint.Style.STROKE);   //Setup for not filling, just stroke
        arcPaint.setColor(arcColor);
    }

    private void resolveAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        if (attrs != null) {
            //Retrieve styled attributes
            final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.ArcView);
            final int arcColor = styledAttrs.getColor(R.styleable.ArcView_arc_color, this.arcColor);
            arcPaint.setColor(arcColor);
            styledAttrs.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 120 px is used only when the parent leaves the size unspecified; AT_MOST caps it and
        // EXACTLY replaces it.
        int measuredHeight = 120;
        int measuredWidth = 120;
        measuredWidth = resolveSize(measuredWidth, widthMeasureSpec);
        measuredHeight = resolveSize(measuredHeight, heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //Setup the circle rect object
        int top = 0;
        int bottom = h;
        int left = 0;
        int right = w;
        // The layout params must be MarginLayoutParams, or this cast throws.
        int leftMargin = ((ViewGroup.MarginLayoutParams) getLayoutParams()).leftMargin;
        int rightMargin = ((ViewGroup.MarginLayoutParams) getLayoutParams()).rightMargin;
        int topMargin = ((ViewGroup.MarginLayoutParams) getLayoutParams()).topMargin;
        int bottomMargin = ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin;
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        // Example: left 0, right 120, no margins and padding 25 on every side give a rect from 25
        // to 95.
        rectF = new RectF(left + paddingLeft, top + paddingTop, right - paddingRight, bottom - paddingBottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //Draw the arc
        int startAngle = 180;
        int arcAngle = 220;
        // Angles run clockwise from 3 o'clock, so the arc starts at 9 o'clock and sweeps 220
        // degrees over the top to 40 degrees, leaving a 140 degree gap. The false flag draws no
        // lines to the centre.
        canvas.drawArc(rectF, startAngle, arcAngle, false, arcPaint);
    }

    /**
     * Sets arc color.
     *
     * @param arcColor the arc color
     */
    public void setArcColor(int arcColor) {
        this.arcColor = arcColor;
        arcPaint.setColor(arcColor);
        // Redraws so the new color shows at once.
        invalidate();
    }
}
