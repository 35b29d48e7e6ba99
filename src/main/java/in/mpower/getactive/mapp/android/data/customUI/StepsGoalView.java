/*
 * Draws a goal gauge anchored to the bottom edge of the view. It has a filled dark half-disc, a
 * track ring around it and a blue ring whose sweep shows achieved divided by target, plus two
 * labels and a ratio caption centred horizontally. Target and achieved are held as numeric
 * strings, taken from the two styled attributes or the defaults, and parsed on every draw. Paints
 * are built once in init, which every constructor calls, and onDraw only derives geometry from the
 * current size. Setters store new values, and the caption format depends on the percent flag and
 * the unit.
 */
package in.mpower.getactive.mapp.android.data.customUI;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import in.mpower.getactive.mapp.android.R;

public class StepsGoalView extends View {
	 
	Paint _goalArcPaint;
	Paint _goalMeterInner;
	Paint _goalMeterOuter;
	float _goalMeterStrokeWidth;
	float _goalMeterOffset;
	
	Paint _labelPaint;
	float _goalLabelTextSize;

	Paint _goalRatioPaint;
	float _goalRatioTextSize;
	
	/**
	 * Target and achieved stay strings and are parsed with Float.parseFloat in onDraw, so each
	 * must hold a number; a non-numeric value makes drawing throw NumberFormatException.
	 */
	private String _target				= "10000";
	private String _achieved			= "2000";
	private final String GOAL_LABEL_TOP		= "Goal";
	private final String GOAL_LABEL_BOTTOM	= "Achieved";
	
	/**
	 * When true, the caption becomes a whole-number percentage instead of "achieved/target unit".
	 */
	private boolean _showPercent		= false;
	private String _unit				= "days";
    
	
	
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
    
    /**
     * Reads the optional attributes, then builds every paint from a shared antialiased, dithered
     * base; each constructor runs it once, before any draw.
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes (index 0: target, index 1: achieved)
        if(attrs != null) {
	        final TypedArray a = getContext().obtainStyledAttributes(
	                attrs, R.styleable.StepsGoalView, defStyle, 0);
	
	        // A missing attribute reads as null, so the default value is kept.
	        _target = a.getString(0) == null ? _target : a.getString(0);
	        _achieved = a.getString(1) == null ? _achieved : a.getString(1);
	        // The TypedArray is handed back once both values are copied out, so it must not be
	        // read after this.
	        a.recycle();
        }
        
        Paint basePaint = new Paint();
        basePaint.setAntiAlias(true);
        basePaint.setDither(true);

        _goalArcPaint = new Paint(basePaint);
        _goalArcPaint.setColor(getResources().getColor(R.color.getactive_dark_background));
        _goalArcPaint.setStyle(Paint.Style.FILL);
        
        _goalMeterStrokeWidth = getResources().getDimensionPixelSize(R.dimen.data_goal_meter_stroke_width);
        _goalMeterOffset 	= getResources().getDimensionPixelSize(R.dimen.data_goal_meter_stroke_width);

        _goalMeterOuter = new Paint(basePaint);
        _goalMeterOuter.setColor(getResources().getColor(R.color.getactive_less_dark_background));
        _goalMeterOuter.setStyle(Paint.Style.STROKE);
        _goalMeterOuter.setStrokeWidth(_goalMeterStrokeWidth);
        
        _goalMeterInner = new Paint(basePaint);
        _goalMeterInner.setColor(getResources().getColor(R.color.getactive_blue));
        _goalMeterInner.setStyle(Paint.Style.STROKE);
        _goalMeterInner.setStrokeWidth(_goalMeterStrokeWidth);
        
        _goalLabelTextSize = getResources().getDimensionPixelSize(R.dimen.data_goal_label_text_size);

        _labelPaint = new TextPaint();
        _labelPaint.setAntiAlias(true);
        _labelPaint.setColor(getResources().getColor(R.color.getactive_data_goal_text));
        _labelPaint.setTextAlign(Paint.Align.CENTER);
        _labelPaint.setTextSize(_goalLabelTextSize);
        _labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        
        _goalRatioTextSize = getResources().getDimensionPixelSize(R.dimen.data_goal_ratio_text_size);
        // The ratio paint starts as a copy of the label paint, inheriting centre alignment and
        // antialiasing, then takes its own text size.
        _goalRatioPaint = new TextPaint(_labelPaint);
        _labelPaint.setColor(getResources().getColor(R.color.getactive_data_goal));
        _goalRatioPaint.setTextSize(_goalRatioTextSize);
        _goalRatioPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        
        invalidateTextPaintAndMeasurements();
    }

    private void invalidateTextPaintAndMeasurements() {
    }

    @SuppressLint("DrawAllocation")
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // w and h are the view's own width and height in pixels.
        float w	 = (getRight() - getLeft());
        
        float h = (getBottom() - getTop());
        
        float offset = 0;
        
        // The gauge is a half circle of radius w/4 centred on the bottom edge; when the view is
        // too short for that radius plus ring offset and stroke, offset is the overflow and
        // shrinks the radius. Example: w 400, h 80, offset and stroke 10 each gives 100+10+10=120
        // against 80, so offset is 40.
        if(h < w/4 + _goalMeterOffset +  _goalMeterStrokeWidth) {
        	offset = w/4 + _goalMeterOffset + _goalMeterStrokeWidth - h;
        }
        
        // With that example the rectangle runs from 140,20 to 260,140, a circle of radius 60
        // centred at (200, 80), the bottom edge.
        float left 		=  w/4 + offset;
        float top 		=  getHeight() - w/4 + offset;
        float right 	=  3*w/4 - offset;
        float bottom 	=  getHeight() + w/4 - offset;
        
        final RectF mcircle_100 = new RectF(left, top, right, bottom);

        // Start angle 180 with a 180 sweep draws the upper half, from the left point clockwise
        // over the top to the right point; the lower half falls outside the view.
        canvas.drawArc(mcircle_100, 180, 180, false, _goalArcPaint);
        
        // Growing the rectangle by the meter offset on every side puts the track and progress
        // rings outside the filled half-disc.
        left		-= _goalMeterOffset;
        top 		-= _goalMeterOffset; 
        right 		+= _goalMeterOffset;
        bottom 		+= _goalMeterOffset;
        final RectF mcircle = new RectF(left, top, right, bottom);
        
        canvas.drawArc(mcircle, 180, 180, false, _goalMeterOuter);
        
        // draw the inner blue ring
        float ratio			= (Float.parseFloat(_target) == 0 ? 0 : Float.parseFloat(_achieved)/Float.parseFloat(_target));
        // A zero target gives ratio 0 instead of a division by zero, and anything above 1 is
        // capped so the sweep stops at 180 degrees; target 10000 with achieved 2000 gives 0.2, a
        // 36 degree sweep.
        ratio				= (ratio > 1 ? 1 : ratio);
        canvas.drawArc(mcircle, 180, 180 * ratio, false, _goalMeterInner);
        
        float centerWidth = w/2;
        float labelTopAlignTop = getResources().getDimension(R.dimen.data_goal_label_position_top);
        // Label baselines are measured up from the bottom edge by dimension resources and moved
        // down by the same offset as the circle, so they follow a shrunken gauge.
        canvas.drawText(GOAL_LABEL_TOP, centerWidth, getHeight() - labelTopAlignTop + offset, _labelPaint);
        float labelTopAlignBottom = getResources().getDimension(R.dimen.data_goal_label_position_bottom);
        canvas.drawText(GOAL_LABEL_BOTTOM, centerWidth, getHeight() - labelTopAlignBottom + offset, _labelPaint);   
        
        // ratio labels
        float ratioAlign = getResources().getDimension(R.dimen.data_goal_ratio_position);
        
        // With the defaults this reads "2000/10000 days".
        String ratioLabel = _achieved + "/" + _target + " " + _unit;
        // The percent form repeats the zero-target guard without the cap and truncates toward
        // zero: 15000 of 10000 shows "150 %", 2000 of 10000 shows "20 %".
        if(_showPercent)
        	ratioLabel = ((int)((Float.parseFloat(_target) == 0 ? 0 : Float.parseFloat(_achieved)/Float.parseFloat(_target)) * 100)) + " " + "%";
        
        
        canvas.drawText(ratioLabel, centerWidth, getHeight() - ratioAlign, _goalRatioPaint);
    }

    
    
	
	// getters and setters
    /**
     * Returns the goal
     * @return current goal target 
     */
	public String getGoalTarget() {
		return _target;
	}
	
    /**
     * Updates the goal
     * @param target current goal target 
     */
	public void setGoalTarget(String target) {
		// Only stores the value; the new ratio shows up the next time the view is drawn.
		this._target = target;
		invalidateTextPaintAndMeasurements();
	}
	public String getGoalAcieved() {
		return _achieved;
	}
	/** 
	 * Updates the achieved
	 * @param achieved the achieved value
	 */
	public void setGoalAchieved(String achieved) {
		this._achieved = achieved;
		invalidateTextPaintAndMeasurements();
	}

    /** 
	 * Show ratio value in percentage
	 * @param showPercent (true/false)
	 */
	public void setShowPercent(boolean showPercent) {
		// Takes effect on the next draw, switching the caption between the raw ratio and the
		// percentage.
		this._showPercent = showPercent;
	}

	/** 
	 * Sets the ratio unit (eg. bytes etc)
	 * if needed
	 * @param unit units for the ratio values
	 */
	public void setUnit(String unit) {
		this._unit = unit;
	}  

	
}
