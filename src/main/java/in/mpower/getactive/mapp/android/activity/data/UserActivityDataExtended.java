/*
 * Extends a stored per-day activity record with minute samples synced from a device. addSyncData
 * walks each sample and finds its GMT day start. It pads any missing whole days with empty entries
 * in all five maps, then derives steps, running steps, distance, calories and duration from the
 * sample. Each value is written through handleMapOperation into a 96-slot quarter-hour array keyed
 * by that day start. All five maps are read from and written into the wrapped object in _data, so
 * changes land directly in that object.
 */
package in.mpower.getactive.mapp.android.activity.data;

import in.mpower.getactive.mapp.android.activity.device.JStepsData;
import in.mpower.getactive.mapp.android.activity.device.ble.SyncData;
import in.mpower.getactive.mapp.android.common.data.DataObject;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.utils.WOUtils;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class UserActivityDataExtended extends DataObject<JStepsData.JUserActivityDataExtended>{

	@SuppressWarnings("unused")
	private static final String LOG_TAG = "TRACE";
	/**
	 * Set in the constructor from the smallest day key in the steps map, or by addSyncData from a
	 * sample's raw timestamp when it is still null.
	 */
	private Date _firstSampleDate = null;

	public UserActivityDataExtended(JStepsData.JUserActivityDataExtended data) {
		super(data);

		if(data != null && Assert.isNonEmpty(data.getSteps())){
			// Sorting the keys through a TreeSet gives the earliest day, e.g. keys {day2, day1}
			// yield day1; a null data object or an empty steps map leaves the field null.
			TreeSet<Long> timeStamps = new TreeSet<Long>(data.getSteps().keySet());
			Long firstTS = timeStamps.first();
			_firstSampleDate = new Date(firstTS);
		}
	}

	//addition of synced data to local model 
	public void addSyncData(Map<Long, SyncData.SyncDataSample> syncMinDataMap, float strideLength, float weight) {
		// Null or empty input changes nothing.
		if(!Assert.isNonEmpty(syncMinDataMap)){
			return;
		}

		for(Map.Entry<Long, SyncData.SyncDataSample> entry : syncMinDataMap.entrySet()){
			long timestamp = entry.getKey();
			SyncData.SyncDataSample sample = entry.getValue();
			// The day key is the sample timestamp moved back to midnight GMT, and all five maps
			// use this key.
			long currentDateMillis = DateUtils.shiftToStartOfDay(timestamp, DateUtils.GMT_TIME_ZONE);	
			// Gaps are filled only when a sample opens a new day, and only for the days between
			// the last stored day and this one.
			if(_data.getSteps().get(currentDateMillis) == null){
				addEmptyOfflineEntry(currentDateMillis);
			}
			
			if (_firstSampleDate==null) _firstSampleDate = new Date(timestamp);
				
			addSteps(currentDateMillis, timestamp, sample);
			addRunSteps(currentDateMillis, timestamp, sample);
			addDistance(currentDateMillis, timestamp, sample, strideLength);
			addCalories(currentDateMillis, timestamp, sample, strideLength, weight);
			addDuration(currentDateMillis, timestamp, sample, strideLength);
		}
	}

	private void addEmptyOfflineEntry(long currentDateMillis) {
		// A TreeMap copy provides lastKey; an empty map has no previous day to extend from, so
		// nothing is padded.
		TreeMap<Long, JStepsData.Samples> originalMap = new TreeMap<Long, JStepsData.Samples>(_data.getSteps());
		if(originalMap.size() == 0){
			return;
		}
		
		// Check if day ts >= next offline entry 
		long nextDate = originalMap.lastKey() + 86400000L;

		// Fills each day strictly between the last stored day and the sample's day: with last key
		// D and current day D+3 days, entries for D+1 and D+2 are added, and the current day is
		// left to handleMapOperation.
		while(nextDate < currentDateMillis){

			addEmptyDataToAll(nextDate);

			nextDate += 86400000L;
		}
	}

	private void addEmptyDataToAll(long currentDateMillis) {
		// The casts need every getter to return a TreeMap, or a ClassCastException follows; one
		// empty Samples instance is put under the day in all five maps.
		TreeMap<Long, JStepsData.Samples> stepsMap = (TreeMap<Long, JStepsData.Samples>) _data.getSteps();
		TreeMap<Long, JStepsData.Samples> runningMap = (TreeMap<Long, JStepsData.Samples>) _data.getRunningSteps();
		TreeMap<Long, JStepsData.Samples> calMap = (TreeMap<Long, JStepsData.Samples>) _data.getCalories();
		TreeMap<Long, JStepsData.Samples> distMap = (TreeMap<Long, JStepsData.Samples>) _data.getDistance();
		TreeMap<Long, JStepsData.Samples> durationMap = (TreeMap<Long, JStepsData.Samples>) _data.getDuration();
		JStepsData.Samples samples = new JStepsData.Samples();
		stepsMap.put(currentDateMillis, samples);
		runningMap.put(currentDateMillis, samples);
		calMap.put(currentDateMillis, samples);
		distMap.put(currentDateMillis, samples);
		durationMap.put(currentDateMillis, samples);
	}

	private void addSteps(long currentDateMillis, long timestamp, SyncData.SyncDataSample sample) {
		int value = sample._running + sample._walking;
		handleMapOperation(_data.getSteps(), currentDateMillis, timestamp, value);
	}

	private void addRunSteps(long currentDateMillis, long timestamp, SyncData.SyncDataSample sample) {
		int value = sample._running;
		handleMapOperation(_data.getRunningSteps(), currentDateMillis, timestamp, value);
	}

	private void addDistance(long currentDateMillis, long timestamp, SyncData.SyncDataSample sample, float strideLength) {
		// strideLength is divided by 100 before conversion, e.g. 75 becomes 0.75.
		float strideLengthM = strideLength/100f;
		int value = WOUtils.stepsToDistance(sample._running + sample._walking, strideLengthM);
		handleMapOperation(_data.getDistance(), currentDateMillis, timestamp, value);			
	}

	private void addCalories(long currentDateMillis, long timestamp, SyncData.SyncDataSample sample, float strideLength, float weight) {
		float strideLengthM = strideLength/100f;
		// The int cast drops the fractional part of the calorie result.
		int value = (int)WOUtils.stepsToCalories(sample._running + sample._walking, strideLengthM, weight);
		handleMapOperation(_data.getCalories(), currentDateMillis, timestamp, value);	
	}

	private void addDuration(long currentDateMillis, long timestamp, SyncData.SyncDataSample sample, float strideLength) {
		float strideLengthM = strideLength/100f;
		int distance = WOUtils.stepsToDistance(sample._running + sample._walking, strideLengthM);
		//speed * time = distance; we have distance so time = distance/speed
		int value = (int) (distance * 1.5277777777777777);
		handleMapOperation(_data.getDuration(), currentDateMillis, timestamp, value);	
	}
	
	// stores the value in the day's quarter-hour slot, creating a 96-slot array when needed
	private void handleMapOperation(Map<Long, JStepsData.Samples> map, long currentDateMillis, long timestamp, int value) {
		// Quarter-hour slot within the day: a sample at 10:30 GMT is 37,800,000 ms past midnight,
		// and dividing by 900,000 gives slot 42; timestamps inside the day give 0 to 95.
		int index = (int) ((timestamp-currentDateMillis)/900000L);

		JStepsData.Samples samples = map.get(currentDateMillis);
		Integer[] values;
		if(samples != null){
			values = samples.getData();
			// A stored array too short for the slot is replaced by a 96-slot array. The old values
			// are copied to its start, the rest are set to -1, and the map entry is swapped for a
			// new 15-minute Samples.
			if(values.length < (index+1)){
				Integer[] smValues = new Integer[96];
				for(int i = 0; i < smValues.length; i++){
					smValues[i] = -1;
				}
				System.arraycopy(values, 0, smValues, 0, values.length);
				values = smValues;

				map.put(currentDateMillis, new JStepsData.Samples(15, values));
			}
		}else{
			values = new Integer[96];
			for(int i = 0; i < values.length; i++){
				values[i] = -1;
			}
			map.put(currentDateMillis, new JStepsData.Samples(15, values));
		}

		// When the stored array was long enough, the value goes into the array returned by
		// getData. A later sample in the same slot overwrites the earlier one.
		values[index] = value;
	}
}
