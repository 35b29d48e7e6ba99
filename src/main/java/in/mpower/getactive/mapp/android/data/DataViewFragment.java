/*
 * Shows one bar chart of a user's activity (steps, calories, distance or duration) for a day,
 * week, month or year, with the period's total, its average and, for steps, goal progress.
 * newInstance, or onCreate from saved arguments, fixes the data type and period and creates a
 * navigator anchored at the current date. setFragmentView then reads the navigator's segment,
 * derives the axis ranges and labels, builds chart parameters through ChartingParamsBuilder and
 * swaps the new chart into the graph container. The public methods updateSwipe, handleJump,
 * handleClick and setIsZoomed move the navigator's date or change the zoom state and redraw, while
 * _isZoomed blocks swiping during a month zoom.
 */
package in.mpower.getactive.mapp.android.data;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.data.Constants.CHRONO_TYPE;
import in.mpower.getactive.mapp.android.backend.data.Constants.SAMPLE_TYPE;
import in.mpower.getactive.mapp.android.backend.data.DataManagerFactory;
import in.mpower.getactive.mapp.android.backend.data.UserActivityData;
import in.mpower.getactive.mapp.android.backend.data.UserActivityData.DataSegment;
import in.mpower.getactive.mapp.android.data.customUI.StepsGoalView;
import in.mpower.getactive.mapp.android.data.support.ChartTouchListener;
import in.mpower.getactive.mapp.android.data.support.UserActivityDataNavigator;
import in.mpower.getactive.mapp.android.utils.CommonUtils;
import in.mpower.getactive.mapp.android.utils.DateUtils;
import in.mpower.getactive.mapp.android.utils.charting.ChartingManager;
import in.mpower.getactive.mapp.android.utils.charting.ChartingManager.ChartingParamsBuilder;
import in.mpower.getactive.mapp.android.utils.charting.ChartingManager.ChartingParamsBuilder.DataItem;
import in.mpower.getactive.mapp.android.utils.charting.IChartPainter;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;

@SuppressLint("DefaultLocale")
public class DataViewFragment extends Fragment {

	/**
	 * Passed to setFragmentView to choose the slide-in animation; SWIPE_NONE draws with no
	 * animation, and any value other than SWIPE_LEFT or SWIPE_NONE, such as the -1 from
	 * handleJump, slides in from the left like SWIPE_RIGHT.
	 */
	private static final int SWIPE_NONE = 0;
	private static final int SWIPE_LEFT = 1;
	private static final int SWIPE_RIGHT = 2;

	/**
	 * Receives the period type, the navigator's current date and the touched bar's x value
	 * truncated to an int.
	 */
	public interface IOnChartBarSelected {
		void onChartBarSelect(CHRONO_TYPE chronoType, Date activityDate,
				int barIndex);
	}

	/**
	 * The data type and period stay fixed for the fragment's life; only the navigator's activity
	 * date changes as the user swipes or jumps.
	 */
	private SAMPLE_TYPE _dataType;
	private CHRONO_TYPE _viewType;
	private UserActivityDataNavigator _navigator;

	/**
	 * Bundle keys holding the enum names, so onCreate can rebuild the types when the fragment is
	 * created without newInstance.
	 */
	private static final String ARG_DATA_TYPE = "DataViewFragment.DataType";
	private static final String ARG_VIEW_TYPE = "DataViewFragment.ViewType";
	private IOnChartBarSelected _onChartBarSelectedImpl;
	/**
	 * Replaced on every redraw; handleClick and getPivotX always act on the chart currently shown.
	 */
	private GraphicalView _currentDisplayView;
	private View.OnTouchListener _touchListener;
	/**
	 * Zoom is only offered in the month view; _isZoomed is true between a zooming tap and the tap
	 * on empty space that resets it.
	 */
	private boolean _zoomEnabled = false;
	private boolean _isZoomed = false;

	/**
	 * Accepts enum names in any letter case, and the navigator starts at the current date.
	 */
	public static DataViewFragment newInstance(final String p_dataType,
			final String p_viewType, IOnChartBarSelected p_impl) {
		DataViewFragment fragment = new DataViewFragment();
		// valueOf throws IllegalArgumentException for a name that does not match an enum constant.
		// Upper-casing uses a fixed locale.
		fragment._dataType = SAMPLE_TYPE.valueOf(p_dataType.toUpperCase(Locale.US));
		fragment._viewType = CHRONO_TYPE.valueOf(p_viewType.toUpperCase(Locale.US));
		fragment._navigator = new UserActivityDataNavigator(
				fragment._dataType, fragment._viewType, new Date());
		Bundle args = new Bundle();
		args.putString(ARG_DATA_TYPE, fragment._dataType.name());
		args.putString(ARG_VIEW_TYPE, fragment._viewType.name());
		fragment.setArguments(args);
		fragment._onChartBarSelectedImpl = p_impl;
		return fragment;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The types are null only when this instance did not come from newInstance; they are
		// restored from the arguments, but the navigator restarts at today's date because only the
		// types are saved.
		if (_dataType == null && getArguments() != null) {
			_dataType = SAMPLE_TYPE.valueOf(getArguments().getString(ARG_DATA_TYPE));
			_viewType = CHRONO_TYPE.valueOf(getArguments().getString(ARG_VIEW_TYPE));
			_navigator = new UserActivityDataNavigator(_dataType, _viewType, new Date());
		}

		// The listener is given this fragment, and setFragmentView attaches it to each new chart.
		_touchListener = new ChartTouchListener(this);
		_zoomEnabled = _viewType == CHRONO_TYPE.MONTH;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the listener only if it is missing, and recomputes the month-only zoom flag.
		if (_touchListener == null)
			_touchListener = new ChartTouchListener(this);
		_zoomEnabled = _viewType == CHRONO_TYPE.MONTH;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The steps layout is the one expected to contain the daily_goal view that setFragmentView
		// casts to StepsGoalView for STEPS only.
		int layoutId = R.layout.data_fragment_generic;
		if (_dataType == SAMPLE_TYPE.STEPS)
			layoutId = R.layout.data_fragment_steps_daily;
		View view = inflater.inflate(layoutId, null);
		return setFragmentView(view, SWIPE_NONE);
	}

	/**
	 * With a view it fills that view and returns it; with null it redraws into the current root
	 * view and still returns null, or returns null early when no view exists yet.
	 */
	private View setFragmentView(View p_view, final int p_swipeDirection) {
		View view = p_view;
		if (view == null) {
			view = getView();
			if (view == null)
				return null;
		}

		// Access the chart view and replace.
		String caption = _navigator.getDateCaption();
		DataSegment data = null;
		// The day view reads the extended data set; the other periods use the plain segment.
		if (_viewType == CHRONO_TYPE.DAY)
			data = _navigator.getDataExtended();
		else
			data = _navigator.getData();

		double yMax = 0.0;
		if (data != null)
			yMax = data.getMax();
		// A missing segment or a maximum of zero falls back to a fixed per-type scale, so an empty
		// chart still has a usable y axis.
		if (yMax <= 0.0) {
			yMax = getNoDataYMax();
		} else {
			// Gives one fifth of headroom above the largest value, rounded up to a whole step. For
			// example, a maximum of 1234 gives 247 * 6 = 1482.
			long yMinMeasure = (long) Math.ceil(yMax / 5.0);
			yMax = yMinMeasure * 6L;
		}

		// yLabels stays null when getYLabels throws or returns null, and the builder then asks for
		// five automatic labels instead.
		Map<Double, String> yLabels = null;
		try {
			yLabels = getYLabels(yMax);
		} catch (Exception ignore) {
			Log.w("GENERAL", ignore);
		}
		// The x range and labels depend only on the period, except the month, whose length comes
		// from the navigator's current date.
		double xMax = getXMax();
		Map<Double, String> xLabels = getXLabels();

		ChartingParamsBuilder builder = new ChartingParamsBuilder(
				getActivity(), getDataItem(data));
		builder
				.caption(caption)
				.xLabels(xLabels)
				.yTitle(getYTitle())
				.yMax(yMax)
				.xTitle(getXTitle())
				.xMax(xMax);

		if (yLabels == null)
			builder.numYLabels(5);
		else
			builder.yLabels(yLabels);

		IChartPainter chartingHelper = ChartingManager
				.getChartingHelper(builder);

		View barChart = chartingHelper.drawBarChart();
		FrameLayout graphContainer = (FrameLayout) view
				.findViewById(R.id.graph_container);
		graphContainer.removeAllViews();

		// The container is given RelativeLayout parameters at half the screen height, and the
		// chart fills it.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		LayoutParams layoutParam = new LayoutParams(
				LayoutParams.MATCH_PARENT, (int) (metrics.heightPixels * 0.5));
		graphContainer.setLayoutParams(layoutParam);
		graphContainer.addView(barChart, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				Gravity.CENTER));

		// The new chart slides in from the container's right edge for SWIPE_LEFT, or from its left
		// edge otherwise, over 200 ms.
		if (p_swipeDirection != SWIPE_NONE) {
			TranslateAnimation anim = null;
			graphContainer.clearAnimation();
			if (p_swipeDirection == SWIPE_LEFT) {
				anim = new TranslateAnimation(graphContainer.getWidth(), 0, 0,
						0);
			} else {
				anim = new TranslateAnimation(-graphContainer.getWidth(), 0, 0,
						0);
			}
			anim.setDuration(200);
			barChart.setAnimation(anim);
		}

		// Relies on drawBarChart returning a GraphicalView, which the zoom and hit-test calls in
		// handleClick need.
		_currentDisplayView = (GraphicalView) barChart;

		// Access Total and Average
		TextView total = (TextView) view.findViewById(R.id.total_count);
		// Shows "0" when there is no segment or the total's int value is not above zero, so a
		// total of 0.4 also shows "0"; otherwise the total's string form is passed to
		// getWithUnits, which parses it.
		total
				.setText(getWithUnits(data != null && data.getTotal().intValue() > 0 ? ("" + data
						.getTotal())
						: "0"));
		TextView totalText = (TextView) view.findViewById(R.id.total_count_text);
		totalText.setText(getTotalText());

		TextView average = (TextView) view.findViewById(R.id.average_count);
		average
				.setText(getWithUnits(data != null
						&& data.getAverage().intValue() > 0 ? ("" + data.getAverage())
						: "0"));
		TextView averageText = (TextView) view
				.findViewById(R.id.average_count_text);
		averageText.setText(getAverageText());

		if (_dataType == SAMPLE_TYPE.STEPS) {
			// Access Steps specific stuff
			StepsGoalView goalView = (StepsGoalView) view
					.findViewById(R.id.daily_goal);
			// The day view uses the dashboard's recommended steps as target and the day's total as
			// achieved; the other periods use the segment's own goal target and achieved values,
			// with "0" for any value not above zero.
			if (_viewType == CHRONO_TYPE.DAY) {
				goalView.setShowPercent(true);
				int goal = DataManagerFactory.getDataManager()
						.getDashboardData().getStepsData()
						.getRecommendedSteps();
				goalView.setGoalTarget("" + goal);
				goalView.setGoalAchieved(data != null ? ("" + data.getTotal())
						: "0");
				goalView.invalidate();
			} else {
				goalView
						.setGoalTarget(data != null && data.getGoalTarget() > 0 ? ("" + data
								.getGoalTarget())
								: "0");
				goalView
						.setGoalAchieved(data != null
								&& data.getGoalAchieved() > 0 ? ("" + data
								.getGoalAchieved()) : "0");
				goalView.invalidate();
			}
		}

		// Attached again each time because the previous chart, with its listener, was removed from
		// the container.
		_currentDisplayView.setOnTouchListener(_touchListener);
		return p_view;
	}

	/**
	 * A missing segment or a non-steps type gives one series in the type's base color; steps data
	 * is split into green, yellow and red series.
	 */
	private DataItem[] getDataItem(DataSegment p_data) {
		DataItem[] ret = null;
		if (p_data == null) {
			// in case of blank data
			ret = new DataItem[] { new DataItem(new double[0], getResources()
					.getColor(getBarColor(null))) };
		} else if (_dataType != SAMPLE_TYPE.STEPS) {
			// in case of calories, duration and distance
			ret = new DataItem[] { new DataItem(p_data.getGraphData(),
					getResources().getColor(getBarColor(null))) };
		} else {
			// Steps cases
			switch (_viewType) {
			case YEAR:
				// Each value is larger than day and month data. Seperate into
				// green, yellow and red
				ret = getYearDataItems(p_data);
				break;
			default:
				ret = getDayWeekMonthDataItems(p_data);
				break;
			}
		}
		return ret;
	}

	/**
	 * Index i is month i of the year; the GMT calendar starts at the first of the activity date's
	 * year and advances one month per index.
	 */
	private DataItem[] getYearDataItems(DataSegment p_data) {
		double[] graphData = p_data.getGraphData();
		double[] green = new double[graphData.length];
		double[] yellow = new double[graphData.length];
		double[] red = new double[graphData.length];

		Date activityDate = _navigator.getActivityDate();
		Date startofYear = DateUtils.getStartofYear(activityDate,
				DateUtils.GMT_TIME_ZONE);

		UserActivityData userActivityData = DataManagerFactory.getDataManager()
				.getDashboardData().getStepsData().getUserActivityData();

		int recommendedSteps = DataManagerFactory.getDataManager()
				.getDashboardData().getStepsData().getRecommendedSteps();
		Calendar cal = Calendar.getInstance(DateUtils.GMT_TIME_ZONE);
		cal.setTime(startofYear);
		for (int i = 0; i < graphData.length; i++) {
			long baseline = 0;
			long redLimit = 0;
			long yellowLimit = 0;
			// An empty month skips the lookup but still advances the calendar, so later indexes
			// stay on their own months.
			if (graphData[i] == 0) {
				cal.add(Calendar.MONTH, 1);
				green[i] = 0;
				yellow[i] = 0;
				red[i] = 0;
			} else {
				// Each month's goal target is used as its number of days, so the baseline is
				// recommended steps times that count; for example 8000 steps over 30 days gives a
				// baseline of 240000, red up to 168000 and yellow up to 228000.
				int daysToConsider = userActivityData.getDataForMonth(
						_dataType, cal.getTime()).getGoalTarget();
				baseline = (recommendedSteps * daysToConsider);
				redLimit = (long) (0.7 * baseline);
				yellowLimit = (long) (0.95 * baseline);

				// The month's value is truncated to whole steps before it is compared and stored.
				long value = (long) graphData[i];
				cal.add(Calendar.MONTH, 1);

				if (value <= redLimit) {
					green[i] = 0;
					yellow[i] = 0;
					red[i] = value;
				} else if (value <= yellowLimit) {
					green[i] = 0;
					yellow[i] = value;
					red[i] = 0;
				} else {
					green[i] = value;
					yellow[i] = 0;
					red[i] = 0;
				}
			}
		}

		// Each index holds its value in exactly one of the three arrays and zero in the others, so
		// only one colored bar shows per month.
		DataItem[] retObj = new DataItem[3];
		retObj[0] = new DataItem(green, getResources().getColor(
				getBarColor("green")));
		retObj[1] = new DataItem(yellow, getResources().getColor(
				getBarColor("yellow")));
		retObj[2] = new DataItem(red, getResources().getColor(
				getBarColor("red")));

		return retObj;
	}

	/**
	 * Splits the values into green, yellow and red bars. The day view uses
	 * fixed limits, the other views limits relative to the recommended steps.
	 */
	private DataItem[] getDayWeekMonthDataItems(DataSegment p_data) {
		double[] graphData = p_data.getGraphData();
		double[] green = new double[graphData.length];
		double[] yellow = new double[graphData.length];
		double[] red = new double[graphData.length];

		int recommendedSteps = 0;
		int redLimit = 0;
		int yellowLimit = 0;

		// Hourly day values use fixed limits, because the recommended steps are a daily figure.
		if (_viewType == CHRONO_TYPE.DAY) {
			redLimit = 600;
			yellowLimit = 4000;
		} else {
			recommendedSteps = DataManagerFactory.getDataManager()
					.getDashboardData().getStepsData().getRecommendedSteps();
			// For example, 10000 recommended steps gives red up to 7000 and yellow up to 9500.
			redLimit = (int) (0.7 * recommendedSteps);
			yellowLimit = (int) (0.95 * recommendedSteps);
		}

		for (int i = 0; i < graphData.length; i++) {
			double value = graphData[i];
			// A value equal to a limit falls into the lower band, and zero values land in the red
			// array.
			if (value <= redLimit) {
				green[i] = 0;
				yellow[i] = 0;
				red[i] = value;
			} else if (value <= yellowLimit) {
				green[i] = 0;
				yellow[i] = value;
				red[i] = 0;
			} else {
				green[i] = value;
				yellow[i] = 0;
				red[i] = 0;
			}
		}

		DataItem[] retObj = new DataItem[] {
				new DataItem(green, getResources().getColor(
						getBarColor("green"))),
				new DataItem(yellow, getResources().getColor(
						getBarColor("yellow"))),
				new DataItem(red, getResources().getColor(getBarColor("red"))) };

		return retObj;
	}

	/**
	 * A true direction moves the date and slides the chart in with SWIPE_LEFT; when the navigator
	 * cannot move, a toast shows and the chart is not redrawn.
	 */
	public void updateSwipe(boolean p_direction) {
		if (_isZoomed) {
			// Do not honour any swipe request
			return;
		}
		// Move the date
		if (!_navigator.moveActivityDate(p_direction))
			Toast.makeText(getActivity(), "No more data", Toast.LENGTH_SHORT)
					.show();
		else
			setFragmentView(null, p_direction ? SWIPE_LEFT : SWIPE_RIGHT);
	}

	/**
	 * Returns false and leaves the date unchanged when the navigator reports no data for the date;
	 * otherwise it redraws with the -1 direction.
	 */
	public boolean handleJump(final Date p_dateToDisplay) {
		if (!_navigator.isDataAvailableForDate(p_dateToDisplay)) {
			// no data
			return false;
		} else {
			_navigator.setActivityDate(p_dateToDisplay);
			setFragmentView(null, -1);
			return true;
		}
	}

	/**
	 * Zoom is enabled only in the month view: there the first tap zooms in around the touched day
	 * rather than selecting a bar, and every other tap is passed to the chart for hit-testing.
	 */
	public void handleClick(MotionEvent event) {
		if (!_zoomEnabled || _isZoomed) {

			_currentDisplayView.onTouchEvent(event);
			SeriesSelection seriesNPoint = _currentDisplayView
					.getCurrentSeriesAndPoint();
			// A tap that hits no bar while zoomed resets the zoom and allows swiping again;
			// outside a zoom such a tap does nothing.
			if (seriesNPoint == null) {
				if (_zoomEnabled && _isZoomed) {
					_currentDisplayView.zoomReset();
					_isZoomed = false;
				}
			} else {
				double x = seriesNPoint.getXValue();
				_onChartBarSelectedImpl.onChartBarSelect(_viewType, _navigator
						.getActivityDate(), (int) x);
			}
		} else {
			int dx = getPivotX(event);
			_currentDisplayView.zoomIn(dx);
			_isZoomed = true;
		}
	}

	/**
	 * Maps the tap's raw screen x onto an x-axis value by removing the left margin, dividing by
	 * the plot width and scaling by xMax + 1; for example, width 1080 with margins 60 and 20 gives
	 * len 1000, so raw x 560 in a 30-day month gives 0.5 * 31 = 15.5, truncated to 15.
	 */
	private int getPivotX(MotionEvent event) {
		int marginLeft = (int) getActivity().getResources()
				.getDimension(R.dimen.data_chart_left_margin);
		int marginRight = (int) getActivity().getResources()
				.getDimension(R.dimen.data_chart_right_margin);
		int len = _currentDisplayView.getWidth() - marginLeft - marginRight;

		double hit = event.getRawX() - marginLeft;
		double xMax = getXMax();
		double ratio = ((double) hit / (double) len);
		// The ratio is clamped above at 1 only; a tap left of the margin gives a negative ratio,
		// and the int cast truncates it toward zero.
		if (ratio > 1)
			ratio = 1;
		double retVal = ratio * (1 + xMax);
		return (int) retVal;
	}

	/**
	 * Returns a color resource id, which callers turn into a color with getResources().getColor.
	 */
	private int getBarColor(String p_subColor) {
		int retObj = -1;
		switch (_dataType) {
		case STEPS:
            // Null selects the base steps color, as the blank-data series uses; an unknown
            // sub-color falls back to the calories color, and the other data types ignore the
            // sub-color.
            if (p_subColor == null) {
                retObj = R.color.getactive_data_bar_color_steps;
            } else if (p_subColor.equals("green")) {
                retObj = R.color.getactive_data_bar_color_steps_green;
            } else if (p_subColor.equals("yellow")) {
                retObj = R.color.getactive_data_bar_color_steps_yellow;
            } else if (p_subColor.equals("red")) {
                retObj = R.color.getactive_data_bar_color_steps_red;
            } else {
                retObj = R.color.getactive_data_bar_color_calories;
            }
            break;
		case CALORIES:
			retObj = R.color.getactive_data_bar_color_calories;
			break;
		case DISTANCE:
			retObj = R.color.getactive_data_bar_color_distance;
			break;
		case DURATION:
			retObj = R.color.getactive_data_bar_color_duration;
			break;
		default:
			retObj = R.color.getactive_blue;
			break;
		}
		return retObj;
	}

	/**
	 * Parses the caption string, so it must be numeric; calories and distance switch to the
	 * thousand unit at 1000, for example 2500 Cal giving 2.5 formatted with decimals and "kCal".
	 */
	private CharSequence getWithUnits(String p_actual) {
		String retObj = null;
		switch (_dataType) {
		case STEPS:
			retObj = CommonUtils.formatNumberWithoutDecimal(p_actual);
			break;
		case CALORIES:
			double calories = Double.parseDouble(p_actual);
			if (calories < 1000)
				retObj = CommonUtils.formatNumberWithoutDecimal(p_actual)
						+ " Cal";
			else {
				calories /= 1000;
				retObj = CommonUtils.formatNumberWithDecimal(calories + "")
						+ " kCal";
			}
			break;
		case DISTANCE:
			double distance = Double.parseDouble(p_actual);
			if (distance < 1000)
				retObj = CommonUtils.formatNumberWithoutDecimal(p_actual) + " m";
			else {
				distance /= 1000;
				retObj = CommonUtils.formatNumberWithDecimal(distance + "")
						+ " km";
			}
			break;
		case DURATION:
			// The day view gives durations in seconds, the other periods in minutes, matching the
			// units in getYTitle.
			if (_viewType == CHRONO_TYPE.DAY) {
				int seconds = Integer.parseInt(p_actual);
				int minutes = 0;
				int hours = 0;
				int days = 0;
				// The comparisons are strict, so 60 seconds stays "60 s" and 3600 seconds becomes
				// "60 m 0 s", while 3725 seconds gives 62 minutes and then "1 h 2 m 5 s".
				if (seconds > 60) {
					minutes = seconds / 60;
					seconds = seconds % 60;
					if (minutes > 60) {
						hours = minutes / 60;
						minutes = minutes % 60;
						if (hours > 24) {
							days = hours / 24;
							hours = hours % 24;
							retObj = CommonUtils
									.formatNumberWithoutDecimal(days + "")
									+ " d "
									+ CommonUtils
											.formatNumberWithoutDecimal(hours
													+ "")
									+ " h "
									+ CommonUtils
											.formatNumberWithoutDecimal(minutes
													+ "")
									+ " m "
									+ CommonUtils
											.formatNumberWithoutDecimal(seconds
													+ "") + " s";
						} else {
							retObj = CommonUtils
									.formatNumberWithoutDecimal(hours + "")
									+ " h "
									+ CommonUtils
											.formatNumberWithoutDecimal(minutes
													+ "")
									+ " m "
									+ CommonUtils
											.formatNumberWithoutDecimal(seconds
													+ "") + " s";
						}
					} else {
						retObj = CommonUtils
								.formatNumberWithoutDecimal(minutes + "")
								+ " m "
								+ CommonUtils
										.formatNumberWithoutDecimal(seconds
												+ "") + " s";
					}
				} else {
					retObj = CommonUtils
							.formatNumberWithoutDecimal(seconds + "")
							+ " s";
				}
			} else {
				int minutes = Integer.parseInt(p_actual);
				int hours = 0;
				int days = 0;
				// For example, 1500 minutes gives 25 hours and 0 minutes; 25 is above 24, so the
				// result is "1 d 1 h 0 m " with a trailing space.
				if (minutes > 60) {
					hours = minutes / 60;
					minutes = minutes % 60;
					if (hours > 24) {
						days = hours / 24;
						hours = hours % 24;
						retObj = CommonUtils
								.formatNumberWithoutDecimal(days + "")
								+ " d "
								+ CommonUtils
										.formatNumberWithoutDecimal(hours + "")
								+ " h "
								+ CommonUtils
										.formatNumberWithoutDecimal(minutes
												+ "")
								+ " m ";
					} else {
						retObj = CommonUtils
								.formatNumberWithoutDecimal(hours + "")
								+ " h "
								+ CommonUtils
										.formatNumberWithoutDecimal(minutes
												+ "") + " m ";
					}
				} else {
					retObj = CommonUtils.formatNumberWithoutDecimal(minutes
							+ "")
							+ " m ";
				}
			}
			break;
		}
		// A data type not covered by the switch leaves the result null.
		return retObj;
	}

	/**
	 * Caption under the total, fixed per data type, and null for any other type.
	 */
	private CharSequence getTotalText() {
		String retObj = null;
		switch (_dataType) {
		case STEPS:
			retObj = "STEPS TAKEN";
			break;
		case CALORIES:
			retObj = "CALORIES BURNT";
			break;
		case DISTANCE:
			retObj = "DISTANCE COVERED";
			break;
		case DURATION:
			retObj = "ACTIVE TIME";
			break;
		}
		return retObj;
	}

	/**
	 * The day view averages per hour and the longer periods per day.
	 */
	private CharSequence getAverageText() {
		return _viewType == CHRONO_TYPE.DAY ? "HOURLY AVERAGE"
				: "DAILY AVERAGE";
	}

	private String getXTitle() {
		String retObj = null;
		switch (_viewType) {
		case DAY:
			retObj = "Hour";
			break;
		case WEEK:
			retObj = "Day of Week";
			break;
		case MONTH:
			retObj = "Date";
			break;
		case YEAR:
			retObj = "Month";
			break;
		}
		return retObj;
	}

	/**
	 * The unit suffix follows the unit of the raw values, so duration is in seconds for the day
	 * view and minutes otherwise.
	 */
	private String getYTitle() {
		String retObj = null;
		switch (_dataType) {
		case STEPS:
			retObj = _dataType.getStringRepresentation();
			break;
		case CALORIES:
			retObj = _dataType.getStringRepresentation() + " (Cal)";
			break;
		case DISTANCE:
			retObj = _dataType.getStringRepresentation() + " (m)";
			break;
		case DURATION:
			retObj = _viewType == CHRONO_TYPE.DAY ? (_dataType
					.getStringRepresentation() + " (sec)") : (_dataType
					.getStringRepresentation() + " (min)");
			break;
		}
		return retObj;
	}

	/**
	 * TreeMap keeps positions in ascending order; positions are 1-based, and empty strings mark
	 * ticks without text.
	 */
	private Map<Double, String> getXLabels() {
		Map<Double, String> retMap = new TreeMap<Double, String>();
		int width = getResources().getDisplayMetrics().widthPixels;
		switch (_viewType) {
		case DAY:
			// Wider screens label every third hour and narrower ones every fourth; slot 24 is
			// labelled "11pm", so slot n is hour n - 1.
			if (width > 500) {
				retMap.put(1d, "12am");
				retMap.put(4d, "3am");
				retMap.put(7d, "6am");
				retMap.put(10d, "9am");
				retMap.put(13d, "12pm");
				retMap.put(16d, "3pm");
				retMap.put(19d, "6pm");
				retMap.put(22d, "9pm");
				retMap.put(24d, "11pm");

				retMap.put(2d, "");
				retMap.put(3d, "");
				retMap.put(5d, "");
				retMap.put(6d, "");
				retMap.put(8d, "");
				retMap.put(9d, "");
				retMap.put(11d, "");
				retMap.put(12d, "");
				retMap.put(14d, "");
				retMap.put(15d, "");
				retMap.put(17d, "");
				retMap.put(18d, "");
				retMap.put(20d, "");
				retMap.put(21d, "");
				retMap.put(23d, "");
			} else {
				retMap.put(1d, "12am");
				retMap.put(5d, "4am");
				retMap.put(9d, "8am");
				retMap.put(13d, "12pm");
				retMap.put(17d, "4pm");
				retMap.put(21d, "8pm");
				retMap.put(24d, "11pm");

				retMap.put(2d, "");
				retMap.put(3d, "");
				retMap.put(4d, "");
				retMap.put(6d, "");
				retMap.put(7d, "");
				retMap.put(8d, "");
				retMap.put(10d, "");
				retMap.put(11d, "");
				retMap.put(12d, "");
				retMap.put(14d, "");
				retMap.put(15d, "");
				retMap.put(16d, "");
				retMap.put(18d, "");
				retMap.put(19d, "");
				retMap.put(20d, "");
				retMap.put(22d, "");
				retMap.put(23d, "");
			}
			break;
		case WEEK:
			// Day of week on X axis
			retMap.put(1d, "Sun");
			retMap.put(2d, "Mon");
			retMap.put(3d, "Tue");
			retMap.put(4d, "Wed");
			retMap.put(5d, "Thu");
			retMap.put(6d, "Fri");
			retMap.put(7d, "Sat");
			break;
		case MONTH:
			// The 1st, the multiples of five up to 25 and the last day get text; for a 30-day
			// month, 28 and 29 stay blank and 30 is labelled, while a 28-day month runs no second
			// loop.
			int daysInMonth = _navigator.getDaysInMonth();

			// 1st
			retMap.put(1d, "1");

			// 2nd to 27th, every 5th day labelled
			for (int i = 2; i <= 27; i++) {
				if (i % 5 == 0)
					retMap.put((double) i, i + "");
				else
					retMap.put((double) i, "");
			}

			// 28th up to the day before the last
			for (int i = 28; i <= daysInMonth - 1; i++) {
				retMap.put((double) i, "");
			}

			// Last
			retMap.put((double) daysInMonth, "" + daysInMonth);
			break;
		case YEAR:
			retMap.put(1d, "Jan");
			retMap.put(2d, "");
			retMap.put(3d, "");
			retMap.put(4d, "Apr");
			retMap.put(5d, "");
			retMap.put(6d, "");
			retMap.put(7d, "Jul");
			retMap.put(8d, "");
			retMap.put(9d, "");
			retMap.put(10d, "Oct");
			retMap.put(11d, "");
			retMap.put(12d, "Dec");
			break;
		default:
			retMap = null;
			break;
		}
		return retMap;
	}

	/**
	 * The step starts at one fifth of the maximum; numDiv counts how many times it divides by
	 * 1000, and minYMark keeps the whole part left.
	 */
	private Map<Double, String> getYLabels(double p_yMax) {
		if (p_yMax <= 0)
			return null;

		double actualMin = (double) p_yMax / 5.0;

		// get a good round to label this
		double temp = actualMin;
		int numDiv = 0;
		while (temp > 1000) {
			temp = temp / 1000;
			numDiv++;
		}

		int minYMark = (int) temp;
		double minY = minYMark * Math.pow(1000, numDiv);
		String suffix = "";
		switch (numDiv) {
		// Below a thousand the step comes from fixed bands of the maximum instead; for example the
		// 1482 computed in setFragmentView gives a step of 500, and getNoDataYMax's 1100 also
		// gives 500.
		case 0:
			if (p_yMax <= 50) {
				minYMark = 10;
				minY = 10;
			} else if (p_yMax <= 100) {
				minYMark = 20;
				minY = 20;
			} else if (p_yMax <= 200) {
				minYMark = 40;
				minY = 40;
			} else if (p_yMax <= 300) {
				minYMark = 50;
				minY = 50;
			} else if (p_yMax <= 600) {
				minYMark = 100;
				minY = 100;
			} else if (p_yMax <= 1000) {
				minYMark = 200;
				minY = 200;
			} else if (p_yMax <= 3500) {
				minYMark = 500;
				minY = 500;
			} else {
				minYMark = 1000;
				minY = 1000;
			}
			suffix = "";
			break;
		case 1:
			// In the day view a step in the thousands is fixed at 1000 with no suffix; otherwise,
			// for example, a maximum of 60000 gives a step of 12 with the suffix "k".
			if (_viewType == CHRONO_TYPE.DAY) {
				suffix = "";
				minYMark = 1000;
				minY = 1000;
			} else
				suffix = "k";
			break;
		case 2:
			suffix = "m";
			break;
		case 3:
			suffix = "b";
			break;
		case 4:
			suffix = "t";
			break;
		// A step of a thousand trillion or more gives null, and the caller falls back to five
		// automatic labels.
		default:
			return null;
		}

		Map<Double, String> retMap = new HashMap<Double, String>();
		int count = 1;
		double ybaseline = minY;
		// Always writes at least five labels, even past the maximum, and continues while labels
		// stay within it; 1482 gives 500 to 2500 and 60000 gives 12k to 60k.
		while (ybaseline <= p_yMax || count <= 5) {
			retMap.put(ybaseline, (minYMark * count) + suffix);
			count++;
			ybaseline = minY * count;
		}

		// One more label is added when it lies less than 15% above the maximum; 3000 over 1482 is
		// about 2.02, so it is not added.
		if ((ybaseline / p_yMax) < 1.15) {
			retMap.put(ybaseline, (minYMark * count) + suffix);
		}
		return retMap;
	}

	/**
	 * The number of bar slots in the period: 24 hours, 7 days, the month's days or 12 months, and
	 * -1 for any other period.
	 */
	private double getXMax() {
		double xMax = -1;
		switch (_viewType) {
		case DAY:
			xMax = 24;
			break;
		case WEEK:
			xMax = 7;
			break;
		case MONTH:
			xMax = _navigator.getDaysInMonth();
			break;
		case YEAR:
			xMax = 12;
			break;
		}
		return xMax;
	}

	/**
	 * Scale used when there is no data or the maximum is zero; for duration, 1100 suits seconds in
	 * the day view and 100 suits minutes otherwise.
	 */
	private double getNoDataYMax() {
		double retVal = -1;
		switch (_dataType) {
		case STEPS:
			retVal = 1100;
			break;
		case DISTANCE:
			retVal = 1100;
			break;
		case DURATION:
			retVal = _viewType == CHRONO_TYPE.DAY ? 1100 : 100;
			break;
		case CALORIES:
			retVal = 300;
			break;
		}
		return retVal;
	}

	/**
	 * Lets code outside this class set the zoom state that updateSwipe and handleClick read.
	 */
	public void setIsZoomed(boolean b) {
		_isZoomed = b;
	}
}
