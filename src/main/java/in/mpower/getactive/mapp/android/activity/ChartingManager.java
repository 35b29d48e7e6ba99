package in.mpower.getactive.mapp.android.activity;

import android.content.Context;

import in.mpower.getactive.mapp.android.activity.achartengine.ACEChartingHelper;
import in.mpower.getactive.mapp.android.activity.data.SleepData;
import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Rendering is delegated to ACEChartingHelper; callers see only IChartPainter.
 */
public class ChartingManager {
    public static IChartPainter getChartingHelper(ChartingParamsBuilder chartParamsBuilder) {
        return ACEChartingHelper.createInstance(chartParamsBuilder);
    }

    /**
     * <p>
     * Charting Manager. Manages the charts and graphs for this activity tracking app.
     * </p>
     * <p>
     * Responsible for drawing charts using the ACEChartingHelper wrapper. Provides minimal helper methods to display
     * different types of charts and graphs in varied patterns. Support wide range of customisations.
     * </p>
     */
    public static class ChartingParamsBuilder {
        /**
         * Each constructor fills one data source (day data, week/month data or data items) and
         * leaves the others null. The painter must read the source that matches the constructor
         * used.
         */
        private Context _context;

        private SleepData.DayDisplayData _dayData;
        private SleepData.WMYDisplayData _otherData;
        private DataItem[] _dataPoints;

        // Minimum X,Y data
        private String _caption;
        private String _xTitle, _yTitle;
        /**
         * Both minima default to 0. The maxima stay 0 unless xMax or yMax is called.
         */
        private double _xMin = 0.0, _yMin = 0.0, _xMax, _yMax;
        /**
         * Unless overridden, charts get 5 Y labels and a bar spacing of 0.5.
         */
        private int _numYLabels = 5;
        private Map<Double, String> _xLabels, _yLabels;
        private double _barSpacing = 0.5d;

        private Date _activityDate;

        public static class DataItem {
            private double[] _dataPoints;
            private int _colorResourceId;

            /**
             * <p>
             * Instantiates a data point to be plotted on the graph. It creates a double[] from provided Integer values.
             * </p>
             * 
             * @param dataPoints
             *            data points to be plotted on the graph
             * @param colorResourceId
             *            color ruquired for this data point
             */
            public DataItem(List<Integer> dataPoints, int colorResourceId) {

                // populate the data points in this view
                if (Assert.isNonEmpty(dataPoints)) {
                    // Starts at -1 because it is incremented before each write, giving indexes 0
                    // to size-1.
                    int idx = -1;

                    this._dataPoints = new double[dataPoints.size()];
                    for (Integer dataPoint : dataPoints) {
                        idx++;
                        // A null element in the list throws NullPointerException on unboxing.
                        this._dataPoints[idx] = dataPoint.intValue();
                    }
                } else {
                    // When the list fails the non-empty check, an empty array is kept, so this
                    // constructor never leaves the points null.
                    this._dataPoints = new double[0];
                }

                this._colorResourceId = colorResourceId;
            }

            /**
             * <p>
             * Instantiates a data point to be plotted on the graph
             * </p>
             * 
             * @param dataPoints
             *            data points to be plotted on the graph
             * @param colorResourceId
             *            color ruquired for this data point
             */
            public DataItem(double[] dataPoints, int colorResourceId) {
                // The array is stored, not copied, so later changes by the caller show up in the
                // chart.
                this._dataPoints = dataPoints;
                this._colorResourceId = colorResourceId;
            }

            /** Returns the dataPoints */
            public double[] getDataPoints() {
                return _dataPoints;
            }

            /** Returns the colorResourceId */
            public int getColorResourceId() {
                return _colorResourceId;
            }
        }

        private MEASURE.CHRONO_TYPE _dataType;

        /** Builds data to plot a daily chart */
        public ChartingParamsBuilder(Context context, SleepData.DayDisplayData dayData) {
            _context = context;
            _dayData = dayData;
        }

        /** Builds data to plot a weekly or monthly chart */
        public ChartingParamsBuilder(Context context, SleepData.WMYDisplayData otherData) {
            _context = context;
            _otherData = otherData;
        }

        /** Builds data to plot a daily chart */
        public ChartingParamsBuilder(Context context, DataItem[] dataPoints) {
            _context = context;
            _dataPoints = dataPoints;
        }

        // Accessors
        /**
         * Retrieves the viewType defining the number of iterations this chart is to be made
         */
        public MEASURE.CHRONO_TYPE getViewType() {
            return _dataType;
        }

        /** Sets the viewType defining the number of iterations this chart is to be made */
        public void setViewType(MEASURE.CHRONO_TYPE viewType) {
            // Unlike the fluent setters, this and setActivityDate return void and cannot be
            // chained.
            this._dataType = viewType;
        }

        /**
         * Retrieves the _dayData to be displayed
         */
        public SleepData.DayDisplayData getDayData() {
            return _dayData;
        }

        /** Sets the _dayData to display */
        public void set_dayData(SleepData.DayDisplayData _dayData) {
            this._dayData = _dayData;
        }

        /**
         * Retrieves the _otherData to be displayed
         */
        public SleepData.WMYDisplayData getOtherData() {
            return _otherData;
        }

        public void set_otherData(SleepData.WMYDisplayData _otherData) {
            this._otherData = _otherData;
        }

        /** Retrieves the context */
        public Context getContext() {
            return _context;
        }

        /** Retrieves the dataPoints */
        public DataItem[] getDataPoints() {
            return _dataPoints;
        }

        /** Retrieves the caption */
        public String getCaption() {
            return _caption;
        }

        /** Sets the caption */
        public ChartingParamsBuilder caption(String _caption) {
            this._caption = _caption;
            return this;
        }

        /** Retrieves the xTitle */
        public String getXTitle() {
            return _xTitle;
        }

        /** Sets the xTitle */
        public ChartingParamsBuilder xTitle(String xTitle) {
            this._xTitle = xTitle;
            return this;
        }

        /** Retrieves the yTitle */
        public String getYTitle() {
            return _yTitle;
        }

        /** Sets the yTitle */
        public ChartingParamsBuilder yTitle(String yTitle) {
            this._yTitle = yTitle;
            return this;
        }

        public Map<Double, String> getXLabels() {
            return _xLabels;
        }

        public ChartingParamsBuilder xLabels(Map<Double, String> xLabels) {
            this._xLabels = xLabels;
            return this;
        }

        public Map<Double, String> getYLabels() {
            return _yLabels;
        }

        public ChartingParamsBuilder yLabels(Map<Double, String> yLabels) {
            this._yLabels = yLabels;
            return this;
        }

        /** Returns the xMin */
        public double getXMin() {
            return _xMin;
        }

        /** Sets the xMin */
        public ChartingParamsBuilder xMin(double xMin) {
            this._xMin = xMin;
            return this;
        }

        /** Returns the xMax */
        public double getXMax() {
            return _xMax;
        }

        /** Sets the _xMax */
        public ChartingParamsBuilder xMax(double xMax) {
            this._xMax = xMax;
            return this;
        }

        /** Returns the yMin */
        public double getYMin() {
            return _yMin;
        }

        /** Sets the yMin */
        public ChartingParamsBuilder yMin(double yMin) {
            this._yMin = yMin;
            return this;
        }

        /** Returns the yMax */
        public double getYMax() {
            return _yMax;
        }

        /** Sets the yMax */
        public ChartingParamsBuilder yMax(double yMax) {
            this._yMax = yMax;
            return this;
        }

        public double getBarSpacing() {
            return _barSpacing;
        }

        public ChartingParamsBuilder barSpacing(double _barSpacing) {
            this._barSpacing = _barSpacing;
            return this;
        }

        public int getNumYLabels() {
            return _numYLabels;
        }

        public ChartingParamsBuilder numYLabels(int numYLabels) {
            this._numYLabels = numYLabels;
            return this;
        }

        public void setActivityDate(Date _activityDate) {
            this._activityDate = _activityDate;
        }

        public Date getActivityDate() {
            return _activityDate;
        }

    }
}
