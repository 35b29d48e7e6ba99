/*
 * Lets a screen step through a user's activity totals one period at a time (day, week, month or
 * year) and fetches that period's data and goal figures from the shared ActivityDataManager. Every
 * date is kept in a "shifted" frame: the local zone offset is added to the real instant, and all
 * period arithmetic is then done in GMT, so GMT boundaries match the user's local calendar. The
 * constructor snaps the starting date to its period start. It then calls initialize, which finds
 * today and the first sample and builds the bounds that moveActivityDate enforces. The data and
 * goal getters all read the current _activityDate.
 */
package in.mpower.getactive.mapp.android.activity;

import android.util.Log;

import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.data.ActivityDataManager;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UserActivityDataNavigator {
    /**
     * These formatters are static, so every navigator instance shares them; each constructor sets
     * their zone to GMT again before any caption is produced.
     */
    private static final SimpleDateFormat _sdfMonth = new SimpleDateFormat("MMMM yyyy");
    private static final SimpleDateFormat _sdfDay = new SimpleDateFormat("EEEE, dd MMMM yyyy");
    private static final SimpleDateFormat _sdfYear = new SimpleDateFormat("yyyy");
    private static final SimpleDateFormat _sdfWeek = new SimpleDateFormat("dd MMM yyyy");

    /**
     * Timestamp of the first activity sample; when null, setActivityBounds leaves _dateBound null
     * and moveActivityDate refuses every move.
     */
    private Date _firstSampleDateNormal;
    /**
     * First hourly (extended) sample; only the DAY check in isDataAvailableForDate reads it, and
     * it stays null when no extended data exists.
     */
    private Date _firstSampleDateExtended;
    /**
     * Start of the user's current day in the shifted frame; initialize sets it, and it caps
     * bounds, availability and goal day counts.
     */
    private Date _today;
    private Date _activityDate = null;
    private Bounds<Date> _dateBound = null;
    private final MEASURE.SAMPLE_TYPE _sampleType;
    private final MEASURE.CHRONO_TYPE _chronoType;

    public UserActivityDataNavigator(MEASURE.SAMPLE_TYPE type, MEASURE.CHRONO_TYPE chronoType, Date date) {
        _sampleType = type;
        _chronoType = chronoType;

        // Adds the local offset so the local wall-clock time reads as GMT. For example, a UTC+5:30
        // zone adds 19,800,000 ms, so a local midnight is snapped to that same calendar day rather
        // than the previous UTC day.
        long offset = TimeZone.getDefault().getOffset(date.getTime());
        date = new Date(date.getTime() + offset);

        setActivityDate(date);

        _sdfDay.setTimeZone(DateUtils.GMT_TIME_ZONE);
        _sdfMonth.setTimeZone(DateUtils.GMT_TIME_ZONE);
        _sdfWeek.setTimeZone(DateUtils.GMT_TIME_ZONE);
        _sdfYear.setTimeZone(DateUtils.GMT_TIME_ZONE);

        // Runs after setActivityDate because the snapping does not need today, the first sample or
        // the bounds; initialize fills those in.
        initialize();
    }

    /**
     * The lower bound is the start of the period holding the first sample, and the upper bound is
     * the end of the period holding today. DAY uses the raw first-sample time and today's start
     * unchanged.
     */
    private void setActivityBounds() {
        // set bounds based on the first day sync date
        if (_firstSampleDateNormal == null) return;

        Date s, e;
        switch (_chronoType) {
            case MONTH:
                s = DateUtils.getStartofMonth(_firstSampleDateNormal, DateUtils.GMT_TIME_ZONE);
                e = DateUtils.getEndofMonth(_today, DateUtils.GMT_TIME_ZONE);
                break;
            case YEAR:
                s = DateUtils.getStartofYear(_firstSampleDateNormal, DateUtils.GMT_TIME_ZONE);
                // The year end is taken from the start of today's year, so the upper bound is the
                // final instant of the current year.
                e = DateUtils.getEndofYear(DateUtils.getStartofYear(_today, DateUtils.GMT_TIME_ZONE), DateUtils.GMT_TIME_ZONE);
                break;
            case WEEK:
                s = DateUtils.getStartofWeek(_firstSampleDateNormal, DateUtils.GMT_TIME_ZONE);
                e = DateUtils.getEndOfWeek(_today, DateUtils.GMT_TIME_ZONE, 7);
                break;
            case DAY:
            default:
                s = _firstSampleDateNormal;
                e = _today;
                break;
        }
        _dateBound = new Bounds<Date>(s, e);
    }

    /**
     * Re-reads the clock and the data manager on each call, so calling it again refreshes today,
     * both first-sample dates and the bounds without touching _activityDate.
     */
    public void initialize() {
        // get user's today's date
        long offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // Like the constructor, it shifts the current instant by the local offset and then cuts it
        // to midnight GMT, giving local today's date at 00:00 in the shifted frame.
        _today = DateUtils.shiftToStartOfDayAsDate(System
                .currentTimeMillis() + offset, DateUtils.GMT_TIME_ZONE);

        ActivityData actData = ActivityDataManager.getInstance().getData(null);
        _firstSampleDateNormal = actData.getFirstSampleTS();

        if (actData.hasExtendedStepsData()) {
            _firstSampleDateExtended = actData.getFirstXtendedSampleTS();
        } else {
            _firstSampleDateExtended = null;
        }

        setActivityBounds();
    }

    public long getlastSyncTime() {
        return ActivityDataManager.getInstance().getData(null).getLastSampleTS();
    }

    public MEASURE.SAMPLE_TYPE getSampleType() {
        return _sampleType;
    }

    public MEASURE.CHRONO_TYPE getChronoType() {
        return _chronoType;
    }

    public Date getActivityDate() {
        return _activityDate;
    }

    /**
     * Applies no local-offset shift, unlike the constructor. The date is only snapped to the start
     * of its week, month, year or day in GMT, so a caller should pass a date that is already in
     * the shifted frame.
     */
    public void setActivityDate(Date date) {
        switch (_chronoType) {
            case WEEK:
                date = DateUtils.getStartofWeek(date, DateUtils.GMT_TIME_ZONE);
                break;
            case MONTH:
                date = DateUtils.getStartofMonth(date, DateUtils.GMT_TIME_ZONE);
                break;
            case YEAR:
                date = DateUtils.getStartofYear(date, DateUtils.GMT_TIME_ZONE);
                break;
            case DAY:
            default:
                date = DateUtils.getStartOfDate(date, DateUtils.GMT_TIME_ZONE);
                break;
        }

        _activityDate = date;
    }


    /**
     * A non-DAY date must be on or after the first sample, and a DAY date must be on or after the
     * first hourly sample. For example, with extended data starting later than normal data, a day
     * between the two is reported unavailable only in DAY mode.
     */
    public boolean isDataAvailableForDate(Date date) {
        // day view depends on extended (hourly) data
        if (_chronoType == MEASURE.CHRONO_TYPE.DAY) {
            if (_firstSampleDateExtended == null || date.before(_firstSampleDateExtended)) {
                return false;
            }
        }

        if (_chronoType != MEASURE.CHRONO_TYPE.DAY) {
            if (_firstSampleDateNormal == null || date.before(_firstSampleDateNormal)) {
                return false;
            }
        }

        // Any date after today's start is unavailable, while today itself passes because after()
        // is strict.
        if (_today != null && date.after(_today)) {
            return false;
        }
        return true;
    }

    /**
     * Gives the bucket count for a chart: 24 hours, 7 days, 31 days or 12 months. MONTH always
     * yields 31, and getDaysInMonth gives the real length. Any other chrono type yields 1.
     */
    public int getMaxSamplesForCurrentChrono() {
        int retrun = 1;
        switch (_chronoType) {

            case DAY:
                retrun = 24;
                break;
            case WEEK:
                retrun = 7;
                break;
            case MONTH:
                retrun = 31;
                break;
            case YEAR:
                retrun = 12;
                break;
        }
        return retrun;
    }

    public boolean moveActivityDate(boolean forward) {
        // This early exit also keeps the bounds check below from reading a null _dateBound.
        if (_firstSampleDateNormal == null) return false;
        int timeFiled = 0;
        int timeIncremnt = 0;

        switch (_chronoType) {
            case MONTH:
                timeFiled = Calendar.MONTH;
                timeIncremnt = 1;
                break;
            case YEAR:
                timeFiled = Calendar.YEAR;
                timeIncremnt = 1;
                break;
            case WEEK:
                timeFiled = Calendar.DAY_OF_YEAR;
                timeIncremnt = 7;
                break;
            case DAY:
                timeFiled = Calendar.DAY_OF_YEAR;
                timeIncremnt = 1;
                break;
            default:
                return false;
        }
        //If forward is false move backwards as the increment is negated
        timeIncremnt = !forward ? timeIncremnt * -1 : timeIncremnt;
        Calendar activityCal = Calendar.getInstance(DateUtils.GMT_TIME_ZONE);
        activityCal.setTime(_activityDate);
        // Calendar.add carries across month and year edges, so a week step back from the first
        // week of a year lands in the previous year.
        activityCal.add(timeFiled, timeIncremnt);

        // Both bounds are inclusive, since only dates strictly outside them are rejected;
        // _activityDate changes only when the target stays inside.
        if (activityCal.getTime().before(_dateBound.getLowerBound()) ||
                activityCal.getTime().after(_dateBound.getUpperBound())) {
            return false;
        }

        _activityDate = activityCal.getTime();
        return true;
    }

    /**
     * Returns the Segment for the current period, or null for an unhandled chrono type. MONTH
     * covers the period start to the end of the month, WEEK covers seven day starts, and DAY
     * passes the same start and end so exactly one day is asked for.
     */
    public ActivityData.Segment<Integer> getData() {
        ActivityData actData = ActivityDataManager.getInstance().getData(null);
        switch (_chronoType) {
            case MONTH:
                return actData.getDayData(_sampleType.toMeasure(), _activityDate.getTime(),
                        DateUtils.getEndofMonth(_activityDate, DateUtils.GMT_TIME_ZONE).getTime());
            case YEAR:
                // Year data is requested by its start alone; getYearData decides what range that
                // covers.
                return actData.getYearData(_sampleType.toMeasure(), _activityDate.getTime());
            case WEEK:
                // six days after the start of the week
                return actData.getDayData(_sampleType.toMeasure(), _activityDate.getTime(),
                        518400000L + _activityDate.getTime());
            case DAY:
                return actData.getDayData(_sampleType.toMeasure(), _activityDate.getTime(), _activityDate.getTime());
            default:
                return null;
        }
    }
    /**
     * Reads the recommended daily step count fresh from the data manager on each call.
     */
    public int getRecommenedSteps(){
        ActivityData actData=ActivityDataManager.getInstance().getData(null);
        return  actData.getRecommendedSteps();

    }

    public ActivityData.Segment<Integer> getDataExtended() {
        return getDataExtended(_sampleType);
    }

    /**
     * Fetches the hourly data for the day of _activityDate; the overload lets a caller ask for a
     * different sample type than the navigator's own.
     */
    public ActivityData.Segment<Integer> getDataExtended(MEASURE.SAMPLE_TYPE sampleType) {
        ActivityData actData = ActivityDataManager.getInstance().getData(null);
        return actData.getXtendedData(sampleType.toMeasure(), _activityDate.getTime());
    }

    /**
     * Counts the days in _activityDate's month in GMT; for example, a February in a leap year
     * gives 29.
     */
    public int getDaysInMonth() {
        Calendar activityCal = GregorianCalendar.getInstance(DateUtils.GMT_TIME_ZONE);
        activityCal.setTime(_activityDate);
        return activityCal.getActualMaximum(Calendar.DATE);
    }

    public String getDateCaption() {
        String returnString = null;
        switch (_chronoType) {
            case MONTH:
                returnString = _sdfMonth.format(_activityDate);
                break;
            case YEAR:
                returnString = _sdfYear.format(_activityDate);
                break;
            case WEEK:
                // The week start is computed again from _activityDate, which setActivityDate has
                // already snapped to a week start, and the end label comes from
                // DateUtils.addToDate on that start.
                Date firstDateOfWeek = DateUtils.getStartofWeek(_activityDate, DateUtils.GMT_TIME_ZONE);
                Log.i("WEEKINFO", _activityDate + " startofweek " + firstDateOfWeek);
                returnString = _sdfWeek.format(firstDateOfWeek) + " to "
                        + _sdfWeek.format(DateUtils.addToDate(firstDateOfWeek, 6, 6, DateUtils.GMT_TIME_ZONE));
                break;
            case DAY:
            default:
                returnString = _sdfDay.format(_activityDate);
                break;
        }
        return returnString;
    }

    /**
     * For WEEK, MONTH and YEAR this is the number of days in the period that count toward the
     * goal. For DAY it is the recommended step count instead, and any other type gives 0.
     */
    public int getGoalTarget() {
        int goalTarget = 0;
        switch (_chronoType) {
            case MONTH:
                goalTarget = getDaysApplicable(DateUtils.getEndofMonth(_activityDate, DateUtils.GMT_TIME_ZONE).getTime());
                break;
            case YEAR:
                goalTarget = getDaysApplicable(DateUtils.getEndofYear(_activityDate, DateUtils.GMT_TIME_ZONE).getTime());
                break;
            case WEEK:
                goalTarget = getDaysApplicable(_activityDate.getTime()+518400000L);
                break;
            case DAY:
                goalTarget = getRecommenedSteps();
                break;
        }
        return goalTarget;
    }

    /**
     * Counts inclusive days from the later of the period start and the first sample (or today when
     * there is none) to the earlier of the period end and today. For example, for a week whose
     * start is the first sample day, viewed two days later, a day offset of 2 gives 3 applicable
     * days.
     */
    private int getDaysApplicable(long last) {
        long today=  _today.getTime();
        long signUpDate = _firstSampleDateNormal == null ? _today.getTime() : _firstSampleDateNormal.getTime();
        long startDate=Math.max(_activityDate.getTime(),signUpDate);
        last=Math.min(today,last);

        return 1 + DateUtils.getDaysOffset(startDate, last, "GMT");
    }

    /**
     * Uses the same clamping as getDaysApplicable, so the achieved count covers the same day range
     * as the goal target for the same period. Any other chrono type returns 0 without asking the
     * data manager.
     */
    public int getGoalAchieved() {
        long last=0L;
        switch (_chronoType) {
            case MONTH:
                last=DateUtils.getEndofMonth(_activityDate, DateUtils.GMT_TIME_ZONE).getTime();
                break;
            case YEAR:
                last= DateUtils.getEndofYear(_activityDate, DateUtils.GMT_TIME_ZONE).getTime();
                break;
            case WEEK:
                // 518,400,000 ms is 6 days, the start of the last day of the week. The value is then
                // clamped to today.
                last=_activityDate.getTime()+ 518400000L;
                break;
            case DAY:
                // For DAY the range is a single day, clamped to today like the other cases.
                last=_activityDate.getTime();
                break;
            default:
                    return 0;
        }
        long today=  _today.getTime();
        long signUpDate = _firstSampleDateNormal == null ? _today.getTime() : _firstSampleDateNormal.getTime();
        long startDate=Math.max(_activityDate.getTime(),signUpDate);
        last=Math.min(today,last);
        ActivityData actData=ActivityDataManager.getInstance().getData(null);
        return actData.getDaysGoalAchieved(startDate,last);
    }
}
