package in.mpower.getactive.mapp.android.backend.data;

import in.mpower.getactive.mapp.android.backend.data.adapter.JStepsData;

import java.util.Date;
import java.util.Map;

public class UserActivityDataExtended extends DataObject
													<JStepsData.JUserActivityDataExtended>{

	private Date _firstSampleDate;
	
	/**
	 * Constructor
	 * @param data
	 */
	protected UserActivityDataExtended(JStepsData.JUserActivityDataExtended data) {
		super(data);
		
		// Takes the first entry in the steps map's iteration order. An empty steps map leaves
		// the first sample date unset.
		if(!((JStepsData.JUserActivityDataExtended) _data).getSteps().isEmpty()) {
			Map.Entry<Long, JStepsData.Samples> en = ((JStepsData.JUserActivityDataExtended) _data).
					getSteps().entrySet().iterator().next();
			
			_firstSampleDate = new Date(en.getKey());
		}
	}

	/**
	 * @return the firstSampleDate
	 */
	public Date getFirstSampleDate() {
		return _firstSampleDate;
	}
	
	/**
	 * Gets the data for the day requested. The returned value is an 
	 * array of 24 where each value represents value for that hour interval,
	 * with index 0 representing data for first hour.
	 * @param dataType
	 * @param dateRequested
	 * @return
	 */
	public UserActivityData.DataSegment getHourlyDayData(Constants.SAMPLE_TYPE dataType, long dateRequested) {
		JStepsData.Samples sample = null;
		
		switch(dataType) {
			case STEPS:
				// The lookup needs the exact timestamp key the map was built with.
				sample = ((JStepsData.JUserActivityDataExtended) _data).getSteps().get(dateRequested);
				break;
			case CALORIES:
				sample = ((JStepsData.JUserActivityDataExtended) _data).getCalories().get(dateRequested);
				break;
			case DISTANCE:
				sample = ((JStepsData.JUserActivityDataExtended) _data).getDistance().get(dateRequested);
				break;
			case DURATION:
				sample = ((JStepsData.JUserActivityDataExtended) _data).getDuration().get(dateRequested);
				break;
		}
		
		if(sample != null) {
			int interval = sample.getInterval();
			Integer [] data = sample.getData();
			double [] retVal = new double [24];
			// Number of samples summed into one hour bucket. For example, an interval of 15 gives
			// 4 samples per hour.
			int samplesToSum = 60 / interval;
			double dataSummed = 0;
			int sampleCounter = 0;
			int index = 0;
			
			int nonZeroHoursCounter = 0;
			double total = 0;
			int max = Integer.MIN_VALUE, min = Integer.MAX_VALUE;
			
			for(int i = 0; i < data.length; i++) {
				dataSummed += data[i] < 0 ? 0 : data[i];
				
				if((++sampleCounter) == samplesToSum) {
					retVal[index++] = dataSummed;
					sampleCounter = 0;
					// Every completed hour is counted even if its sum is 0, so the average is over
					// completed hours.
					nonZeroHoursCounter++;
					total += dataSummed;
					
					//set max and min
					max = dataSummed > max ? (int) dataSummed : max;
					min = dataSummed < min ? (int) dataSummed : min;
					
					dataSummed = 0;
				}
			}
			
			//Leftover samples that do not fill a whole hour
			if(dataSummed != 0) {
				retVal[index++] = dataSummed;
				nonZeroHoursCounter++;
				total += dataSummed;
				
				max = dataSummed > max ? (int) dataSummed : max;
				min = dataSummed < min ? (int) dataSummed : min;
			}
			
			double average = 0;
			if(nonZeroHoursCounter > 0) {
				average =  total / nonZeroHoursCounter;
			}
			
			//pad the remaining piece with 0s
			if(index < 24) {
				for(int i = index; i < 24; i++) {
					retVal[i] = 0;
				}
			}
			
			// No hour was produced, so the sentinels are reported as 0.
			if(max == Integer.MIN_VALUE) {
				max = 0;
			}
			
			if(min == Integer.MAX_VALUE) {
				min = 0;
			}
			
			return new UserActivityData.DataSegment(retVal, (int) total, (int) average, max, min);
		}
		else {
			//return empty data
			return new UserActivityData.DataSegment(new double [24], 0, 0, 0, 0);
		}
	}
}
