/*
 * Holds one day's sleep summary and turns it into display strings. Values come in through setters.
 * The getters render minute totals as hour-and-minute labels and start and end epoch times as UTC
 * 12-hour times via ActivityVMUtils.getTimeFromTimeStamp. They also turn timeStamp into a Today or
 * Yesterday title and into day keys. The time labels depend on sleepData being non-empty, so set
 * it before reading them.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DaySleepDataViewModel {

    // epoch
    private long timeStamp;
    /**
     * Sleep start and end in epoch milliseconds; they are printed in UTC, not in the device zone.
     */
    private long startTime;
    private long endTime;

    /**
     * Stored in minutes like the fields below, since getTotalSleepDuration formats it with
     * convertMinutesToString.
     */
    private int totalSleepDuration;

    // in minutes
    private int totalDeepSleep;
    private int totalLightSleep;
    private int totalAwakeDuaration;

    /**
     * Per-sample values and their colours, returned as stored; a null or empty sleepData
     * suppresses the start, end and period labels.
     */
    private List<Integer> sleepData;
    private List<Integer> sleepDataColor;

    /**
     * Day key in the default zone, matching the dd-MMM-yyyy keys in ActivityVMUtils; the setter
     * below can replace it.
     */
    private SimpleDateFormat dayKeyFormat = new SimpleDateFormat(
        "dd-MMM-yyyy");

    private SimpleDateFormat dayDisplayFormat = new SimpleDateFormat(
        "dd MMMM yyyy");

    public enum State {
        dist, deep, awake
    }

    public void setDayDisplayFormat(SimpleDateFormat dayDisplayFormat) {
        this.dayDisplayFormat = dayDisplayFormat;
    }

    public void setDayKeyFormat(SimpleDateFormat dayKeyFormat) {
        this.dayKeyFormat = dayKeyFormat;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setSleepData(List<Integer> sleepData) {
        this.sleepData = sleepData;
    }

    public void setSleepDataColor(List<Integer> sleepDataColor) {
        this.sleepDataColor = sleepDataColor;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setTotalAwakeDuaration(int totalAwakeDuaration) {
        this.totalAwakeDuaration = totalAwakeDuaration;
    }

    public void setTotalDeepSleep(int totalDeepSleep) {
        this.totalDeepSleep = totalDeepSleep;
    }

    public void setTotalLightSleep(int totalLightSleep) {
        this.totalLightSleep = totalLightSleep;
    }

    public void setTotalSleepDuration(int totalSleepDuration) {
        this.totalSleepDuration = totalSleepDuration;
    }

    public List<Integer> getSleepData() {
        return sleepData;
    }

    public List<Integer> getSleepDataColor() {
        return sleepDataColor;
    }

    public String getTotalDeepSleep() {
        return convertMinutesToString(totalDeepSleep);
    }

    public String getTotalLightSleep() {
        return convertMinutesToString(totalLightSleep);
    }

    public String getTotalAwakeDuaration() {
        return convertMinutesToString(totalAwakeDuaration);
    }

    public String getTotalSleepDuration() {
        return convertMinutesToString(totalSleepDuration);
    }

    public String getSleepStartTime() {
        // Returns null when there are no sleep samples, while getTotalSleepPeriod returns a single
        // space instead.
        if (sleepData != null && sleepData.size() != 0) {
            return ActivityVMUtils.getTimeFromTimeStamp(startTime);
        } else {
            return null;
        }
    }

    public String getSleepEndTime() {
        if (sleepData != null && sleepData.size() != 0) {
            return ActivityVMUtils.getTimeFromTimeStamp(endTime);
        } else {
            return null;
        }
    }

    public String getTotalSleepPeriod() {
        if (sleepData != null && sleepData.size() != 0) {
            return ActivityVMUtils.getTimeFromTimeStamp(startTime).concat(" - ")
                .concat(ActivityVMUtils.getTimeFromTimeStamp(endTime));
        } else {
            return " ";
        }
    }

    public String getTotalSleep() {
        // Adds only deep and light minutes and leaves out awake time; deep 95 and light 200 give
        // 295, shown as 4 Hrs 55 Mins.
        return convertMinutesToString(totalDeepSleep + totalLightSleep);
    }

    public String getDisplayTitle() {
        // Compares day keys in the default zone. A timeStamp on today's date gives Today, one on
        // the day before gives Yesterday, and any other gives the full date in dd MMMM yyyy.
        Date today = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        c.add(Calendar.DATE, -1);

        String todaysDate = dayKeyFormat.format(today);
        // Key of the day before today.
        String todaysLoadedDate = dayKeyFormat.format(c.getTime());
        String dataKey = dayKeyFormat.format(new Date(timeStamp));

        if (todaysDate.equals(dataKey)) {
            return "Today";
        } else if (todaysLoadedDate.equals(dataKey)) {
            return "Yesterday";
        } else {
            return dayDisplayFormat.format(new Date(timeStamp));
        }
    }

    public String getPreviousKey() {
        // Neighbouring day keys come from Calendar.DATE steps on timeStamp, so they roll over into
        // the adjacent month or year.
        return dayKeyFormat.format(getPreviousTS());
    }

    public String getNextKey() {
        return dayKeyFormat.format(getNextTS());
    }

    public String getCurrentKey() {
        Date date = new Date(timeStamp);
        return dayKeyFormat.format(date);
    }

    private Date getPreviousTS() {
        Calendar c = getCalender(timeStamp);
        c.add(Calendar.DATE, -1);
        return c.getTime();
    }

    private Date getNextTS() {
        Calendar c = getCalender(timeStamp);
        c.add(Calendar.DATE, 1);
        return c.getTime();
    }

    private Calendar getCalender(long timeStamp) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(timeStamp));
        return c;
    }

    // converts minutes to an "X Hrs Y Mins" label
    private String convertMinutesToString(int minutes) {
        String timeStr;
        // Examples: 45 gives 45 Mins, 120 gives 2 Hrs and 135 gives 2 Hrs 15 Mins; values under
        // 60, negatives included, take the minutes-only form.
        if (minutes < 60) {
            timeStr = Integer.toString(minutes).concat(" Mins");
        } else {
            int remMinutes = minutes % 60;
            if (remMinutes == 0) {
                timeStr = Integer.toString(minutes / 60).concat(" Hrs");
            } else {
                timeStr = Integer.toString(minutes / 60)
                    .concat(" Hrs ")
                    .concat(Integer.toString(remMinutes))
                    .concat(" Mins");
            }
        }
        return timeStr;
    }
}
