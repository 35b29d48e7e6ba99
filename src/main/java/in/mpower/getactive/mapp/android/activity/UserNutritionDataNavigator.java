/*
 * Lets a nutrition screen step through periods (day, week, month or year) and fetch the
 * food-intake data for the selected one. The nutrition data object is fetched from
 * ActivityDataManager once, in the constructor, and every later lookup goes through that same
 * reference. Dates passed in from outside are shifted by the local zone offset and snapped to the
 * period start in GMT. Moves step from one already-shifted period start to the next and skip that
 * normalization. A move is refused outside the span from the first entry's period to the present.
 */
package in.mpower.getactive.mapp.android.activity;

import android.util.Log;

import in.mpower.getactive.mapp.android.activity.data.ActivityDataManager;
import in.mpower.getactive.mapp.android.activity.data.JNutritionData;
import in.mpower.getactive.mapp.android.activity.data.NutritionData;
import in.mpower.getactive.mapp.android.activity.data.NutritionDataImpl;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class UserNutritionDataNavigator {
    /**
     * These formatters are static and shared by all instances; initialize sets their zone to GMT
     * on each construction.
     */
    private static final SimpleDateFormat _sdfMonth = new SimpleDateFormat("MMMM yyyy");
    private static final SimpleDateFormat _sdfDay = new SimpleDateFormat("EEEE, dd MMMM yyyy");
    private static final SimpleDateFormat _sdfYear = new SimpleDateFormat("yyyy");
    private static final SimpleDateFormat _sdfWeek = new SimpleDateFormat("dd MMM yyyy");


    private Date _activityDate = null;
    private final MEASURE.CHRONO_TYPE _chronoType;
    /**
     * Captured once in the constructor, so data loaded into the manager later is seen only if it
     * updates this same object.
     */
    private NutritionData nutData = null;

    public UserNutritionDataNavigator(MEASURE.CHRONO_TYPE chronoType, Date date) {
        _chronoType = chronoType;
        // Passes a copy of the caller's date, although normalization already builds new Date
        // objects.
        setActivityDate(new Date(date.getTime()));
        nutData = ActivityDataManager.getInstance().getNutritionData(null);

        initialize();
    }

    /**
     * Only sets the shared formatters' zone; unlike the activity navigator, it reads no data and
     * sets no bounds.
     */
    private void initialize() {

        _sdfDay.setTimeZone(DateUtils.GMT_TIME_ZONE);
        _sdfMonth.setTimeZone(DateUtils.GMT_TIME_ZONE);
        _sdfWeek.setTimeZone(DateUtils.GMT_TIME_ZONE);
        _sdfYear.setTimeZone(DateUtils.GMT_TIME_ZONE);
    }


    /**
     * A period counts as available when its lookup returns a non-null result; an empty but
     * non-null result still reports true.
     */
    public boolean isDataAvailableForDate(Date date) {
        switch (_chronoType) {
            case DAY:
                return nutData.getFoodIntakeForDay(date.getTime()) == null ? false : true;
            case WEEK:
                return nutData.getFoodIntakeForWeek(date.getTime()) == null ? false : true;
            case MONTH:
                return nutData.getFoodIntakeForMonth(date.getTime()) == null ? false : true;
            case YEAR:
                return nutData.getFoodIntakeForYear(date.getTime()) == null ? false : true;
            default:
                return false;
        }
    }

    public MEASURE.CHRONO_TYPE getChronoType() {
        return _chronoType;
    }


    public void setActivityDate(Date date) {
        //normallize date is set if true
        setActivityDateInternal(date, true);
    }

    /**
     * With normalize set, the date is shifted by the local offset and then snapped to its period
     * start in GMT; for example, an instant in UTC+5:30 gains 19,800,000 ms first. Any other
     * chrono type keeps the shifted, unsnapped date.
     */
    private void setActivityDateInternal(Date date, boolean normalize) {
        if (normalize) {
            date = new Date(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));

            switch (_chronoType) {
                case WEEK:
                    // Week starts here use the three-argument getStartofWeek with 1, while
                    // getDateCaption calls the two-argument form.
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
     * Steps by a calendar month or year, or by 1 or 7 days along DAY_OF_YEAR, in GMT from the
     * current period start.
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

        // Refuse the move when there is no nutrition data, when the target is before the period
        // that holds the first entry, or when the target is at or after the current time in the same
        // shifted frame as _activityDate.
        JNutritionData jData = nutData.getNutritionData();
        long now = System.currentTimeMillis();
        if (jData == null || jData.getData() == null || activityCal.getTimeInMillis()
                < getFirstDateFromChrono(jData.getFirstDate()) || activityCal.getTimeInMillis() >= now + TimeZone.getDefault().getOffset(now)) {
            return false;
        }
        // Normalization is skipped because the stepped date is already in the shifted frame;
        // normalizing would add the local offset a second time.
        setActivityDateInternal(activityCal.getTime(), false);
        return true;
    }

    /**
     * Snaps the first entry's timestamp to the start of its period in GMT, so moving back into the
     * period that holds the first entry is allowed. For example, a first entry mid-month still
     * permits that month's first day.
     */
    private long getFirstDateFromChrono(long ms) {

        Date date = new Date(ms);
        switch (_chronoType) {
            case DAY:
                return DateUtils.getStartOfDate(date, DateUtils.GMT_TIME_ZONE).getTime();
            case WEEK:
                return DateUtils.getStartofWeek(date, 1, DateUtils.GMT_TIME_ZONE).getTime();
            case MONTH:
                return DateUtils.getStartofMonth(date, DateUtils.GMT_TIME_ZONE).getTime();
            case YEAR:
                return DateUtils.getStartofYear(date, DateUtils.GMT_TIME_ZONE).getTime();
            default:
                // Any other chrono type compares against the raw timestamp.
                return ms;
        }

    }


    public int getDaysInMonth() {
        Calendar activityCal = GregorianCalendar.getInstance(DateUtils.GMT_TIME_ZONE);
        activityCal.setTime(_activityDate);
        return activityCal.getActualMaximum(Calendar.DATE);
    }


    /**
     * Day view reads a list of entries, while getData serves the other periods; both key on the
     * period start in _activityDate.
     */
    public List<FoodIntake> getDayData() {
        return nutData.getFoodIntakeForDay(_activityDate.getTime());
    }

    /**
     * Returns null for DAY, so day screens must call getDayData instead.
     */
    public NutritionDataImpl.WMYDisplayData getData() {
        switch (_chronoType) {
            case WEEK:
                return nutData.getFoodIntakeForWeek(_activityDate.getTime());
            case MONTH:
                return nutData.getFoodIntakeForMonth(_activityDate.getTime());
            case YEAR:
                return nutData.getFoodIntakeForYear(_activityDate.getTime());
            default:
                return null;
        }
    }

    /**
     * Builds the header text for the current period, such as a month and year, a year, a week
     * range or a full day name; all are formatted in GMT to match the shifted dates.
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

    public Date getActivityDate() {
        return _activityDate;
    }

}
