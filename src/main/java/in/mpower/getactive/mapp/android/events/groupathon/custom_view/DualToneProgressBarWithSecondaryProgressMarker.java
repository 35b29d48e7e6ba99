/*
 * Draws a horizontal progress bar with these parts: a rounded background track, a rounded fill
 * with a gradient whose right edge follows the primary progress, and a bitmap marker above that
 * edge. While it is enabled, a secondary marker is also drawn, made of three translucent circles
 * and a second bitmap. onLayout derives the track bounds, corner radii and padding from the view
 * size, then calls setUpProgressBarForegroundSize, which turns both percentages into pixel x
 * positions that onDraw only reads. The setters rerun that conversion and invalidate, so the
 * geometry is meaningful only once onLayout has run.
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
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;

import in.mpower.getactive.mapp.android.events.R;

public class DualToneProgressBarWithSecondaryProgressMarker extends View {

	/**
	 * Both values are percentages, mapped linearly onto the inner span of the track, where 0 is
	 * its left end and 100 its right end.
	 */
	private float progress = 50;
	private float secondaryProgress = 0;

	private RectF outerLayer = new RectF();
	private RectF innerLayer = new RectF();

	/**
	 * The inset between the outer track and the inner fill; onLayout replaces this default with
	 * 20% of the track height.
	 */
	private int padding = 10;
	private int calculatedLeft;
	private int calculatedRight;
	private int calculatedTop;
	private int calculatedBottom;

	/**
	 * These are only defaults; onLayout recomputes them as a half and a third of the track height.
	 */
	private int outerRadius = 20;
	private int innerRadius = 10;

	private Paint outerLayerPaint = new Paint();
	private Paint innerLayerPaint = new Paint();
	private Paint circlePaint = new Paint();
	private Paint secondaryProgressMarkerTextPaint = new Paint();

	private Bitmap primaryProgressPositionMarker;
	private Bitmap secondaryProgressPositionMarker;

	/**
	 * Pixel x positions of the primary fill's right edge and of the secondary marker, cached by
	 * setUpProgressBarForegroundSize for onDraw.
	 */
	int progressPosition = 0;
	int secondaryProgressPosition = 0;

	private boolean shouldShowSecondaryProgressMarker = true;

	/**
	 * Resource defaults, each replaced by the matching XML attribute when one is given.
	 */
	private int progressBackgroundColor = getResources()
			.getColor(R.color.common_blue);
	private int progressForegroundStartColor = getResources().getColor(
			R.color.black);
	private int progressForegroundEndColor = getResources().getColor(
			R.color.white);
	private int progressMarkerColor = getResources().getColor(
			R.color.g2_green_light);

	public DualToneProgressBarWithSecondaryProgressMarker(Context context,
			@Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Attributes must be resolved before setUpPaint, because setUpPaint copies these colours
		// into the paints.
		resolveAttributes(context, attrs);
		setUpPaint();
		setUpMarkers();
	}

	public DualToneProgressBarWithSecondaryProgressMarker(Context context) {
		this(context, null);
	}

	public DualToneProgressBarWithSecondaryProgressMarker(Context context,
			@Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void resolveAttributes(@NonNull Context context,
			@NonNull AttributeSet attrs) {
		// The one-argument constructor passes null attrs, in which case the resource defaults
		// stay.
		if (attrs != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.DualToneProgressBarWithSecondaryProgressMarker);
			progressBackgroundColor = typedArray
					.getColor(R.styleable.DualToneProgressBarWithSecondaryProgressMarker_primary_progress_background_color,
							progressBackgroundColor);
			progressForegroundStartColor = typedArray
					.getColor(R.styleable.DualToneProgressBarWithSecondaryProgressMarker_primary_progress_foreground_start_color,
							progressForegroundStartColor);
			progressForegroundEndColor = typedArray
					.getColor(R.styleable.DualToneProgressBarWithSecondaryProgressMarker_primary_progress_foreground_end_color,
							progressForegroundEndColor);
			progressMarkerColor = typedArray
					.getColor(R.styleable.DualToneProgressBarWithSecondaryProgressMarker_secondary_progress_marker_color,
							progressMarkerColor);

			typedArray.recycle();
		}
	}

	private void setUpPaint() {
		outerLayerPaint.setColor(progressBackgroundColor);
		outerLayerPaint.setStyle(Paint.Style.FILL);
		// The gradient's end point is the current width; onLayout rebuilds it with the laid-out
		// width so the fill blends from the start colour to the end colour across the view.
		innerLayerPaint.setShader(new LinearGradient(0, 0, getWidth(), 0,
				progressForegroundStartColor, progressForegroundEndColor,
				Shader.TileMode.MIRROR));
		innerLayerPaint.setStyle(Paint.Style.FILL);
		circlePaint.setColor(progressMarkerColor);
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setAlpha(180);
		circlePaint.setStrokeWidth(5.0f);

		secondaryProgressMarkerTextPaint.setColor(progressMarkerColor);
		secondaryProgressMarkerTextPaint.setTypeface(ResourcesCompat
				.getFont(getContext(), R.font.montserrat_bold));
	}

	private void setUpMarkers() {
		primaryProgressPositionMarker = BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_other_team_position_marker);
		secondaryProgressPositionMarker = BitmapFactory.decodeResource(
				getResources(), R.drawable.ic_my_team_position_marker);

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = getWidth();
		int height = getHeight();
		// Worked example for a 720x150 view: the side margin is 720/40 = 18, so left is 18 and
		// right is 702; top is half the height, 75.
		int widthThreshold = width / 40;
		int heightThreshold = height / 2;

		calculatedLeft = widthThreshold;
		calculatedRight = width - widthThreshold;
		calculatedTop = heightThreshold;
		// The bottom sits width/18 above the view's bottom: 150 - (int)(150 * 40/150) = 110. That
		// gives a 35 px track, outer radius 17, inner radius 11 and padding 7.
		calculatedBottom = height - (int) (height * (width / 18.0f / height));
		outerRadius = (calculatedBottom - calculatedTop) / 2;
		innerRadius = (calculatedBottom - calculatedTop) / 3;

		padding = (int) ((calculatedBottom - calculatedTop) * 0.2);

		outerLayer.set(calculatedLeft, calculatedTop, calculatedRight,
				calculatedBottom);

		secondaryProgressMarkerTextPaint.setTextSize(height / 8);
		// Recreated here because the shader's end point is a fixed pixel coordinate that must
		// match the current width.
		innerLayerPaint.setShader(new LinearGradient(0, 0, width, 0,
				progressForegroundStartColor, progressForegroundEndColor,
				Shader.TileMode.MIRROR));
		// Runs last because it needs the bounds and padding computed above.
		setUpProgressBarForegroundSize();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// resolveSize treats 200x150 as the wanted size and follows an exact or at-most limit from
		// the parent.
		int width = resolveSize(200, widthMeasureSpec);
		int height = resolveSize(150, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRoundRect(outerLayer, outerRadius, outerRadius,
				outerLayerPaint);
		canvas.drawRoundRect(innerLayer, innerRadius, innerRadius,
				innerLayerPaint);

		// With padding 7, the primary bitmap is drawn 21 px left of the fill edge once progress
		// exceeds 5; at 5 or below it starts exactly at the edge.
		float progressMarkerOffset = 3 * padding;
		float progressMarkerLeftPosition = progress <= 5 ? progressPosition
				: progressPosition - progressMarkerOffset; // If progressPosition
															// is more than 5,
															// the marker is
															// shifted left
		float scaleFactor = (calculatedBottom - calculatedTop)
				/ (innerLayer.bottom - innerLayer.top);
		// scaleFactor above is the track height over the inner fill height, 35/21 ≈ 1.67 in the
		// example; cirCleRadius is the fill height, 21, used as a base length for the circles.
		float cirCleRadius = innerLayer.bottom - innerLayer.top;

		// The bitmap's bottom edge sits 10 px above the track's top.
		canvas.drawBitmap(primaryProgressPositionMarker,
				progressMarkerLeftPosition, calculatedTop
						- primaryProgressPositionMarker.getHeight() - 10, null);

		if (shouldShowSecondaryProgressMarker) {
			// Uses the same shift rule as the primary marker, but by padding * scaleFactor, about
			// 11.7 px in the example.
			float secondaryProgressMarkerLeftPosition = secondaryProgress <= 5 ? secondaryProgressPosition
					: secondaryProgressPosition - padding * scaleFactor;
			// The three circles share a centre at the fill's vertical middle; radii of 0.5, 0.8
			// and 1.1 times the fill height are drawn in turn with falling alpha, so the wider,
			// fainter rings layer over the core.
			circlePaint.setAlpha(180);
			canvas.drawCircle(secondaryProgressMarkerLeftPosition,
					innerLayer.top + (cirCleRadius / 2), cirCleRadius * 0.5f,
					circlePaint);
			circlePaint.setAlpha(140);
			canvas.drawCircle(secondaryProgressMarkerLeftPosition,
					innerLayer.top + (cirCleRadius / 2), cirCleRadius * 0.8f,
					circlePaint);
			circlePaint.setAlpha(100);
			canvas.drawCircle(secondaryProgressMarkerLeftPosition,
					innerLayer.top + (cirCleRadius / 2), cirCleRadius * 1.1f,
					circlePaint);

			// The secondary bitmap shifts twice as far left as the circles, about 23.3 px in the
			// example.
			float secondaryProgressMarkerTextPosition = secondaryProgress <= 5 ? secondaryProgressPosition
					: secondaryProgressPosition - padding * 2 * scaleFactor;
			canvas.drawBitmap(
					secondaryProgressPositionMarker,
					secondaryProgressMarkerTextPosition,
					calculatedTop - secondaryProgressPositionMarker.getHeight()
							- 10, null);
		}
	}

	/**
	 * Maps each percentage onto the span from left+padding to right-padding, which is 695 - 25 =
	 * 670 px in the example. So 50% gives 695 - (int)(670*0.5) = 360, 0% gives 25 and 100% gives
	 * 695. Only the primary position sets the inner fill's right edge; the secondary position
	 * feeds only its marker.
	 */
	private void setUpProgressBarForegroundSize() {
		int padding = this.padding;
		int progressMaxRightPosition = calculatedRight
				- padding
				- (int) (((calculatedRight - padding) - (calculatedLeft + padding)) * ((100.0f - progress) / 100));
		progressPosition = progressMaxRightPosition;
		int secondaryProgressMaxRightPosition = calculatedRight
				- padding
				- (int) (((calculatedRight - padding) - (calculatedLeft + padding)) * ((100.0f - secondaryProgress) / 100));
		secondaryProgressPosition = secondaryProgressMaxRightPosition;
		innerLayer.set(calculatedLeft + padding, calculatedTop + padding,
				progressPosition, calculatedBottom - padding);
	}

	/**
	 * Stores the percentage, recomputes the cached positions and requests a redraw.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		setUpProgressBarForegroundSize();
		invalidate();
	}

	public int getProgress() {
		return (int) progress;
	}

	public void setSecondaryProgress(int secondaryProgress) {
		this.secondaryProgress = secondaryProgress;
		setUpProgressBarForegroundSize();
		invalidate();
	}

	/**
	 * Only affects drawing; the secondary position is still computed on every update.
	 */
	public void showSecondaryProgressMarker(boolean shouldShowSecondaryProgressMarker) {
		this.shouldShowSecondaryProgressMarker = shouldShowSecondaryProgressMarker;
		invalidate();
	}
}
