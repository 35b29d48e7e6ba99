/*
 * Lets a sleep screen step through periods (day, week, month or year) and fetch the sleep display
 * data for the selected one. The sleep data is taken from ActivityDataManager once, in the
 * constructor. External dates are shifted by the local zone offset and snapped to the period start
 * in GMT, while moves step from that start without normalizing again. A move is refused past the
 * present or before the period holding the first sleep entry. Separate checks keep the period
 * containing that first entry reachable, even though its start lies before the entry itself.
 */
package in.mpower.getactive.mapp.android.activity;

import android.util.Log;

import in.mpower.getactive.mapp.android.activity.data.ActivityDataManager;
import in.mpower.getactive.mapp.android.activity.data.SleepData;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UserSleepActivityDataNavigator {
    private static final SimpleDateFormat _sdfMonth = new SimpleDateFormat("MMMM yyyy");
    private static final SimpleDateFormat _sdfDay = new SimpleDateFormat("EEEE, dd MMMM yyyy");
    private static final SimpleDateFormat _sdfYear = new SimpleDateFormat("yyyy");
    private static final SimpleDateFormat _sdfWeek = new SimpleDateFormat("dd MMM yyyy");


    private Date _activityDate = null;
    private final MEASURE.CHRONO_TYPE _chronoType;
    /**
     * Fetched once through the activity data in the constructor; every lookup and the first-entry
     * time in moveActivityDate read this reference.
     */
    private SleepData _sleepData = null;

    public UserSleepActivityDataNavigator(MEASURE.CHRONO_TYPE chronoType, Date date) {
        _chronoType = chronoType;
        // Runs before _sleepData is set, which is fine because normalization uses only
        // _chronoType.
        setActivityDate(date);
        _sleepData = ActivityDataManager.getInstance().getData(null).getSleepData();

        initialize();
    }

    private void initialize() {

        _sdfDay.setTimeZone(DateUtils.GMT_TIME_ZONE);
        _sdfMonth.setTimeZone(DateUtils.GMT_TIME_ZONE);
        _sdfWeek.setTimeZone(DateUtils.GMT_TIME_ZONE);
        _sdfYear.setTimeZone(DateUtils.GMT_TIME_ZONE);
    }

    public MEASURE.CHRONO_TYPE getChronoType() {
        return _chronoType;
    }

    public Date getActivityDate() {
        return _activityDate;
    }

    public void setActivityDate(Date date) {
        //normallize date is set if true
        setActivityDateInternal(date, true);
    }

    /**
     * With normalize set, the date gains the local offset and is snapped to its period start in
     * GMT; otherwise it is stored as given.
     */
    private void setActivityDateInternal(Date date, boolean normalize) {
        if (normalize) {
            date = new Date(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));

            switch (_chronoType) {
                case WEEK:
                    date = DateUtils.getStartofWeek(date, 1, DateUtils.GMT_TIME_ZONE);
                    break;
                case MONTH:
                    date = DateUtils.getStartofMonth(date, DateUtils.GMT_TIME_ZONE);
                    break;
                case YEAR:
                    date = DateUtils.getStartofYear(date, DateUtils.GMT_TIME_ZONE);
                    break;
                case DAY:
                    date = DateUtils.getStartOfDate(date, DateUtils.GMT_TIME_ZONE);
                    break;
            }
        }

        _activityDate = date;
    }

    /**
     * Available means the period lookup returns non-null; an empty non-null result still counts as
     * available.
     */
    public boolean isDataAvailableForDate(Date date) {
        switch (_chronoType) {
            case DAY:
                return _sleepData.getDayDisplayData(date.getTime()) == null ? false : true;
            case WEEK:
                return _sleepData.getWeekDisplayData(date.getTime()) == null ? false : true;
            case MONTH:
                return _sleepData.getMonthDisplayData(date.getTime()) == null ? false : true;
            case YEAR:
                return _sleepData.getYearDisplayData(date.getTime()) == null ? false : true;
            default:
                return false;
        }
    }

    /**
     * Steps one period in GMT from the current period start and then applies the upper limit and
     * the first-entry rules below, updating _activityDate only when it returns true.
     */
    public boolean moveActivityDate(boolean forward) {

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
            case DAY:
                timeFiled = Calendar.DAY_OF_YEAR;
                timeIncremnt = 1;
                break;
            case WEEK:
                timeFiled = Calendar.DAY_OF_YEAR;
                timeIncremnt = 7;
                break;
            default:
                return false;
        }
        //If forward is false move backwards as the increment is negated
        timeIncremnt = !forward ? timeIncremnt * -1 : timeIncremnt;

        Calendar activityCal = Calendar.getInstance(DateUtils.GMT_TIME_ZONE);
        activityCal.setTime(_activityDate);
        activityCal.add(timeFiled, timeIncremnt);
        Date newDate = activityCal.getTime();
        // Never step past the current instant, shifted by the local offset like the period start.
        long nowMillis = System.currentTimeMillis();
        // The comparison is strict, so a target exactly equal to the shifted current instant is
        // still accepted.
        if (newDate.after(new Date(nowMillis + TimeZone.getDefault().getOffset(nowMillis)))) return false;

        // Time of the earliest sleep entry; the lower-limit checks compare against it directly,
        // with no offset shift.
        long firstDate = _sleepData.getUnderlyingJSONAdapterObject().getFirst();
        Date firstDateInDate = new Date(firstDate);
        Calendar firstActivityCal = Calendar.getInstance(DateUtils.GMT_TIME_ZONE);
        firstActivityCal.setTime(firstDateInDate);

        // A period start usually lies before the first entry, for example the first day of the
        // month when the entry falls mid-month. This check accepts a MONTH target whose month
        // field equals the first entry's, so that month is not rejected by the strict comparison
        // below.
        if (activityCal.get(Calendar.MONTH) == firstActivityCal.get(Calendar.MONTH) && _chronoType == MEASURE.CHRONO_TYPE.MONTH) {
            setActivityDateInternal(newDate, false);
            return true;
        }
        // Same idea for YEAR: a target in the first entry's year is accepted even though its start
        // precedes the entry.
        if (activityCal.get(Calendar.YEAR) == firstActivityCal.get(Calendar.YEAR) && _chronoType == MEASURE.CHRONO_TYPE.YEAR) {
            setActivityDateInternal(newDate, false);
            return true;
        }

        if (_chronoType == MEASURE.CHRONO_TYPE.WEEK) {
            // This moves activityCal to the week's last day, but newDate was captured earlier, so
            // the stored value stays the week start.
            activityCal.add(timeFiled, 6);
            Date newDateLaast = activityCal.getTime();
            // Accepts the target week when the first entry falls anywhere from its start to the
            // start of its seventh day.
            if (newDate.getTime() <= firstDate && firstDate <= newDateLaast.getTime()) {
                setActivityDateInternal(newDate, false);
                return true;
            }
        }
        if (newDate.getTime() == firstDate) {
            setActivityDateInternal(newDate, false);
            return true;
        } else if (newDate.getTime() < firstDate)
            return false;

        // Any target after the first entry passes, because the upper limit was already checked.
        setActivityDateInternal(newDate, false);
        return true;
    }


    /**
     * Day view has its own display type; getData returns null for DAY.
     */
    public SleepData.DayDisplayData getDayData() {
        return _sleepData.getDayDisplayData(_activityDate.getTime());

    }

    public SleepData.WMYDisplayData getData() {
        switch (_chronoType) {
            case WEEK:
                return _sleepData.getWeekDisplayData(_activityDate.getTime());
            case MONTH:
                return _sleepData.getMonthDisplayData(_activityDate.getTime());
            case YEAR:
                return _sleepData.getYearDisplayData(_activityDate.getTime());
            default:
                return null;
        }
    }

    /**
     * Counts the real days in _activityDate's month in GMT, for example 30 for a 30-day month.
     */
    public int getDaysInMonth() {
        Calendar activityCal = GregorianCalendar.getInstance(DateUtils.GMT_TIME_ZONE);
        activityCal.setTime(_activityDate);
        return activityCal.getActualMaximum(Calendar.DATE);
    }

    /**
     * Builds the header text in GMT. For WEEK, the start is computed again with the two-argument
     * getStartofWeek, and the end label comes from DateUtils.addToDate.
     */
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
}
