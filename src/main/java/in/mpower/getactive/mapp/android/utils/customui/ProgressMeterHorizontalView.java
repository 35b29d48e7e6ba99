/*
 * Draws a horizontal progress bar as two 10-pixel lines at y = 10: a base line across the view's
 * full width, then an overlay line from x = 0 whose length is the achieved-to-target ratio times
 * the width left after horizontal padding.
 */
package in.mpower.getactive.mapp.android.utils.customui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import in.mpower.getactive.mapp.android.R;

public class ProgressMeterHorizontalView extends View {	
	private Paint _basePaint;
	private Paint _overlayPaint;
	private double _ratio;
	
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
	
	private void init(){
		_basePaint = new Paint();
		_basePaint.setColor(getResources().getColor(R.color.getactive_less_dark_background));
		_basePaint.setStrokeWidth(10f);
		
		_overlayPaint = new Paint();		
		_overlayPaint.setColor(getResources().getColor(R.color.getactive_blue));
		_overlayPaint.setStrokeWidth(10f);
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int width = this.getWidth() - paddingLeft - paddingRight;
		
		canvas.drawLine(0, 10, this.getWidth(), 10, this._basePaint);
		canvas.drawLine(0, 10, (float)(_ratio * width), 10, this._overlayPaint);
	}

	public void setParameters(double target, double achieved) {
		// The ratio is read only in onDraw, so a new value shows on the next draw; a target of 0
		// gives an infinite or NaN ratio. Example: target 10000, achieved 2500, padded width 400
		// ends the overlay at x = 100.
		_ratio = achieved/target;
	}
}
