/*
 * Draws a pill-shaped progress bar in two stages. Primary progress from 0 to 100 fills a rounded
 * track over the left three quarters of the usable width, and progress from 100 to 150 grows a
 * segment in a second colour from there toward the right end. A separate stealth value draws a
 * layer behind the fill only when it is ahead of progress, and three translucent circles mark the
 * current end. onLayout fixes the bounds and calls setUpProgressBarForegroundSize, which turns the
 * values into rectangles and a marker x for onDraw; the setters rerun that conversion and
 * invalidate.
 */
package in.mpower.getactive.mapp.android.events.groupathon.custom_view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import in.mpower.getactive.mapp.android.events.R;

public class SingleToneProgressBarWithPositionMarkerAndSecondaryProgress
		extends View {

	private float progress = 50;
	/**
	 * Starts at -10, below the default progress, so the stealth layer stays hidden until
	 * setStealthProgress raises it above progress.
	 */
	private float stealthProgress = -10;

	private RectF backgroundLayer = new RectF();
	private RectF primaryProgressLayer = new RectF();
	/**
	 * Square-edged patches drawn over the join at the 100 mark when progress exceeds 100; they
	 * hide the primary fill's rounded end and the secondary segment's rounded start.
	 */
	private RectF primaryProgressLayerWithSquareEdges = new RectF();

	private RectF secondaryProgressLayerRectangular = new RectF();
	private RectF secondaryProgressLayerWithRoundedRectangularEnd = new RectF();
	private RectF stealthProgressLayer = new RectF();
	/**
	 * The x of the 100 mark: the background track ends here and the secondary segment starts here.
	 */
	private int rightValueForPrimaryProgress;

	private int calculatedLeft;
	private int calculatedRight;
	private int calculatedTop;
	private int calculatedBottom;

	private int radius = 20;

	private Paint backgroundPaint = new Paint();
	private Paint primaryProgressPaint = new Paint();
	private Paint secondaryProgressPaint = new Paint();
	private Paint stealthProgressPaint = new Paint();
	private Paint circlePaint = new Paint();

	/**
	 * The x of the marker centre, written by setUpProgressBarForegroundSize.
	 */
	private int progressPosition = 0;

	private boolean shouldShowMarker = true;
	/**
	 * Progress from 0 to 100 maps to the primary span and from 100 to 150 to the secondary span;
	 * the 50-unit difference scales the secondary span.
	 */
	private int MAX_PRIMARY_PROGRESS = 100;
	private int MAX_SECONDARY_PROGRESS = 150;
	private int DELTA_PROGRESS_LEVELS = (MAX_SECONDARY_PROGRESS - MAX_PRIMARY_PROGRESS);

	/**
	 * Resource defaults, each replaced by its XML attribute when one is present.
	 */
	private int progressBackgroundColor = getResources()
			.getColor(R.color.colorAccent);
	private int progressForegroundColor = getResources().getColor(
			R.color.black);
	private int secondaryProgressColor = getResources().getColor(
			R.color.white);
	private int stealthProgressColor = getResources().getColor(
			R.color.white);
	private int progressMarkerColor = getResources()
			.getColor(R.color.common_blue);

	public SingleToneProgressBarWithPositionMarkerAndSecondaryProgress(
			Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		resolveAttributes(context, attrs);
		setUpPaint();
	}

	public SingleToneProgressBarWithPositionMarkerAndSecondaryProgress(
			Context context) {
		this(context, null);
	}

	public SingleToneProgressBarWithPositionMarkerAndSecondaryProgress(
			Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void resolveAttributes(@NonNull Context context,
			@NonNull AttributeSet attrs) {
		// The one-argument constructor passes null attrs, which keeps the defaults.
		if (attrs != null) {
			TypedArray typedArray = context
					.obtainStyledAttributes(
							attrs,
							R.styleable.SingleToneProgressBarWithPositionMarkerAndSecondaryProgress);
			progressBackgroundColor = typedArray
					.getColor(
							R.styleable.SingleToneProgressBarWithPositionMarkerAndSecondaryProgress_progressbar_background_color,
							progressBackgroundColor);
			progressForegroundColor = typedArray
					.getColor(
							R.styleable.SingleToneProgressBarWithPositionMarkerAndSecondaryProgress_progressbar_foreground_color,
							progressForegroundColor);
			secondaryProgressColor = typedArray
					.getColor(
							R.styleable.SingleToneProgressBarWithPositionMarkerAndSecondaryProgress_secondary_progressbar_color,
							secondaryProgressColor);
			stealthProgressColor = typedArray
					.getColor(
							R.styleable.SingleToneProgressBarWithPositionMarkerAndSecondaryProgress_stealth_progressbar_color,
							stealthProgressColor);
			progressMarkerColor = typedArray
					.getColor(
							R.styleable.SingleToneProgressBarWithPositionMarkerAndSecondaryProgress_progress_marker_color,
							progressMarkerColor);

			typedArray.recycle();
		}
	}

	private void setUpPaint() {
		backgroundPaint.setColor(progressBackgroundColor);
		backgroundPaint.setStyle(Paint.Style.FILL);

		primaryProgressPaint.setColor(progressForegroundColor);
		primaryProgressPaint.setStyle(Paint.Style.FILL);

		secondaryProgressPaint.setColor(secondaryProgressColor);
		secondaryProgressPaint.setStyle(Paint.Style.FILL);

		stealthProgressPaint.setColor(stealthProgressColor);
		stealthProgressPaint.setStyle(Paint.Style.FILL);

		circlePaint.setColor(progressMarkerColor);
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setAlpha(180);
		circlePaint.setStrokeWidth(5.0f);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		int height = getHeight();
		// Example for a 360x90 view: right = 360 - 20 = 340, top is 30, bottom is 60, and radius
		// is 15, which gives fully round ends.
		int widthThreshold = getWidth() / 18;
		int heightThreshold = height / 3;

		calculatedLeft = 0;
		calculatedRight = getWidth() - widthThreshold;
		calculatedTop = heightThreshold;
		calculatedBottom = height - heightThreshold;
		radius = (calculatedBottom - calculatedTop) / 2;
		// calculatedLeft is 0, so this is 75% of calculatedRight, (int)(340*0.75) = 255; the
		// background track stops here, and the rest is left for the secondary segment.
		rightValueForPrimaryProgress = (int) ((calculatedRight
				- calculatedLeft + calculatedLeft) * 0.75);
		backgroundLayer.set(calculatedLeft, calculatedTop,
				rightValueForPrimaryProgress, calculatedBottom);
		setUpProgressBarForegroundSize();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// resolveSize treats 50x30 as the wanted size within the parent's limits.
		int width = resolveSize(50, widthMeasureSpec);
		int height = resolveSize(30, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawRoundRect(backgroundLayer, radius, radius, backgroundPaint);
		// Drawn before the primary fill, so the fill covers their shared part and only the stretch
		// ahead of progress shows.
		if (stealthProgress > progress) {
			canvas.drawRoundRect(stealthProgressLayer, radius, radius,
					stealthProgressPaint);
		}
		canvas.drawRoundRect(primaryProgressLayer, radius, radius,
				primaryProgressPaint);
		// The overflow pieces go on top of the rounded primary fill so the join at the 100 mark
		// looks continuous.
		if (MAX_PRIMARY_PROGRESS < progress) {
			canvas.drawRect(primaryProgressLayerWithSquareEdges,
					primaryProgressPaint);
			canvas.drawRect(secondaryProgressLayerRectangular,
					secondaryProgressPaint);
			canvas.drawRoundRect(secondaryProgressLayerWithRoundedRectangularEnd,
					radius, radius, secondaryProgressPaint);
		}

		// This is the bar height, 30 in the example; the circles use 0.4, 0.75 and 1.05 of it,
		// with falling alpha, centred at mid-bar.
		float cirCleRadius = primaryProgressLayer.bottom
				- primaryProgressLayer.top;
		if (shouldShowMarker) {
			circlePaint.setAlpha(180);
			canvas.drawCircle(progressPosition, primaryProgressLayer.top
					+ (cirCleRadius / 2), cirCleRadius * 0.4f, circlePaint);
			circlePaint.setAlpha(120);
			canvas.drawCircle(progressPosition, primaryProgressLayer.top
					+ (cirCleRadius / 2), cirCleRadius * 0.75f, circlePaint);
			circlePaint.setAlpha(60);
			canvas.drawCircle(progressPosition, primaryProgressLayer.top
					+ (cirCleRadius / 2), cirCleRadius * 1.05f, circlePaint);
		}
	}

	private void setUpProgressBarForegroundSize() {

		// The primary fill is capped at 100, so with the example bounds progress 50 gives 255 -
		// (int)(255*0.5) = 128, and any value from 100 up gives 255.
		float updatedProgress = (MAX_PRIMARY_PROGRESS < progress) ? MAX_PRIMARY_PROGRESS
				: progress;

		progressPosition = rightValueForPrimaryProgress
				- (int) ((rightValueForPrimaryProgress - calculatedLeft) * ((MAX_PRIMARY_PROGRESS - updatedProgress) / MAX_PRIMARY_PROGRESS));

		primaryProgressLayer.set(calculatedLeft, calculatedTop,
				progressPosition, calculatedBottom);
		
		// Past 100 the end moves into the secondary span: progress 120 gives 255 + 85*20/50 = 289.
		if(MAX_PRIMARY_PROGRESS < progress){
			secondaryProgressLayerRectangular.set(rightValueForPrimaryProgress, calculatedTop, rightValueForPrimaryProgress+10, calculatedBottom);
			float secondaryProgressRightPosition = (rightValueForPrimaryProgress)
					+ (calculatedRight - rightValueForPrimaryProgress)
					* (progress - MAX_PRIMARY_PROGRESS)
					/ (DELTA_PROGRESS_LEVELS);
			secondaryProgressLayerWithRoundedRectangularEnd.set(rightValueForPrimaryProgress,
					calculatedTop,secondaryProgressRightPosition, calculatedBottom);
			primaryProgressLayerWithSquareEdges.set(progressPosition-25, calculatedTop, progressPosition,
					calculatedBottom);
			// From here on, the marker follows the secondary segment's end instead of the primary
			// fill.
			progressPosition = (int) secondaryProgressRightPosition;
		}

		// Computed on every call; onDraw decides whether the layer shows.
		float stealthProgressEndPosition = getStealthProgressEndPosition();
		stealthProgressLayer.set(calculatedLeft, calculatedTop,
				stealthProgressEndPosition, calculatedBottom);

		// The marker centre sits 15 px left of the fill's end: 128 becomes 113 at progress 50, and
		// 289 becomes 274 at 120.
		progressPosition -= 15;
	}

	/**
	 * Uses the same two-stage mapping as progress but without the cap: values up to 100 land on
	 * the primary span and values above it on the secondary span. The -10 default maps to 255 -
	 * (int)(255*1.1) = -25 in the example, left of the track.
	 */
	private float getStealthProgressEndPosition() {

		float stealthProgressRightPosition = (MAX_PRIMARY_PROGRESS >= stealthProgress) ? (rightValueForPrimaryProgress)
				- (int) ((rightValueForPrimaryProgress - calculatedLeft) * ((MAX_PRIMARY_PROGRESS - stealthProgress) / MAX_PRIMARY_PROGRESS))
				: (rightValueForPrimaryProgress)
						+ (calculatedRight - rightValueForPrimaryProgress)
						* (stealthProgress - MAX_PRIMARY_PROGRESS)
						/ (DELTA_PROGRESS_LEVELS);

		return stealthProgressRightPosition;
	}

	/**
	 * Stores the value, rebuilds all rectangles and requests a redraw; onDraw compares the stealth
	 * value against the new progress.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		setUpProgressBarForegroundSize();
		invalidate();
	}

	public int getProgress() {
		return (int) progress;
	}

	public void setStealthProgress(int progress) {
		this.stealthProgress = progress;
		setUpProgressBarForegroundSize();
		invalidate();
	}

	public int getStealthProgress() {
		return (int) stealthProgress;
	}

	/**
	 * Only affects onDraw; the marker position is still computed on every update.
	 */
	public void showMarker(boolean shouldShowMarker) {
		this.shouldShowMarker = shouldShowMarker;
		invalidate();
	}
}
