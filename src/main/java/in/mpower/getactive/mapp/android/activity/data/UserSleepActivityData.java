/*
 * Turns a sleep data object into one sleep-duration total per GMT day and serves slices of those
 * totals as chart segments. The constructor's process builds _sleep from the first to the last day
 * with data. getDataByChrono then picks a day, week, month or year range and routes it to the
 * getData overloads, which map dates to indexes in _sleep counted from _firstSampleTS.
 * SDataSegment holds one slice, padded with zeros to the requested day count, with its total,
 * average, minimum and maximum, and can iterate over the raw values. The yearly path instead sums
 * each month into a twelve-slot array.
 */
package in.mpower.getactive.mapp.android.activity.data;

import in.mpower.getactive.mapp.android.activity.MEASURE;
import in.mpower.getactive.mapp.android.activity.device.JSleepData;
import in.mpower.getactive.mapp.android.common.data.DataObject;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class UserSleepActivityData extends DataObject<SleepData> {

	private SleepData.DayDisplayData data=null;
	private static final long DAY_IN_MILLIS = 86400000L;

	private Date _firstSampleTS;
	private Date _lastSampleTS;


	private int[] _sleep;

	private List<SleepD> sleepDlist = new ArrayList<SleepD>();


	public class SleepD{
		public List<JSleepData.SleepSession> getSleepSesssion() {
			return sleepSesssionList;
		}

		public void setSleepSesssion(List<JSleepData.SleepSession> sleepSesssion) {
			this.sleepSesssionList = sleepSesssion;
		}

		public long getDate() {
			return date;
		}

		public void setDate(long date) {
			this.date = date;
		}

		private List<JSleepData.SleepSession> sleepSesssionList;
		private long date;
		public SleepD(List<JSleepData.SleepSession> sleepSesssionList,long date)
		{
			this.sleepSesssionList = sleepSesssionList;
			this.date = date;
		}

	}

	public UserSleepActivityData(SleepData data){
		super(data);
		process();
	}

	private void process() {
		// One total of sleep minutes a day, from the first to the last day held. Without data
		// _firstSampleTS stays null, and getDataByChrono returns null.
		if (_data.getFirst() != -1) {
			_firstSampleTS = new Date(_data.getFirst());
			_lastSampleTS = new Date(_data.getLast());
			// The day count is inclusive: a first and last day two days apart give 3 slots, and a
			// day without display data counts as 0 minutes.
			_sleep = new int[(int) ((_data.getLast() - _data.getFirst()) / DAY_IN_MILLIS) + 1];
			for (int i = 0; i < _sleep.length; i++) {
				SleepData.DayDisplayData day = _data.getDayDisplayData(_data.getFirst() + i * DAY_IN_MILLIS);
				_sleep[i] = day == null ? 0 : day.getSleepDur();
			}
		}
		// When today's display data exists, the wrapped object is dropped by nulling _data;
		// otherwise it is kept.
		data =_data.getDayDisplayData(new Date().getTime());
	if (data==null)
	{
		return;
	}

		_data = null;
	}

	public Date getFirstSampleTS() {
		return _firstSampleTS;
	}

	public Date getLastSampleTS() {
		return _lastSampleTS;
	}


	/**
	 * Either wraps precomputed graph data and statistics, or takes a slice of a daily or monthly
	 * array, given by offset and length, and computes them.
	 */
	public static final class SDataSegment implements Iterator<Integer> {
		private int _total = 0;
		private int _average = 0;
		private int _max = Integer.MIN_VALUE;
		private int _min = Integer.MAX_VALUE;
		private int _iterationIndex = -1;

		private double[] _graphData;
		private final int _offsetIndex;
		private final int _length;
		private final int[] _dataArray;
		private Date _segmentStartDate;
		private Date _dataStartDate;
		private int _segmentSampleCount;
		private boolean _isYearlyData;

		SDataSegment(double[] graphData, int total, int average, int max, int min){
			_graphData = graphData;
			_total = total;
			_average = average;
			_max = max;
			_min = min;
			_offsetIndex = 0;
			_length =0;
			_dataArray =null;
		}


		/**
		 * length is the number of real values in the slice and segmentSampleCount is the full
		 * chart width, so length may not exceed it.
		 */
		SDataSegment(int[] dataArray, int offsetIndex, int length, Date segmentStartDate, Date dataStartDate, int segmentSampleCount, boolean isYearlyData){

			if(length > segmentSampleCount){
				throw new IllegalArgumentException("length of sub array cannot exceed segment sample CARD_COUNT.");
			}

			_segmentStartDate = segmentStartDate;
			_dataStartDate = dataStartDate;
			_segmentSampleCount = segmentSampleCount;
			_isYearlyData = isYearlyData;
			_dataArray = dataArray;
			_length = length;
			_offsetIndex = offsetIndex;
			// Iteration starts just before the slice, so the first next() returns
			// _dataArray[_offsetIndex].
			_iterationIndex = _offsetIndex-1;
			_isYearlyData = isYearlyData;

			if(isYearlyData){
				processYearly();
			}
			else{
				process();
			}
		}


		private void process() {
			if(_dataArray == null || _dataArray.length == 0){

				_total = 0;
				_average = 0;
				_max = 0;
				_min = 0;
			}

			_graphData = new double[_segmentSampleCount];
			// Leading zeros cover the days between the segment start and the first day with data:
			// a week starting Monday with data from Wednesday and three values gives
			// [0,0,v0,v1,v2,0,0] for a count of 7.
			int padding = (int) ((_dataStartDate.getTime()-_segmentStartDate.getTime())/DAY_IN_MILLIS);
			int insertIndex = 0;
			for(int i=0; i<padding; i++){
				_graphData[insertIndex++] = 0;
			}
			for(int i=0; i<_length; i++){
				int value = _dataArray[_offsetIndex + i];
				// Negative values are charted and counted as 0.
				value = value < 0 ? 0 : value;
				_graphData[insertIndex++] = value;
				_total +=value;
				if(_min > value) _min = value;
				if(_max < value) _max = value;
			}

			// The average is integer division over the slice length. With length 0 it stays 0, and
			// min and max keep Integer.MAX_VALUE and Integer.MIN_VALUE unless the array is null or
			// empty, which sets them to 0.
			if(_length > 0){
				_average = _total/_length;
			}

			for(int i=insertIndex; i<_segmentSampleCount; i++){
				_graphData[insertIndex++] = 0;
			}
		}


		private void processYearly() {
			if(_dataArray == null || _dataArray.length == 0){

				_total = 0;
				_average = 0;
				_max = 0;
				_min = 0;
			}

			_graphData = new double[_segmentSampleCount];
			// Values are copied unchanged, and only positive ones count toward total, min and max.
			// The average is left for the caller to set, and slots past _length stay 0.
			for(int i=0; i<_length; i++){
				int value = _dataArray[_offsetIndex + i];
				_graphData[i] = value;
				if(value > 0){
					_total += value;
					if(_min > value) _min = value;
					if(_max < value) _max = value;
				}

			}
		}

		public double[] getGraphData(){
			return _graphData;
		}

		public boolean hasNext() {
			// The number of values already returned is _iterationIndex - _offsetIndex + 1, and
			// iteration ends once that reaches _length.
			return _length > 0 && (_iterationIndex - _offsetIndex + 1) < _length;
		}

		public Integer next() {

			// Past the end, next returns null instead of throwing NoSuchElementException.
			if(_iterationIndex - _offsetIndex + 1  >= _length)
				return null;

			return _dataArray[++_iterationIndex];
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}


		public void resetIteration(){
			_iterationIndex = _offsetIndex-1;
		}


		public Integer getDataAt(int index) {
			// index counts from the slice start, and indexes at or past _length give null.
			if( index >= _length)
				return null;
			return _dataArray[_offsetIndex + index];
		}

		public Integer getTotal(){
			return _total;
		}

		public Integer getAverage(){
			return _average;
		}

		public int getMin() {
			return _min;
		}

		public int getMax() {
			return _max;
		}

		public int getSize() {
			return _length;
		}
	}



	public SDataSegment getDataForMonth(MEASURE.SAMPLE_TYPE type, Date date) {
		return getData(type, DateUtils.getStartofMonth(date, DateUtils.GMT_TIME_ZONE), DateUtils.getEndofMonth(date, DateUtils.GMT_TIME_ZONE));
	}

	public SDataSegment getDataForWeek(MEASURE.SAMPLE_TYPE type, Date date) {
		return getData(type, DateUtils.getStartofWeek(date, DateUtils.GMT_TIME_ZONE), 7);
	}

	public SDataSegment getData(MEASURE.SAMPLE_TYPE type, Date startDate, Date endDate){
		// Rejects reversed ranges and returns null when the whole range ends before the first
		// sample.
		if(endDate.before(startDate)){
			throw new IllegalArgumentException("enddate should be on or after start date");
		}

		if(endDate.before(_firstSampleTS)){
			return null;
		}

		// The day count is inclusive: a range from the 1st to the 31st gives 31 days.
		return getData(type, startDate, Math.abs(DateUtils.getDaysOffset(startDate.getTime(), endDate.getTime(), "GMT")) + 1);
	}

	public SDataSegment getData(MEASURE.SAMPLE_TYPE type, Date startDate, int forDays) {

		if(forDays == 0){
			return null;
		}

		if(forDays < 0){
			throw new IllegalArgumentException("forDays should be positive");
		}

		int offsetStart = 0;
		Date normalizedStart;
		// A null start means the first sample day.
		if (startDate == null)
			normalizedStart = _firstSampleTS;
		else
			normalizedStart = startDate;

		int normalizedDays;
		Date dataStart;
		// A start before the first sample trims the leading days. Starting 2 days early with
		// forDays 7 gives daysOffset 2, so 5 days are read from index 0 and the segment pads 2
		// zeros in front. A gap wider than forDays gives null.
		if(normalizedStart.before(_firstSampleTS)){
			int daysOffset = DateUtils.getDaysOffset(normalizedStart.getTime(), _firstSampleTS.getTime(),"GMT" );
			if(daysOffset > forDays){
				return null;
			}

			normalizedDays = forDays - daysOffset;
			dataStart = _firstSampleTS;
		}
		else {
			// Otherwise the slice begins at the start's day index within _sleep.
			offsetStart = DateUtils.getDaysOffset(_firstSampleTS.getTime(), normalizedStart.getTime(),"GMT");
			normalizedDays = forDays;
			dataStart = normalizedStart;
		}

		int[] arrayToConstruct = null;
		// Only SLEEP selects an array here.
		switch (type){
			case SLEEP:
				arrayToConstruct = _sleep;
				break;

		}
		// Caps the slice at the end of the stored days: with 10 days stored, offset 8 and 7 days
		// asked, only 2 values are read, and an offset past the end gives 0.
		int cappedLength = (offsetStart + normalizedDays) > arrayToConstruct.length ? Math.max(0, arrayToConstruct.length - offsetStart) : normalizedDays;

		// forDays stays the chart width, so trimmed days at either end show as zeros.
		return new SDataSegment(arrayToConstruct, offsetStart, cappedLength, normalizedStart, dataStart, forDays, false);
	}

	public SDataSegment getMonthlyDataForYear(MEASURE.SAMPLE_TYPE type, Date date){

		// The year start is computed in UTC and then walked month by month in GMT.
		Date startOfYear = DateUtils.getStartofYear(date, DateUtils.UTC_TIME_ZONE);

		Calendar cal = Calendar.getInstance(DateUtils.GMT_TIME_ZONE);
		cal.setTime(startOfYear);
		int currentYear = cal.get(Calendar.YEAR);

		int monthIndex = 0;
		int dayCount = 0;
		long dataSum = 0;
		int[] monthlyData = new int[12];

		// The loop stops at the year's end or at the first month that starts on or after the last
		// sample day; later slots stay 0.
		while(cal.get(Calendar.YEAR) == currentYear && cal.getTime().before(_lastSampleTS)){

			SDataSegment segment = getDataForMonth(type, cal.getTime());
			if(segment == null){
				monthlyData[monthIndex++] = 0;
			}
			else{
				// Each month's total is stored and its day count added, so the yearly average is
				// per day with data rather than per month: 3,000 minutes over 10 days gives 300.
				monthlyData[monthIndex++] = segment._total;
				dataSum += segment._total;
				dayCount += segment._length;
			}

			cal.add(Calendar.MONTH, 1);
		}

		if(monthIndex < 12){
			for(int i=monthIndex; i<12; i++){
				monthlyData[i] = 0;
			}
		}

		// The yearly segment has monthIndex real values in a 12-wide chart, and its average is set
		// afterwards because processYearly leaves it at 0.
		SDataSegment resultSegment = new SDataSegment(monthlyData, 0, monthIndex, startOfYear, startOfYear, 12, true);
		resultSegment._average = (int) (dayCount > 0 ? dataSum/dayCount : 0);

		return resultSegment;
	}



	public SDataSegment getDataByChrono(MEASURE.CHRONO_TYPE chrono, MEASURE.SAMPLE_TYPE type, Date date){

		// Without any sleep data every chrono type returns null; the getData overloads rely on
		// _firstSampleTS being set.
		if(_firstSampleTS == null){
			return null;
		}

		switch(chrono){
			case DAY:
				// A day is a one-day slice starting at the given date.
				return getData(type, date, 1);

			case WEEK:
				return getDataForWeek(type, date);

			case MONTH:
				return getDataForMonth(type, date);

			case YEAR:
				return getMonthlyDataForYear(type, date);

			default: return null;
		}
	}

}
