/*
 * Custom view that draws a half-circle goal gauge sitting on its bottom edge: a filled blue
 * semicircle, a grey outer track, and a green arc whose sweep shows achieved over target. It also
 * draws "Goal" and "Achieved" labels and a ratio or percentage line. Target and achieved are
 * numeric strings, read from XML attributes in init or set later, and parsed again on every
 * onDraw. init builds all paints once from color and dimension resources, and onDraw derives the
 * geometry from the current size each time. The setters only store values, and the view shows them
 * on its next draw.
 */
package in.mpower.getactive.mapp.android.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;

public class StepsGoalView extends View {

    Paint _goalArcPaint;
    Paint _goalMeterOuter;
    Paint _goalMeterInner;

    Paint _labelPaint;
    Paint _goalRatioPaint;

    //dimensions
    float _goalMeterStrokeWidth;
    /**
     * Read from the same dimension as the stroke width, so the outer track sits one stroke width
     * outside the filled semicircle.
     */
    float _goalMeterOffset;

    //text
    float _goalLabelTextSize;
    float _goalRatioTextSize;

    //values
    private String _target = "10000";
    /**
     * Until attributes or setters replace them, these defaults draw as 2000/10000, which is a 20%
     * sweep.
     */
    private String _achieved = "2000";

    private final String GOAL_LABEL_TOP = "Goal";
    private final String GOAL_LABEL_BOTTOM = "Achieved";
    private boolean _showPercent = false;
    /**
     * Unit text appended after the ratio, as in "2000/10000 days"; it is not shown when percent
     * mode is on.
     */
    private String _unit = "days";
    private Typeface tf;


    public StepsGoalView(Context context) {
        super(context);
        init(null, 0);
    }


    public StepsGoalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }



    public StepsGoalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }


    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        if(attrs != null){
            final TypedArray a = getContext().obtainStyledAttributes(
                    attrs, R.styleable.StepsGoalView, defStyle, 0);
            // An attribute replaces the default only when it is present; a missing attribute
            // leaves the field as initialised above.
            _target = a.getString(
                    R.styleable.StepsGoalView_target) != null ? a.getString(R.styleable.StepsGoalView_target) : _target;

            _achieved = a.getString(
                    R.styleable.StepsGoalView_achieved) != null ? a.getString(R.styleable.StepsGoalView_achieved) : _achieved;
            // Recycled only after both values have been read, because a TypedArray must not be
            // used after recycle.
            a.recycle();
        }
        // Set up a default Paint object
        Paint defaultPaint = new Paint();
        defaultPaint.setAntiAlias(true); // we don't want aliased edges
        defaultPaint.setDither(true);
        // The CABIN typeface goes to the label paint; tf is later reassigned for the ratio paint.
        tf= AndroidUtils.getTypeFace(null,AndroidUtils.Font.CABIN);

        //Arc paint
        _goalArcPaint = new Paint(defaultPaint);
        _goalArcPaint.setColor(
                ContextCompat.getColor(getContext(),R.color.g2_login_blue));
        _goalArcPaint.setStyle(Paint.Style.FILL);

        //Meter Size
        _goalMeterStrokeWidth = getResources().getDimensionPixelSize(
                R.dimen.data_goal_meter_stroke_width);
        _goalMeterOffset = getResources().getDimensionPixelSize(
                R.dimen.data_goal_meter_stroke_width);

        //outer paint
        _goalMeterOuter = new Paint(defaultPaint);
        _goalMeterOuter.setColor(ContextCompat.getColor(getContext(), R.color.g2_grey_dark));
        _goalMeterOuter.setStyle(Paint.Style.STROKE);
        _goalMeterOuter.setStrokeWidth(_goalMeterStrokeWidth);

        //Inner paint
        _goalMeterInner = new Paint(defaultPaint);
        _goalMeterInner.setColor(ContextCompat.getColor(getContext(), R.color.g2_green));
        _goalMeterInner.setStyle(Paint.Style.STROKE);
        _goalMeterInner.setStrokeWidth(_goalMeterStrokeWidth);

        // Label Sizing
        _goalLabelTextSize = getResources().getDimensionPixelSize(
                R.dimen.data_goal_label_text_size);
        _labelPaint = new TextPaint();
        _labelPaint.setAntiAlias(true);
        _labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        _labelPaint.setTextAlign(Paint.Align.CENTER);
        _labelPaint.setTextSize(_goalLabelTextSize);
        _labelPaint.setTypeface(tf);

        // Ratio text paint
        _goalRatioTextSize = getResources().getDimensionPixelSize(
                R.dimen.data_goal_ratio_text_size);
        tf= AndroidUtils.getTypeFace(null,AndroidUtils.Font.MONT_B);
        // The ratio paint copies the label paint, including its white color, center alignment,
        // anti-aliasing and label typeface, then overrides the size and switches the typeface to
        // MONT_B.
        _goalRatioPaint = new TextPaint(_labelPaint);
        _labelPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        _goalRatioPaint.setTextSize(_goalRatioTextSize);
        _goalRatioPaint.setTypeface(tf);

        invalidateTextPaintAndMeasurements();
    }

    private void invalidateTextPaintAndMeasurements() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Size comes from the view's bounds, so all geometry is recomputed on every draw.
        float graphWidth = getRight() - getLeft();
        float graphHeight = getBottom() - getTop();
        float offSet = graphWidth / 4;
        float heightAdj = 0;

        // When the view is too short for the radius plus the outer track, heightAdj shrinks the
        // arc box from both sides. Example: width 400, height 100, offset and stroke 10 give
        // offSet 100 and heightAdj 20. The arc box is then 120..280 by 20..180, a circle 160 wide
        // centered on the bottom edge, and the outer box 110..290 by 10..190 keeps the top of the
        // track inside the view.
        if (graphHeight < offSet + _goalMeterOffset + _goalMeterStrokeWidth) {
            heightAdj = offSet + _goalMeterOffset +
                    _goalMeterStrokeWidth - graphHeight;
        }

        float leftArc = offSet + heightAdj;
        float topArc = getHeight() - offSet + heightAdj;
        float rightArc = 3 * graphWidth / 4 - heightAdj;
        float bottomArc = getHeight() + offSet - heightAdj;

        RectF arc = new RectF(leftArc, topArc, rightArc, bottomArc);
        // Angles run clockwise from three o'clock, so a start of 180 with a sweep of 180 covers
        // the top half from left to right.
        canvas.drawArc(arc, 180, 180, false, _goalArcPaint);
        RectF meterOuter = new RectF(leftArc - _goalMeterOffset,
                topArc - _goalMeterOffset,
                rightArc + _goalMeterOffset, bottomArc + _goalMeterOffset);
        canvas.drawArc(meterOuter, 180, 180, false, _goalMeterOuter);

        // A target of zero gives 0 rather than dividing by zero, and a non-numeric string throws
        // NumberFormatException during drawing. Example: 2000 of 10000 gives 0.2, a 36-degree
        // green sweep and "20 %".
        float perc = Float.parseFloat(_target) == 0 ? 0 :
                Float.parseFloat(_achieved) / Float.parseFloat(_target);
        float innerArcPerc = perc;

        // Only the arc is clamped to a full half circle. The percentage text uses the unclamped
        // value, so 12000 of 10000 reads "120 %".
        if (perc > 1) {
            innerArcPerc = 1;
        }

        // The green arc reuses the outer rectangle, so it paints over the grey track starting from
        // the left end.
        canvas.drawArc(meterOuter, 180, 180 * innerArcPerc, false, _goalMeterInner);

        float horizontalCenter = graphWidth / 2;
        float topCirclePosition = getResources().
                getDimension(R.dimen.data_goal_label_position_top);
        // Label heights are dimension resources measured up from the bottom edge, shifted down by
        // heightAdj so the labels follow the arc.
        canvas.drawText(GOAL_LABEL_TOP, horizontalCenter,
                getHeight() - topCirclePosition + heightAdj,
                _labelPaint);
        float bottomCirclePosition = getResources().
                getDimension(R.dimen.data_goal_label_position_bottom);
        canvas.drawText(GOAL_LABEL_BOTTOM,horizontalCenter,
                getHeight() - bottomCirclePosition + heightAdj,
                _labelPaint);

        float ratioPosition = getResources().
                getDimension(R.dimen.data_goal_ratio_position);
        // The ratio line is placed from the bottom edge without heightAdj.
        float verticalCenter = getHeight() - ratioPosition;
        String achievedString = _achieved + "/" + _target +" "+ _unit;
        // The cast truncates, so a ratio of 0.199 shows as "19 %".
        int percentage = (int) (perc * 100);
        canvas.drawText(_showPercent ? percentage + " %" : achievedString,horizontalCenter,
                verticalCenter, _goalRatioPaint);
    }

    public String getGoalTarget() {
        return _target;
    }

    public void setGoalTarget(String target) {
        // Only stores the value. It must parse as a float by the next onDraw.
        this._target = target;
        invalidateTextPaintAndMeasurements();
    }

    public String getGoalAcieved() {
        return _achieved;
    }

    public void setGoalAchieved(String achieved) {
        this._achieved = achieved;
        invalidateTextPaintAndMeasurements();
    }

    public void setShowPercent(boolean show){
        // Switches the center text between the ratio string and the percentage on the next draw.
        _showPercent = show;
    }

    public void setUnit(String unit){
        _unit = unit;
    }
}
