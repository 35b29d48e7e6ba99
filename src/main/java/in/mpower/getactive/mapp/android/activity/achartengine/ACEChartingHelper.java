/*
 * Builds AChartEngine bar-chart views from the settings that createInstance copies out of a
 * ChartingManager.ChartingParamsBuilder. drawBarChart turns the builder's data items into one
 * stacked series each. drawSleepBarChart prepares a deep-sleep and a disturbed-sleep series, then
 * fills them either from one day's sleep sessions cut into 3-minute buckets or from per-period
 * aggregates. On the day path, each sleep state becomes a range of bucket indices through
 * findInterval and getIndexDate, and setValue marks that range. The other path also computes the
 * averages that the three getters report afterwards.
 */
package in.mpower.getactive.mapp.android.activity.achartengine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.view.View;

import in.mpower.getactive.mapp.android.activity.ChartingManager;
import in.mpower.getactive.mapp.android.activity.IChartPainter;
import in.mpower.getactive.mapp.android.activity.MEASURE;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.data.SleepData;
import in.mpower.getactive.mapp.android.activity.device.JSleepData;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * The Class ACEChartingHelper.
 */
public class ACEChartingHelper extends AbstractACECharting implements IChartPainter {

    /** The _context. */
    private Context _context;

    /** The _data. */
    private ChartingManager.ChartingParamsBuilder.DataItem[] _data;

    /** The _bar spacing. */
    private double _barSpacing = 0;

    /**
     * Averages in minutes per counted bucket (per day in the year view). Only processOther writes
     * them, and only when aggregate data is present; otherwise, and in the day view, they stay 0.
     */
    private int avgTotalTime = 0;

    private int avgDeepTime = 0;

    private int avgDistTime = 0;

    /** The _caption. */
    private String _caption;

    /** The _x labels. */
    private Map<Double, String> _xLabels;

    /** The _y labels. */
    private Map<Double, String> _yLabels;

    /** The _num y labels. */
    private int _numYLabels;

    /** The _x max. */
    private double _xMax;

    /** The _y max. */
    private double _yMax;

    /** The _x min. */
    private double _xMin;

    /** The _y min. */
    private double _yMin;

    /** The _x title. */
    private String _xTitle;

    /** The _y title. */
    private String _yTitle;

    /** The activity date. */
    private Date _activityDate;

    /** The _chart data. */
    private SleepData.DayDisplayData _dayData;

    /**
     * Aggregated sleep data used by every view type except DAY, where _dayData is used instead.
     */
    private SleepData.WMYDisplayData _otherData;

    /**
     * Chooses between processDay and processOther, and whether y-axis labels and a y title are
     * drawn.
     */
    private MEASURE.CHRONO_TYPE _viewType;

    /**
     * Per-bucket durations keyed by the 0-based bar index; keys that are missing read as a zero
     * duration.
     */
    private LongSparseArray<SleepData.SleepDuration> sleepDurationList;

    /**
     * Pair of bucket indices around a time, as returned by findInterval: lower is the last bucket
     * before the time and upper the first at or after it. A lower of -1 means the time falls
     * before the first bucket.
     */
    public class DataEntry {
        public int getUpper() {
            return upper;
        }

        public void setUpper(int upper) {
            this.upper = upper;
        }

        public int getLower() {
            return lower;
        }

        public void setLower(int lower) {
            this.lower = lower;
        }

        private int lower, upper;

        public DataEntry(int lower, int upper) {
            this.lower = lower;
            this.upper = upper;
        }
    }

    /** The _color resource id. */
    private int _colorResourceId = Color.BLUE;

    /**
     * The series are rebuilt on every drawSleepBarChart call, by intit and again by processDay.
     */
    private XYSeries deepSleepSeries;
    private XYSeries disturbedSleepSeries;
    private XYSeriesRenderer deepSleepRenderer;
    private XYSeriesRenderer disturbedSleepRenderer;
    /**
     * Parallel to granPoints: one y value per bucket or bar, 0 where there is no sleep.
     */
    private List<Integer> deepSleepList = null;
    private List<Integer> disturbedSleepList = null;
    private List<Integer> granPoints = null;
    /**
     * Width of one day-view bucket in minutes.
     */
    private int granMins = 3;
    /**
     * (60 / 3) * 28 = 560 buckets of 3 minutes, which covers the 28-hour window processDay clips
     * states to.
     */
    private int dataSize = (60 / granMins) * 28;

    private ACEChartingHelper() {
    }

    /**
     * Fills the two series with 560 points, one per bucket. _xMax is overwritten with the bucket
     * count, so the builder's value is not used in the day view.
     */
    private void processDay() {

        _xMax = dataSize;

        // Initialize the list containing x-axis points.
        granPoints = new ArrayList<>(dataSize);
        for (int i = 0; i < dataSize; i++) {
            granPoints.add(i);
        }

        // Initialize the list containing deep sleep points
        deepSleepList = new ArrayList<>(dataSize);

        // Initialize the list containing disturbed sleep points
        disturbedSleepList = new ArrayList<>(dataSize);

        // Initialize the lists containing sleep points
        // default value for all the points is set to zero
        for (int i = 0; i < dataSize; i++) {
            deepSleepList.add(0);
            disturbedSleepList.add(0);
        }

        // This call is to ensure that data is for the requested date
        if (_dayData != null && _dayData.getTime() == DateUtils.getStartOfDate(_activityDate, DateUtils.GMT_TIME_ZONE).getTime()) {
            List<JSleepData.SleepSession> sessions = _dayData.getSleepSessionList();
            for (JSleepData.SleepSession session : sessions) {
                // Skip sessions without a timestamp.
                if (session.getTimeStamp() != -1) {
                    int count = session.getCount();
                    Map<Integer, JSleepData.SleepState> statesMap = session.getStates();
                    for (int index = 0; index < count; index++) {

                        // States are looked up by position 0..count-1; any position without an
                        // entry is skipped.
                        JSleepData.SleepState state = statesMap.get(index);

                        if (state == null)
                            continue;

                        int duration = state.getDuration();

                        Long startTime = state.getStartTime();
                        // Duration is in minutes. For example, a 30-minute state starting 23:50
                        // ends 00:20.
                        Long endTime = new Date(startTime + duration * 60 * 1000).getTime();

                        // The window runs from 4 hours before _activityDate to 24 hours after it,
                        // 28 hours in total, the same span as the 560 buckets.
                        Long prevDayTime = _activityDate.getTime() - 4 * 60 * 60 * 1000; // 4 hours before
                        Long nextDayTime = _activityDate.getTime() + 24 * 60 * 60 * 1000; // 24 hours after

                        // Clip states that cross the start or end of the displayed window.
                        if (startTime < prevDayTime && prevDayTime < endTime && nextDayTime > endTime) {
                            startTime = prevDayTime;
                        }

                        if (prevDayTime < startTime && nextDayTime > startTime && endTime > nextDayTime) {
                            endTime = nextDayTime;
                        }

                        // Skips states that have zero length once clipped.
                        if (startTime.longValue() == endTime.longValue())
                            continue;

                        setSleepList(granPoints, state.getState(), startTime, endTime);
                    }
                }
            }
        }

        deepSleepSeries = new XYSeries("DeepSleep");
        disturbedSleepSeries = new XYSeries("DisturbedSleep");

        // Add data set
        for (int i = 0; i < dataSize; i++) {
            deepSleepSeries.add(granPoints.get(i), deepSleepList.get(i));
            disturbedSleepSeries.add(granPoints.get(i), disturbedSleepList.get(i));
        }

        // Zero spacing makes neighbouring 3-minute bars touch, so a sleep stretch reads as one
        // block.
        _barSpacing = 0d;
    }

    /**
     * Must run before processDay or processOther. processOther appends to the series created here,
     * and both renderers are needed when drawSleepBarChart adds them.
     */
    private void intit() {

        deepSleepSeries = new XYSeries("DeepSleep");
        disturbedSleepSeries = new XYSeries("DisturbedSleep");

        deepSleepRenderer = new XYSeriesRenderer();
        deepSleepRenderer.setColor(ContextCompat.getColor(_context, R.color.deepSleepColor));
        deepSleepRenderer.setPointStyle(PointStyle.CIRCLE);
        deepSleepRenderer.setFillPoints(true);
        deepSleepRenderer.setLineWidth(2);
        deepSleepRenderer.setDisplayChartValues(false);
        deepSleepRenderer.setFillBelowLine(true);

        disturbedSleepRenderer = new XYSeriesRenderer();
        disturbedSleepRenderer.setColor(ContextCompat.getColor(_context, R.color.distSleepColor));
        disturbedSleepRenderer.setPointStyle(PointStyle.CIRCLE);
        disturbedSleepRenderer.setFillPoints(true);
        disturbedSleepRenderer.setDisplayChartValues(false);
        disturbedSleepRenderer.setLineWidth(2);
        disturbedSleepRenderer.setFillBelowLine(true);
    }

    /**
     * Builds one bar per period, _xMax of them, with x positions 1.._xMax and list indices
     * 0.._xMax-1, and sums the aggregates for the averages.
     */
    private void processOther() {
        granPoints = new ArrayList<>((int) _xMax);

        for (int i = 1; i <= _xMax; i++) {
            granPoints.add(i);
        }

        deepSleepList = new ArrayList<>((int) _xMax);
        disturbedSleepList = new ArrayList<>((int) _xMax);

        for (int i = 0; i < _xMax; i++) {
            deepSleepList.add(0);
            disturbedSleepList.add(0);
        }

        if (_otherData != null && _otherData.getTime() != -1) {
            int totalDeepTime = 0;
            int totalDeepCount = 0;
            int totalDistTime = 0;
            int totalDistCount = 0;
            sleepDurationList = _otherData.getAggregates();
            SleepData.SleepDuration defaultDur = new SleepData.SleepDuration(0, 0);
            Calendar cal = GregorianCalendar.getInstance(DateUtils.GMT_TIME_ZONE);

            cal.setTime(new Date(_otherData.getTime()));
            for (int i = 0; i < _xMax; i++) {

                // The month is set from the loop index. In the year view this gives each bar's day
                // count, for example 31 for index 0.
                cal.set(Calendar.MONTH, i);
                int numDays = DateUtils.getDaysInMonth(cal.getTime());

                if (sleepDurationList != null && sleepDurationList.size() > 0) {
                    SleepData.SleepDuration value = sleepDurationList.get(i, defaultDur);
                    int deepH = value._deepSleepDur;
                    int distH = value._distSleepDur;

                    deepSleepList.set(i, deepH);
                    // The disturbed series carries deep plus disturbed, so its bar reaches the
                    // total. For example, deep 300 and disturbed 120 give 300 and 420.
                    disturbedSleepList.set(i, distH + deepH);

                    if (deepH != 0) {
                        totalDeepTime += deepH;
                        // Outside the year view each non-zero bar counts once. In the year view a
                        // month counts as its number of days, so a month with 620 deep minutes
                        // over 31 days averages 20.
                        if (_viewType != MEASURE.CHRONO_TYPE.YEAR) {
                            totalDeepCount++;
                        } else {
                            totalDeepCount += numDays;
                        }
                    }

                    if (distH != 0) {
                        totalDistTime += distH;
                        if (_viewType != MEASURE.CHRONO_TYPE.YEAR) {
                            totalDistCount++;
                        } else {
                            totalDistCount += numDays;
                        }
                    }
                }
            }
            // Integer division truncates, and a count of zero yields an average of 0 instead of
            // dividing.
            avgDeepTime = totalDeepCount == 0 ? 0 : totalDeepTime / totalDeepCount;
            avgDistTime = totalDistCount == 0 ? 0 : totalDistTime / totalDistCount;
            avgTotalTime = avgDeepTime + avgDistTime;
        }
        for (int i = 0; i < _xMax; i++) {
            deepSleepSeries.add(granPoints.get(i), deepSleepList.get(i));
            disturbedSleepSeries.add(granPoints.get(i), disturbedSleepList.get(i));
        }
    }

    /**
     * Draws the sleep chart for the current view type. Any exception while filling the series is
     * printed and drawing continues with whatever the series already hold.
     */
    @Override
    public View drawSleepBarChart() {

        // Data to be displayed.
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        XYMultipleSeriesRenderer multipleSeriesRenderer = new XYMultipleSeriesRenderer();

        intit();
        try {
            if (_viewType == MEASURE.CHRONO_TYPE.DAY)
                processDay();
            else
                processOther();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Add series.
        dataset.addSeries(disturbedSleepSeries);
        // Series and renderers are added in the same order, disturbed then deep, because
        // AChartEngine pairs the series and renderer at each index.
        dataset.addSeries(deepSleepSeries);

        multipleSeriesRenderer.setTextTypeface(AndroidUtils.getTypeFace(null, AndroidUtils.Font.CABIN));
        // Add series renderer
        multipleSeriesRenderer.addSeriesRenderer(disturbedSleepRenderer);
        multipleSeriesRenderer.addSeriesRenderer(deepSleepRenderer);

        _axisTitleTextSize = _context.getResources().getDimension(
                R.dimen.data_chart_axis_title_text_size);
        _chartTitleTextSize = _context.getResources().getDimension(
                R.dimen.data_chart_title_text_size);
        _labelsTextSize = _context.getResources().getDimension(
                R.dimen.data_chart_labels_text_size);

        multipleSeriesRenderer.setAxisTitleTextSize(_axisTitleTextSize);
        multipleSeriesRenderer.setLabelsTextSize(_labelsTextSize);
        multipleSeriesRenderer.setChartTitleTextSize(_chartTitleTextSize);
        multipleSeriesRenderer.setMarginsColor(Color.WHITE);
        multipleSeriesRenderer.setShowLegend(false);
        multipleSeriesRenderer.setBackgroundColor(0);
        // Axes color.
        multipleSeriesRenderer.setAxesColor(ContextCompat.getColor(_context,
                R.color.getactive_data_axes_color));
        // Grid color.
        multipleSeriesRenderer.setGridColor(ContextCompat.getColor(_context,
                R.color.getactive_data_grid_color));

        // Remove y-axis labels
        multipleSeriesRenderer.setYLabels(0);

        // The day view keeps no y labels at all. Other views use the given text labels or, when
        // there are none, _numYLabels numeric labels.
        if (_viewType != MEASURE.CHRONO_TYPE.DAY) {
            // Add y-axis labels
            if (_yLabels != null) {
                for (Map.Entry<Double, String> entry : _yLabels.entrySet()) {
                    multipleSeriesRenderer.addYTextLabel(entry.getKey(),
                            entry.getValue());
                }
            } else {
                multipleSeriesRenderer.setYLabels(_numYLabels);
            }
        }

        // Color of x and y labels.
        multipleSeriesRenderer.setXLabelsAlign(Paint.Align.CENTER);
        multipleSeriesRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        multipleSeriesRenderer.setYLabelsPadding(7);
        multipleSeriesRenderer.setLabelsColor(ContextCompat.getColor(_context,
                R.color.g2_grey_dark));
        multipleSeriesRenderer.setYLabelsColor(0, ContextCompat.getColor(_context,
                R.color.g2_grey_dark));
        multipleSeriesRenderer.setXLabelsColor(ContextCompat.getColor(_context,
                R.color.g2_grey_dark));

        // Set chart margins, top, left, bottom, right
        int chartTopMargin = (int) _context.getResources().getDimension(
                R.dimen.data_chart_top_margin);
        int chartBottomMargin = (int) _context.getResources().getDimension(
                R.dimen.data_chart_bottom_margin);
        int chartLeftMargin = (int) _context.getResources().getDimension(
                R.dimen.data_chart_left_margin);
        int chartRightMargin = (int) _context.getResources().getDimension(
                R.dimen.data_chart_right_margin);
        int[] margins = multipleSeriesRenderer.getMargins();
        // The renderer's margins array is ordered top, left, bottom, right.
        margins[0] = chartTopMargin;
        margins[1] = chartLeftMargin;
        margins[2] = chartBottomMargin;
        margins[3] = chartRightMargin;
        multipleSeriesRenderer.setMargins(margins);

        // Dragging
        multipleSeriesRenderer.setPanEnabled(true, false);
        // Panning is horizontal only, bounded to x from 0 to _xMax + 1 and y from 0 to _yMax.
        multipleSeriesRenderer.setPanLimits(new double[]{0, _xMax + 1, 0, _yMax});
        // Zooming
        multipleSeriesRenderer.setZoomEnabled(true, false);
        multipleSeriesRenderer.setZoomLimits(new double[]{0, _xMax + 1, 0, _yMax});
        multipleSeriesRenderer.setExternalZoomEnabled(true);
        multipleSeriesRenderer.setZoomRate((float) 3.5);
        multipleSeriesRenderer.setBarSpacing(_barSpacing);

        multipleSeriesRenderer.setXAxisMin(_xMin);
        multipleSeriesRenderer.setXAxisMax(_xMax);

        multipleSeriesRenderer.setXAxisMin(_yMin);
        multipleSeriesRenderer.setXAxisMax(_yMax);

        // Y axes color.
        int yAxesColor = -7829368;
        int yLabelsColor = ContextCompat.getColor(_context, R.color.g2_grey_dark);
        // setChartSettings sets all four axis bounds, with x ending at _xMax + 1. The day view
        // passes an empty y title to match its missing y labels.
        if (_viewType == MEASURE.CHRONO_TYPE.DAY) {
            setChartSettings(multipleSeriesRenderer, _caption, _xTitle, "", _xMin,
                    _xMax + 1, _yMin, _yMax, yAxesColor, yLabelsColor);
        } else {
            setChartSettings(multipleSeriesRenderer, _caption, _xTitle, _yTitle, _xMin,
                    _xMax + 1, _yMin, _yMax, yAxesColor, yLabelsColor);
        }

        // _xLabels must be non-null here, unlike _yLabels. Numeric x labels are turned off after
        // the text labels are added.
        for (Map.Entry<Double, String> entry : _xLabels.entrySet()) {
            multipleSeriesRenderer
                    .addXTextLabel(entry.getKey(), entry.getValue());
        }
        multipleSeriesRenderer.setXLabels(0);

        // Create bar chart view.
        return ChartFactory.getBarChartView(_context, dataset,
                multipleSeriesRenderer, BarChart.Type.STACKED);
    }

    /**
     * Maps one state's time span to the buckets nearest its start and end, and marks them in the
     * deep or disturbed list. Other states are ignored.
     */
    private void setSleepList(List<Integer> granPoints, JSleepData.STATE state, Long startTime, Long endTime) {
        DataEntry startEntry = findInterval(granPoints, startTime);
        DataEntry endEntry = findInterval(granPoints, endTime);

        // A lower of -1 means the time lies before the first bucket, and the whole state is then
        // dropped.
        if (startEntry.lower != -1 && startEntry.upper != -1 && endEntry.lower != -1 && endEntry.upper != -1) {
            long t1 = getIndexDate(granPoints, startEntry.getLower());
            long t2 = getIndexDate(granPoints, startEntry.getUpper());
            long t3 = getIndexDate(granPoints, endEntry.getLower());
            long t4 = getIndexDate(granPoints, endEntry.getUpper());
            long nearestStartTime = DateUtils.getNearestDate(t1, t2, startTime);
            long nearestEndTime = DateUtils.getNearestDate(t3, t4, endTime);
            // Whichever of the two bracketing bucket times getNearestDate returns decides between
            // the lower and upper index.
            int start = nearestStartTime == t1 ? startEntry.getLower() : startEntry.getUpper();
            int end = nearestEndTime == t3 ? endEntry.getLower() : endEntry.getUpper();

            if (state == JSleepData.STATE.DEEP_SLEEP) {
                // Start and end are ordered with min and max before the range is filled.
                setValue(start > end ? end : start,
                        start > end ? start : end, deepSleepList, _yMin);
            } else if (state == JSleepData.STATE.DISTURBED_SLEEP) {
                setValue(start > end ? end : start,
                        start > end ? start : end, disturbedSleepList, _yMin);
            }
        }
    }

    /**
     * Draws a generic stacked bar chart with one series per data item. Titles are empty because
     * the legend is hidden.
     */
    @Override
    public View drawBarChart() {
        String[] Titles = new String[_data.length];
        int[] Colors = new int[_data.length];

        // Data to be displayed.
        List<double[]> values = new ArrayList<double[]>();

        for (int i = 0; i < _data.length; i++) {
            values.add(_data[i].getDataPoints());
            Colors[i] = _data[i].getColorResourceId();
            Titles[i] = "";
        }

        // Update dimension for selected chart type.
        _axisTitleTextSize = _context.getResources().getDimension(
                R.dimen.data_chart_axis_title_text_size);
        _chartTitleTextSize = _context.getResources().getDimension(
                R.dimen.data_chart_title_text_size);
        _labelsTextSize = _context.getResources().getDimension(
                R.dimen.data_chart_labels_text_size);

        // Color of data bars and bar color.
        XYMultipleSeriesRenderer renderer = buildBarRenderer(Colors);

        int yAxesColor = -7829368;
        int yLabelsColor = ContextCompat.getColor(_context, R.color.g2_grey_dark);
        // x runs to _xMax + 1, so the last bar's x position still lies inside the axis.
        setChartSettings(renderer, _caption, _xTitle, _yTitle, _xMin, _xMax + 1,
                _yMin, _yMax, yAxesColor, yLabelsColor);

        renderer.setMarginsColor(Color.WHITE);
        renderer.setShowLegend(false);
        renderer.setTextTypeface(AndroidUtils.getTypeFace(null, AndroidUtils.Font.CABIN));
        // Background of chart.
        renderer.setBackgroundColor(0);
        // Axes color.
        renderer.setAxesColor(_context.getResources().getColor(
                R.color.getactive_data_axes_color));
        // Grid color.
        renderer.setGridColor(_context.getResources().getColor(
                R.color.getactive_data_grid_color));

        // Set chart margins, top, left, bottom, right
        int chartTopMargin = (int) _context.getResources().getDimension(
                R.dimen.data_chart_top_margin);
        int chartBottomMargin = (int) _context.getResources().getDimension(
                R.dimen.data_chart_bottom_margin);
        int chartLeftMargin = (int) _context.getResources().getDimension(
                R.dimen.data_chart_left_margin);
        int chartRightMargin = (int) _context.getResources().getDimension(
                R.dimen.data_chart_right_margin);
        int[] margins = renderer.getMargins();
        margins[0] = chartTopMargin;
        margins[1] = chartLeftMargin;
        margins[2] = chartBottomMargin;
        margins[3] = chartRightMargin;
        renderer.setMargins(margins);

        // Remove x-axis and y-axis labels numbers
        renderer.setXLabels(0);
        for (Map.Entry<Double, String> entry : _xLabels.entrySet()) {
            renderer.addXTextLabel(entry.getKey(), entry.getValue());
        }

        // Text y labels replace the numeric ones. Without them, _numYLabels numeric labels are
        // drawn.
        if (_yLabels != null) {
            for (Map.Entry<Double, String> entry : _yLabels.entrySet()) {
                renderer.addYTextLabel(entry.getKey(), entry.getValue());
            }
            renderer.setYLabels(0);
        } else {
            renderer.setYLabels(_numYLabels);
        }

        // Color of x and y labels.
        renderer.setXLabelsAlign(Paint.Align.CENTER);
        renderer.setYLabelsAlign(Paint.Align.RIGHT);
        renderer.setYLabelsPadding(7);
        renderer.setXLabelsPadding(7);
        renderer.setLabelsColor(ContextCompat.getColor(_context, R.color.g2_grey_dark));
        renderer.setYLabelsColor(0, ContextCompat.getColor(_context, R.color.g2_grey_dark));
        renderer.setXLabelsColor(ContextCompat.getColor(_context, R.color.g2_grey_dark));

        // Dragging
        renderer.setPanEnabled(true, true);
        renderer.setPanLimits(new double[]{0, _xMax + 1, 0, _yMax});
        // Zooming
        renderer.setZoomEnabled(true, false);
        renderer.setZoomLimits(new double[]{0, _xMax + 1, 0, _yMax});
        renderer.setExternalZoomEnabled(true);
        renderer.setZoomRate((float) 3.5);
        renderer.setBarSpacing(_barSpacing);

        // Create bar chart view.
        return ChartFactory.getBarChartView(_context,
                buildBarDataset(Titles, values), renderer, BarChart.Type.STACKED);
    }

    /**
     * Creates the instance.
     */
    public static ACEChartingHelper createInstance(ChartingManager.ChartingParamsBuilder builder) {
        // The constructor is private, so this is the only way to obtain an instance. It only
        // copies builder values; nothing is computed until a draw method runs.
        ACEChartingHelper instance = new ACEChartingHelper();

        // Initialize variables.
        instance._context = builder.getContext();
        instance._data = builder.getDataPoints();
        instance._barSpacing = builder.getBarSpacing();
        instance._caption = builder.getCaption();
        instance._xLabels = builder.getXLabels();
        instance._yLabels = builder.getYLabels();
        instance._numYLabels = builder.getNumYLabels();
        instance._xMax = builder.getXMax();
        instance._yMax = builder.getYMax();
        instance._xMin = builder.getXMin();
        instance._yMin = builder.getYMin();
        instance._xTitle = builder.getXTitle();
        instance._yTitle = builder.getYTitle();
        instance._dayData = builder.getDayData();
        instance._otherData = builder.getOtherData();
        instance._viewType = builder.getViewType();
        instance._activityDate = builder.getActivityDate();
        return instance;
    }

    // Time of the given bucket index, counted in granMins steps from yesterday 8 PM.
    private long getIndexDate(List<Integer> granPoints, int index) {
        Long date =
                new Date(DateUtils.getYesterday8Pm(_activityDate)).getTime();
        // The list argument is not read; the time depends only on the index. For example, index 20
        // is 60 minutes after the start, and index 560 is 100,800,000 ms, still inside int range.
        return new Date(date + index * granMins * 60 * 1000).getTime();
    }

    /**
     * Binary search for the first bucket whose time is at or after the given time, returned as
     * (low - 1, low). Times 20:07 against buckets 20:00, 20:03, 20:06, 20:09 give (2, 3).
     */
    private DataEntry findInterval(List<Integer> granPoints, long time) {
        int low = 0;
        int up = granPoints.size();
        int mid = 0;

        while (low < up) {
            mid = (low + up) / 2;
            if (getIndexDate(granPoints, mid) < time) {
                low = mid + 1;
            } else {
                up = mid;
            }
        }

        // A time exactly equal to the first bucket's time would give a lower of -1. It is shifted
        // to (0, 1) so that it is kept.
        if (low == 0 && low < granPoints.size() && getIndexDate(granPoints, low) == time) {
            low += 1;
        }

        // A time after the last bucket gives (size - 1, size). The upper index then lies past the
        // list, which setValue's size check stops at.
        return new DataEntry(low - 1, low);
    }

    /**
     * Sets every bucket from start to end inclusive to 1500 and stops early if the index reaches
     * the list size.
     */
    private void setValue(int start, int end, List<Integer> list,
                          double i) {

        for (int index = start; index <= end && index != list.size(); index++) {
            list.set(index, 1500);
        }

    }

    /**
     * Returns the value from the last processOther run, or 0 if none ran.
     */
    @Override
    public int getTotalAvgTime() {
        return avgTotalTime;
    }

    @Override
    public int getDeepAvgTime() {
        return avgDeepTime;
    }

    @Override
    public int getDistAvgTime() {
        return avgDistTime;
    }
}
