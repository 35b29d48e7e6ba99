/*
 * Tracks which day, week, month or year of step data is on screen and moves it within the range
 * that has data. The constructor sets both the current date and today to the start of the given
 * day in GMT and reads the first sample dates of the normal and extended data once.
 * moveActivityDate steps the date by the chosen period and clamps it between those bounds, and
 * isDataAvailableForDate checks the same bounds. getData and getDataExtended fetch the segment for
 * the current date, and getDateCaption formats it for a header.
 */
package in.mpower.getactive.mapp.android.data.support;

import in.mpower.getactive.mapp.android.backend.data.Constants;
import in.mpower.getactive.mapp.android.backend.data.DataManager;
import in.mpower.getactive.mapp.android.backend.data.DataManagerFactory;
import in.mpower.getactive.mapp.android.backend.data.StepsData;
import in.mpower.getactive.mapp.android.backend.data.UserActivityData;
import in.mpower.getactive.mapp.android.backend.data.UserActivityDataExtended;
import in.mpower.getactive.mapp.android.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UserActivityDataNavigator {
	
	private static final SimpleDateFormat _sdfMonth 	= new SimpleDateFormat("MMMM yyyy");
	private static final SimpleDateFormat _sdfDay 		= new SimpleDateFormat("EEEE, dd MMMM yyyy");
	private static final SimpleDateFormat _sdfYear 		= new SimpleDateFormat("yyyy");
	private static final SimpleDateFormat _sdfWeek 		= new SimpleDateFormat("dd MMM yyyy");
	
	static {
		// Every formatter uses GMT so captions match the GMT day starts held as the activity date
		// and today.
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		_sdfMonth.setTimeZone(gmt);
		_sdfDay.setTimeZone(gmt);
		_sdfYear.setTimeZone(gmt);
		_sdfWeek.setTimeZone(gmt);
	}
	
	private final Constants.CHRONO_TYPE _chronoType;
	private final Constants.SAMPLE_TYPE _sampleType;
	
	private Date _activityDate							= null;
	private final Date _today;
	
	private final Date _firstSampleDateNormal;
	private final Date _firstSampleDateExtended;
	
	public UserActivityDataNavigator(Constants.SAMPLE_TYPE sampleType, Constants.CHRONO_TYPE chronoType, Date date){
		
		this._sampleType	= sampleType;
		this._chronoType	= chronoType;
		// The activity date and today get the same start-of-day millis, so the navigator opens on
		// today and the forward guard in moveActivityDate can compare exact times.
		setActivityDate(new Date(DateUtils.shiftToStartOfDay(date.getTime(), DateUtils.GMT_TIME_ZONE)));
		
		_today				= new Date(DateUtils.shiftToStartOfDay(date.getTime(), DateUtils.GMT_TIME_ZONE));
				
		StepsData stepsData = DataManagerFactory.getDataManager().getDashboardData().getStepsData();
		
		// The first sample dates are read once here; later changes in the data manager are not
		// seen by this navigator.
		_firstSampleDateNormal = stepsData.getUserActivityData().getFirstSampleTS();
		
		if(stepsData.hasExtendedStepsData()){
			_firstSampleDateExtended = stepsData.getExtendedData().getFirstSampleDate();
		}else{
			_firstSampleDateExtended = null;
		}
		
		initialize();
	}

	private void initialize(){
		
	}

	public Constants.SAMPLE_TYPE getSampleType() {
		return _sampleType;
	}

	public Constants.CHRONO_TYPE getChronoType() {
		return _chronoType;
	}

	public Date getActivityDate() {
		return _activityDate;
	}

	public void setActivityDate(Date activityDate) {
		this._activityDate = activityDate;
	}

	/**
	 * The day view is bounded by the extended data's first date and every other chrono by the
	 * normal data's; a missing first date means no data, and any date after today is refused.
	 */
	public boolean isDataAvailableForDate(Date date){
		
		if(_chronoType == Constants.CHRONO_TYPE.DAY && (_firstSampleDateExtended == null || date.before(_firstSampleDateExtended)))
			return false;
		
		if(_chronoType != Constants.CHRONO_TYPE.DAY && (_firstSampleDateNormal == null || date.before(_firstSampleDateNormal)))
			return false;
		
		if(_today != null && date.after(_today))
			return false;
		
		return true;
	}
	
	/**
	 * Sample slots per chrono: hours in a day, days in a week, days in the longest month, months
	 * in a year; any other value gives 1.
	 */
	public int getMaxSamplesForCurrentChrono(){
		
		int maxSamples = 1;
		
		switch(_chronoType){
		
			case DAY:
				maxSamples = 24;
				break;
			
			case WEEK:
				maxSamples = 7;
				break;
			
			case MONTH:
				maxSamples = 31;
				break;
			
			case YEAR:
				maxSamples = 12;
				break;
		}
		
		return maxSamples;
	}
	
	public boolean moveActivityDate(boolean next){
		
		boolean success			=  false;
		
		// if already at max, do not go ahead
		if(next && _activityDate.getTime() == _today.getTime())
			return false;
	
		// No data before the first sample
		if(_chronoType == Constants.CHRONO_TYPE.DAY
				&& (_firstSampleDateExtended == null
				|| !next && _activityDate.getTime() == _firstSampleDateExtended.getTime()))
			return false;
		
		// Even for DAY a missing normal first date blocks every move; stepping back from exactly
		// the first sample date is refused, while a date less than one stride after it is allowed
		// and later clamped.
		if(_firstSampleDateNormal == null
				|| !next && _chronoType != Constants.CHRONO_TYPE.DAY
				&& _activityDate.getTime() == _firstSampleDateNormal.getTime())
			return false;
		
		
		int strideValue;
		int field;
		
		switch(_chronoType){
		
			case DAY:
				strideValue 	= 1;
				field 			= Calendar.DAY_OF_YEAR;
				break;
			
			case WEEK:
				strideValue 	= 7;
				field 			= Calendar.DAY_OF_YEAR;
				break;
			
			case MONTH:
				strideValue 	= 1;
				field 			= Calendar.MONTH;
				break;
			
			case YEAR:
				strideValue 	= 1;
				field 			= Calendar.YEAR;
				break;
			
			default:
				return success;
		}
		
		// Negating the stride moves backward; WEEK steps 7 days, so a Wednesday lands on the
		// previous Wednesday.
		if(!next)
			strideValue *= -1;
		
		Calendar now = Calendar.getInstance();
		now.setTime(_activityDate);
		
		// Shift the date
		now.add(field, strideValue);
		setActivityDate(now.getTime());
		
		// No data for future dates
		if(_activityDate.after(_today)){
			// An overshoot forward lands exactly on today, so the next forward move is refused by
			// the first guard.
			_activityDate = _today;
		}
		
		// No data before the first sample
		if(_chronoType == Constants.CHRONO_TYPE.DAY
				&& _activityDate.before(_firstSampleDateExtended)){
			// Clamping to the first sample date makes the next backward move hit the matching
			// guard above.
			_activityDate = _firstSampleDateExtended;
		}
				
		if(_chronoType != Constants.CHRONO_TYPE.DAY
				&& _activityDate.before(_firstSampleDateNormal)){
			_activityDate = _firstSampleDateNormal;
		}
		
		// A move that passes the guards returns true even when clamping cut it short; only the
		// guards and an unknown chrono return false.
		success = true;
		
		return success;
	}
	
	public UserActivityData.DataSegment getData(){
		
		UserActivityData.DataSegment dataSegment = null;
		
		DataManager dataManager = DataManagerFactory.getDataManager();
		
		if(dataManager == null){
			return dataSegment;	
		}
		
		// data container
		UserActivityData userActivityData = dataManager.getDashboardData().getStepsData().getUserActivityData();
		
		// get data on the basis of chrono, sample and date type
		if(userActivityData != null){
			
			// Fetches the segment for the current chrono, sample type and date; the result is null
			// when the data holds nothing for them.
			dataSegment = userActivityData.getDataByChrono(_chronoType, _sampleType, _activityDate);
		
			// return null for nothing
			if(dataSegment == null){
				
				dataSegment = null;
			}
		}
		
		return dataSegment;
	}
	
	public UserActivityData.DataSegment getDataExtended(){
		
		UserActivityData.DataSegment dataSegment = null;
		
		DataManager dataManager = DataManagerFactory.getDataManager();
		
		if(dataManager == null){
			return dataSegment;	
		}
		
		// data container
		UserActivityDataExtended extendedData = dataManager.getDashboardData().getStepsData().getExtendedData();
		
		// get hourly data on the basis of sample type and date
		if(extendedData != null){
			
			// Hourly data is looked up by the activity date's millis, which hold the start of a
			// GMT day.
			dataSegment = extendedData.getHourlyDayData(_sampleType, _activityDate.getTime());
		}
		
		return dataSegment;
	}


	/**
	 * Counts the days in the activity date's month on a GMT calendar, so a leap-year February
	 * gives 29.
	 */
	public int getDaysInMonth(){
		
		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.setTime(_activityDate);
		
		return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	public String getDateCaption(){
		
		String dateCaption = "";	
		
		switch(_chronoType){
		
			case WEEK:
				// The week caption runs from the week's first day to six days later, both in "dd
				// MMM yyyy" form.
				Date weekStart	= DateUtils.getStartofWeek(_activityDate, DateUtils.GMT_TIME_ZONE);
				dateCaption		= _sdfWeek.format(weekStart)  + " to " + _sdfWeek.format(DateUtils.addToDate(weekStart, Calendar.DAY_OF_YEAR, 6, DateUtils.GMT_TIME_ZONE));
				break;
			case MONTH:
				dateCaption = _sdfMonth.format(_activityDate);
				break;
			case YEAR:
				dateCaption = _sdfYear.format(_activityDate);
				break;
			// DAY and any other chrono use the full weekday caption.
			default:
				dateCaption = _sdfDay.format(_activityDate);
		}
		
		return dateCaption;
	}
}
