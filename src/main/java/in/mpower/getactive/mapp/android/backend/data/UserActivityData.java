package in.mpower.getactive.mapp.android.backend.data;

import in.mpower.getactive.mapp.android.backend.data.adapter.JStepsData;
import in.mpower.getactive.mapp.android.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * The data related to user's activities requested for 'discrete' days.
 */
public class UserActivityData extends DataObject<JStepsData.JUserActivityData> {

	/** Number of milliseconds in one full day */
	private final static long DAY_IN_MILLIS = 1000*60*60*24;
	
	/** List of steps taken every day since logging in */
	private int [] _steps = null;
	/** List of calories burnt every day since logging in */
	private int [] _calories = null;
	/** List of duration trekked every day since logging in */
	private int [] _duration = null;
	/** List of distance travelled per day since logging in */
	private int [] _distance = null;
	
	/**
	 * Constructor
	 * @param data
	 */
	public UserActivityData(JStepsData.JUserActivityData data) {
		super(data);
		
		// Runs after super(data) so that _data is already set. process() then clears _data, so
		// afterwards only the arrays and totals hold the samples.
		process();
	}
	
	/**
	 * Processes the JSON object and stores the relevant data in the
	 * internal list.
	 */
	private void process() {
		// Index i in each array is the i-th entry in this map's iteration order. getData uses that
		// index as a day offset from _firstSampleTS, so it relies on one entry per day in date
		// order.
		Map<Long, int[]> data = ((JStepsData.JUserActivityData) _data).getSamples();
		// With no samples the arrays and _firstSampleTS stay null. getDataByChrono checks
		// _firstSampleTS for this and returns null.
		if(data == null || data.isEmpty()) {
			return;
		}
		
		_firstSampleTS = new Date(_data.getFirst());
		_lastSampleTS = new Date(_data.getLatest());
		
		_steps = new int [data == null ? 0 : data.size()];
		_calories = new int [data == null ? 0 : data.size()];
		_distance = new int [data == null ? 0 : data.size()];
		_duration = new int [data == null ? 0 : data.size()];
		
		Iterator<Map.Entry<Long, int[]>> itr = data.entrySet().iterator();
		int i  = 0;
		while(itr.hasNext()) {
			Map.Entry<Long, int[]> entry = itr.next();
			int [] value = entry.getValue();
			// Each value must hold at least four entries, in the order steps, calories, distance,
			// duration.
			_steps [i] = value[0];
			_calories [i] = value[1];
			_distance [i] = value[2];
			_duration [i] = value[3];
			_totalSteps += value[0];
			_totalCalories += value[1];
			_totalDistance += value[2];
			_totalDuration += value[3];
			i++;
		}
		
		// From here on the queries read only the arrays, totals and sample dates.
		_data = null;		// Release the raw data
	}
	
	/** Date on which first data record is logged*/
	private Date _firstSampleTS;
	/** Date on which last data record is logged*/
	private Date _lastSampleTS;
	/** Total steps since logging in */
	private int _totalSteps = 0;
	/** Total calories burnt since logging in */
	private int _totalCalories = 0;
	/** Total duration trekked since logging in */
	private int _totalDuration = 0;
	/** Total distance travelled since logging in */
	private int _totalDistance = 0;
	
	/**
	 * @return the firstSampleTS
	 */
	public Date getFirstSampleTS() {
		return _firstSampleTS;
	}
	
	/**
	 * @return the lastSampleTS
	 */
	public Date getLastSampleTS() {
		return _lastSampleTS;
	}
	
	/**
	 * getter for total steps
	 */
	public int getTotalSteps(){
		return _totalSteps;
	}
	
	/**
	 * getter for total calories
	 */
	public int getTotalCalories(){
		return _totalCalories;
	}
	
	/**
	 * getter for total trek
	 */
	public int getTotalDuration(){
		return _totalDuration;
	}
	
	/**
	 * getter for total distance
	 */
	public int getTotalDistance(){
		return _totalDistance;
	}
	
	/**
	 * Returns the data for the particular month. Number of samples returned
	 * will be same as the number of days in the month.
	 * @param sampleType
	 * @param anyDayOfMonth
	 * @return
	 * @see #getMonthlyDataForYear(SAMPLE_TYPE, Date)
	 */
	public DataSegment getDataForMonth(Constants.SAMPLE_TYPE sampleType, Date anyDayOfMonth) {
		// Month bounds are taken in GMT, so a month starts at GMT midnight.
		Date startDate = DateUtils.getStartofMonth(anyDayOfMonth, DateUtils.GMT_TIME_ZONE);
		Date endDate = DateUtils.getEndofMonth(anyDayOfMonth, DateUtils.GMT_TIME_ZONE);
		
		return getData(sampleType, startDate, endDate);
	}
	
	/**
	 * Returns the data for the particular week. 7 days starting from the first 
	 * day of the week being requested will be returned.
	 * 
	 * <p> NOTE: This is *not* the same as getting data for 7 days from the given day
	 * 
	 * @param sampleType
	 * @param anyDayOfWeek
	 * @return
	 * @see #getData(SAMPLE_TYPE, Date, int)
	 */
	public DataSegment getDataForWeek(Constants.SAMPLE_TYPE sampleType, Date anyDayOfWeek) {
		Date startDate = DateUtils.getStartofWeek(anyDayOfWeek, DateUtils.GMT_TIME_ZONE);
		// Always asks for 7 samples, even if some fall before the first or after the last
		// recording.
		return getData(sampleType, startDate, 7);
	}
	
	/**
	 * Returns the data between the specified dates.
	 * 
	 * @param sampleType type of the data being requested
	 * @param startDate date on which to start returning the data. If the date is before the first recording,
	 * the returned instance will contain 0 for those days
	 * @param endDate date till which to return the data, both inclusive. The last day will be first
	 * checked for if its before the startDate, in which case an exception will be thrown
	 * @return an instance of {@link DataSegment} containing the requested data, or <tt>null</tt>
	 * if the end date is before the first recording
	 */
	public DataSegment getData(Constants.SAMPLE_TYPE sampleType, Date startDate, Date endDate) {
		
		// The check is not inclusive, so startDate equal to endDate gives one sample.
		if(endDate.before(startDate)) {
			throw new IllegalArgumentException("enddate should be on or after start date");
		}
		
		//Nothing before the first day of the recording
		if(endDate.before(_firstSampleTS)){
			return null;
		}
		
		// The offset excludes the end day, hence the +1. For example, 1 March to 31 March gives an
		// offset of 30 and 31 samples.
		int noOfSamples = Math.abs(DateUtils.getDaysOffset(startDate.getTime(), endDate.getTime(), "GMT")) + 1;	// Adjust for the end day being requested
		return getData(sampleType, startDate, noOfSamples);
	}
	
	/**
	 * Returns specified number of days data starting from specified date. If specified number of days 
	 * is &lt 0 an {@link IllegalArgumentException} will be thrown, but if it is equal to 0, <tt>null</tt> will be returned
	 * 
	 * @see {@link #getData(SAMPLE_TYPE, Date, Date)}
	 * @param sampleType
	 * @param startDate
	 * @param forDays
	 * @return
	 */
	public DataSegment getData(Constants.SAMPLE_TYPE sampleType, Date startDate, int forDays) {
		
		if(forDays == 0) {
			return null;
		}
		else if(forDays < 0) {
			throw new IllegalArgumentException("forDays should be positive");
		}
		
		// A null start means "from the first recorded day".
		if(startDate == null) {
			startDate = _firstSampleTS;
		}
		
		// The originally requested start and count are kept, so the segment can pad the days
		// outside the recorded range with zeros.
		Date segmentStartDate = startDate;
		int segmentSampleCount = forDays, offsetFromFirstSampleTS;
		
		if(startDate.before(_firstSampleTS)) {
			// For example, a start 3 days before the first sample with forDays 7 gives 4 real days
			// read from index 0. The segment pads 3 leading zeros. If the offset equals forDays,
			// forDays becomes 0 and every value is padding.
			int daysOffset = DateUtils.getDaysOffset(startDate.getTime(), _firstSampleTS.getTime(), "GMT");
			
			//If offset is > forDays, return null cause all requested dates are before first sample being collected
			if(daysOffset > forDays) {
				return null;
			}
			else {
				forDays -= daysOffset;
				startDate = _firstSampleTS;
				offsetFromFirstSampleTS = 0;
			}
		}
		else {
			// The day index into the arrays, counted in GMT days from the first sample.
			offsetFromFirstSampleTS = DateUtils.getDaysOffset(_firstSampleTS.getTime(), startDate.getTime(), "GMT");
		}
		
		int [] dataArray = null;
		
		switch(sampleType) {
			case STEPS:
				dataArray = _steps;
				break;
			case CALORIES:
				dataArray = _calories;
				break;
			case DISTANCE:
				dataArray = _distance;
				break;
			case DURATION:
				dataArray = _duration;
				break;
		}
		
		// Clamps the read to the end of the arrays. For example, length 10, offset 8 and forDays 7
		// reads only 2 days, and the rest becomes trailing padding.
		forDays = (offsetFromFirstSampleTS + forDays) > dataArray.length ? Math.max(0, dataArray.length - offsetFromFirstSampleTS) : forDays;
		DataSegment dataSegment = new DataSegment(dataArray, offsetFromFirstSampleTS, forDays, segmentStartDate, startDate, segmentSampleCount, false);
		
		return dataSegment;
	}
	
	/**
	 * Returns the data for the all the months in the year containing the date. 12 values will be
	 * returned, if data was collected for entire year, else number of months for which data was
	 * collected plus remaining months zero filled will be returned.
	 * 
	 * @see #getDataForMonth(SAMPLE_TYPE, Date)
	 * @param sampleType
	 * @param anyDayOfYear any day falling in the year being requested
	 * @return
	 */
	public DataSegment getMonthlyDataForYear(Constants.SAMPLE_TYPE sampleType, Date anyDayOfYear) {
		Date startDate = DateUtils.getStartofYear(anyDayOfYear, DateUtils.UTC_TIME_ZONE);
		
		Calendar calendar = Calendar.getInstance(DateUtils.GMT_TIME_ZONE);
		calendar.setTime(startDate);
		int year = calendar.get(Calendar.YEAR);
		int [] monthlyData = new int [12];
		int i = 0, size = 0;
		int goalTarget = 0;
		int goalAchived = 0;
		long totalSteps = 0;
		
		// Only months starting before the last sample are visited, so i counts visited months and
		// everything after them stays zero.
		while(calendar.get(Calendar.YEAR) == year && calendar.getTime().before(_lastSampleTS)) {
			DataSegment segment = getDataForMonth(sampleType, calendar.getTime());
			if(segment == null) {
				monthlyData[i++] = 0;
			}
			else {
				monthlyData[i++] = segment._total;
				totalSteps += segment._total;
				// Adds the recorded days of each month. The yearly average is therefore per
				// recorded day, not per month.
				size += segment._length;
				goalTarget += segment._goalValidDays;
				goalAchived += segment._goalAchivedDays;
			}
			
			calendar.add(Calendar.MONTH, 1);
		}
		
		if(i < 12) {
			for(int j = i; j < 12; j++) {
				monthlyData[j] = 0;
			}
		}
		
		// length i with a sample count of 12 yields 12 graph points. true selects processYearly,
		// which leaves average and goal counts for this method to set.
		DataSegment yearlyDataSegment = new DataSegment(monthlyData, 0, i, startDate, startDate, 12, true);
		int yearlyAverage = 0;
		if(size > 0) {
			// The sum is a long, so adding twelve monthly int totals does not wrap before the
			// division.
			yearlyAverage = (int) (totalSteps / size);
		}
		
		yearlyDataSegment._average = yearlyAverage;
		yearlyDataSegment._goalValidDays = goalTarget;
		yearlyDataSegment._goalAchivedDays = goalAchived;
		return yearlyDataSegment;
	}
	
	/**
	 * Returns the data wrapped in an instance of {@link DataSegment} class. When requesting yearly data, every month data
	 * within the year containing specified date will be collected.
	 *  
	 * @param chronoType
	 * @param dataType
	 * @param forDate
	 * @return
	 */
	public DataSegment getDataByChrono(Constants.CHRONO_TYPE chronoType, Constants.SAMPLE_TYPE dataType, Date forDate) {
		DataSegment data = null;
		if(_firstSampleTS != null) 
		switch(chronoType) {
			case DAY:
				// DAY is a one-sample range starting at forDate, or at the first sample when
				// forDate is null.
				data = getData(dataType, forDate, 1);
				break;
			case WEEK:
				data = getDataForWeek(dataType, forDate);
				break;
			case MONTH:
				data = getDataForMonth(dataType, forDate);
				break;
			case YEAR:
				data = getMonthlyDataForYear(dataType, forDate);
				break;
		}
		
		return data;
	}
	
	
	/**
	 * Represents the data collected for a discrete segment of time.
	 */
	public final static class DataSegment implements Iterator<Integer> {
		
		/**
		 * Holds the caller's array itself, not a copy. _offsetIndex and _length select the slice
		 * this segment reads.
		 */
		private int [] _dataArray;
		private double [] _graphData;
		private int _total = 0;
		private int _average = 0;
		/**
		 * Sentinels. They stay in place when the source array is non-empty but _length is 0.
		 */
		private int _max = Integer.MIN_VALUE;
		private int _min = Integer.MAX_VALUE;
		private int _segmentSampleCount;
		private Date _segmentStartDate, _dataStartDate;
		private final int _offsetIndex, _length;
		/**
		 * Starts one before the first element because next() pre-increments.
		 */
		private int _iterationIndex = -1;
		private boolean _isYearlyData;
		private int _goalValidDays, _goalAchivedDays;
		private int _goal;
		
		/**
		 * Constructor for already computed graph data
		 * @param graphData
		 * @param total
		 * @param average
		 * @param max
		 * @param min
		 */
		DataSegment(double [] graphData, int total, int average, int max, int min) {
			// No source array and _length 0, so iteration is empty and getDataAt always returns
			// null. Only the graph and statistics are meaningful.
			_graphData = graphData;
			_total = total;
			_average = average;
			_max = max;
			_min = min;
			_offsetIndex = 0;
			_length = 0;
			_dataArray = null;
		}
		
		/**
		 * Internal constructor
		 * @param data
		 * @param offset the offset in the orignal data array relative to the segment start date
		 * @param length number of entries being considered starting from the specified offset
		 * @param segmentStartDate starting date of the segment
		 * @param dataStartDate starting date of the data. This is the first date of the segment
		 * for which data exists
		 * @param segmentSampleCount number of samples in the segment
		 * @param isYearlyData <tt>true</tt> if getting yearly data
		 */
		DataSegment(int [] data, int offset, int length, Date segmentStartDate, Date dataStartDate, int segmentSampleCount, boolean isYearlyData) {
			// length counts real data days and segmentSampleCount counts graph points, so the real
			// days must fit inside the graph.
			if(length > segmentSampleCount) {
				throw new IllegalArgumentException("length of sub array cannot exceed segment sample count.");
			}
			
			_segmentStartDate = segmentStartDate;
			_dataStartDate = dataStartDate;
			_segmentSampleCount = segmentSampleCount;
			_isYearlyData = isYearlyData;
			_dataArray = data;
			_length = length;
			_offsetIndex = offset;
			_iterationIndex = _offsetIndex - 1;
			_isYearlyData = isYearlyData;
			// The recommended steps goal is read at construction for every sample type. It is the
			// threshold for counting achieved days.
			_goal = DataManagerFactory.getDataManager()
					.getDashboardData().getStepsData().getRecommendedSteps();
			if(isYearlyData) {
				processYearly();
			}
			else {
				process();
			}
		}
		
		private void process() {
			if(_dataArray == null || _dataArray.length == 0) {
				_total = 0;
				_average = 0;
				_max = 0;
				_min = 0;
			}
			
			_graphData = new double [_segmentSampleCount];
			
			// Leading days before the first recorded day are graphed as zero. For example,
			// dataStart 3 days after segmentStart gives 3 zeros. Integer division drops any
			// partial day.
			int noDataPreDays = (int) ((_dataStartDate.getTime() - _segmentStartDate.getTime()) / DAY_IN_MILLIS);
			int val = 0, index = 0;
			
			//The 'no data' days
			for(int i = 0; i < noDataPreDays; i++) {
				_graphData[index++] = 0;
			}
			
			//Copy over data. 
			for(int i = 0; i < _length; i++) {
				val = _dataArray[_offsetIndex + i];
				val = val < 0 ? 0 : val;	//Set any negative value to 0
				
				_graphData[index++] = val;
				// Every copied day counts toward the goal target. A day counts as achieved only if
				// it is strictly above the goal.
				_goalValidDays++;
				_goalAchivedDays = val > _goal ? _goalAchivedDays + 1 : _goalAchivedDays;
				_total += val;
				_min = _min > val ? val : _min;
				_max = _max < val ? val : _max;
			}
			
			// Integer division. With no real days the average keeps its previous value.
			_average = _length > 0 ? (_total / _length) : _average;
			
			//Pad the trailing data
			for(int i = index; i < _segmentSampleCount; i++) {
				_graphData[index++] = 0;
			}
		}
		
		private void processYearly() {
			if(_dataArray == null || _dataArray.length == 0) {
				_total = 0;
				_average = 0;
				_max = 0;
				_min = 0;
			}
			
			_graphData = new double [_segmentSampleCount];
			int i = 0, val = 0;
			
			// Months at or below zero are graphed but left out of total, min and max.
			for(; i < _length; i++) {
				val = _dataArray[_offsetIndex + i];
				_graphData [i] = val;
				if(val > 0) {
					_total += val;
					_min = _min > val ? val : _min;
					_max = _max < val ? val : _max;
				}
			}
		}
		
		/**
		 * Returns the data points.<br>
		 * First data point corresponds to the {@link #_segmentStartDate}<br>
		 * Last data point corresponds to the {@link #_segmentStartDate} + {@link #_segmentSampleCount}
		 * @return
		 */
		public double [] getGraphData() {
			return _graphData;
		}
		
		@Override
		public boolean hasNext() {
			return (_length > 0) && (_iterationIndex - _offsetIndex + 1 < _length);
		}

		@Override
		public Integer next() {
			// Returns null past the end instead of throwing NoSuchElementException.
			return (_iterationIndex - _offsetIndex + 1) >= _length ? null : _dataArray[++_iterationIndex];
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		/**
		 * Once the object iterated by calling {@link #next()} method, the pointer
		 * cannot go back. Calling this method resets it to beginning.
		 */
		public void resetIteration() {
			_iterationIndex = _offsetIndex - 1;
		}
		
		/**
		 * Gets the value at specified index in the data set.
		 * @param index
		 * @return
		 */
		public Integer getDataAt(int index) {
			// The index is relative to the first real data day, not to the segment start, so
			// leading padded days are not addressable.
			return (index < 0 || index >= _length) ? null : _dataArray[_offsetIndex + index];
		}
		
		public Integer getTotal() {
			return _total;
		}
		
		public Integer getAverage() {
			return _average;
		}
		
		public int getMin() {
			return _min;
		}
		
		public int getMax() {
			return _max;
		}

		public int getSize(){
			return _length;
		}

		public int getGoalTarget(){
			return _goalValidDays;
		}

		public int getGoalAchieved(){
			return _goalAchivedDays;
		}
	}
}
