/*
 * Declares the read and sync contract for activity data, plus Segment, a generic holder for one
 * measure over a date range. Segment keeps the requested range next to the range actually covered,
 * min/max/sum aggregates and the value list, and it also iterates over those values. Its fields
 * are protected and its constructor is protected, so subclasses fill them. The interface methods
 * pick a MEASURE and return totals, today's value, day/year/extended segments, sums over a range,
 * goal days, and sleep and weight objects. addSyncData feeds device sync results in.
 */
package in.mpower.getactive.mapp.android.activity.data;

import in.mpower.getactive.mapp.android.activity.MEASURE;
import in.mpower.getactive.mapp.android.activity.device.JActivityData;
import in.mpower.getactive.mapp.android.activity.device.JWeight;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceType;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager;
import in.mpower.getactive.mapp.android.common.data.Data;
import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public interface ActivityData extends Data<ActivityData> {

	enum TYPE {
		DAY,
		YEAR,
		EXTENDED
	}

	/**
	 * Iteration keeps a cursor inside the segment, so only one pass runs at a time. Call
	 * resetIterator to start over.
	 */
	class Segment<T> implements Iterator<T> {
		protected TYPE _type = null;
		protected MEASURE _measure = null;

		protected long _reqStartDate = -1;  // requested
		protected long _reqEndDate = -1;

		protected long _startDate = -1;  // value
		protected long _endDate = -1;

		protected T _min = null;  // value
		protected T _max = null;
		protected T _sum = null;
		protected List<T> _values = null;

		protected Segment() {
		}

		public TYPE getType() {
			return _type;
		}

		public MEASURE getMeasure() {
			return _measure;
		}

		public long getStartDate() {
			return _startDate;
		}

		public long getEndDate() {
			return _endDate;
		}

		public long getRequestedStartDate() {
			return _reqStartDate;
		}

		public long getRequestedEndDate() {
			return _reqEndDate;
		}

		public T getMin() {
			return _min;
		}

		public T getMax() {
			return _max;
		}

		public T getSum() {
			return _sum;
		}

		public List<T> getValues() {
			return _values;
		}

		/**
		 * Starts at -1 because next pre-increments it, so the first call returns index 0.
		 */
		protected int _iteratorIndex = -1;

		@Override
		public boolean hasNext() {
			// With 3 values, the index runs -1, 0, 1 and reports true. After the third next the
			// index is 2, which equals size-1, so it reports false.
			return _values != null && _values.size() > 0 && _iteratorIndex < (_values.size() - 1);
		}

		@Override
		public T next() {
			// When exhausted it returns null instead of throwing, so a null return can also mean
			// the end.
			return hasNext() ? _values.get(++_iteratorIndex) : null;
		}

		@Override
		public void remove() {
		}

		public void resetIterator() {
			_iteratorIndex = -1;
		}

		public int getValueCount(){
			// Counts positive Integer entries, not the list size. For [0, 5, null, 3] it returns
			// 2. It returns 0 for a null or empty list and for any non-Integer T.
			return Assert.isNonEmpty(_values) ? getTotalDaysValueIsPresent() : 0;
		}

		private int getTotalDaysValueIsPresent() {
			int daysCount = 0;
			for(T val : _values){
				if(val instanceof Integer && ((Integer)val).intValue() > 0){
					daysCount++;
				}
			}
			return daysCount;
		}
	}

	int getTotal(MEASURE measure);

	int getTodaysData(MEASURE measure);

	SleepData getSleepData();

	JWeight getWeightObj();

	/**
	 * days gives the span of extended data, while getDayData takes an explicit start/end range and
	 * getYearData takes a count.
	 */
	Segment<Integer> getXtendedData(MEASURE measure, long days);

	Segment<Integer> getDayData(MEASURE measure, long startDate, long endDate);

	Segment<Integer> getYearData(MEASURE measure, long count);

	int getSum(MEASURE measure, long startDate, long endDate);

	int getDaysGoalAchieved(long startDate, long endDate);

	public boolean hasExtendedStepsData();

	public boolean hasSleepData();

	public JActivityData getData();

	public Date getFirstSampleTS();

	public Date getFirstXtendedSampleTS();

	public long getLastSampleTS();

	public int getRecommendedSteps();

	void addSyncData(Object data, DeviceType deviceType, TaskManager.DEVICE_SYNC_UPLOAD_STATUS deviceSyncStatus);
}
