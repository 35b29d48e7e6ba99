/*
 * Holds the bounds and flags attached to an answer definition and checks typed numbers, times and
 * dates against them. Numbers and times use min and max, while dates use the "start" and "end"
 * entries of constraints instead. Each check returns false for a value beyond an inclusive bound
 * or for text it cannot parse, and true otherwise.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class AnswerInputValidation extends JSONAdapter {


    /**
     * Optional and inclusive bounds, where null means no limit on that side. For times they are
     * read as milliseconds after midnight.
     */
    private Long min;
    private Long max;
    private boolean isAlphaNumeric;
    private boolean isEmail;
    private Map<String, String> constraints;

    public AnswerInputValidation() {
    }

    public Long getMin() {
        return min;
    }

    public void setMin(Long min) {
        this.min = min;
    }

    public Long getMax() {
        return max;
    }

    public void setMax(Long max) {
        this.max = max;
    }

    public boolean isAlphaNumeric() {
        return isAlphaNumeric;
    }

    public void setAlphaNumeric(boolean alphaNumeric) {
        isAlphaNumeric = alphaNumeric;
    }

    public boolean isEmail() {
        return isEmail;
    }

    public void setEmail(boolean email) {
        isEmail = email;
    }

    public Map<String, String> getConstraints() {
        return constraints;
    }

    public void setConstraints(Map<String, String> constraints) {
        this.constraints = constraints;
    }

    @Override
    public String toString() {
        return "AnswerInputValidation{" +
                "min=" + min +
                ", max=" + max +
                ", isAlphaNumeric=" + isAlphaNumeric +
                ", isEmail=" + isEmail +
                ", constraints=" + constraints +
                '}';
    }

    public boolean isValidNum(Double num) {
        // With min 1 and max 10, 10.0 passes and 12.5 fails.
        if (min != null && num < min) {
            return false;
        }
        if (max != null && num > max) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public boolean isValidTime(String timeString) {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
        try {
            Date time = sdf.parse(timeString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(time);
            // Converts the parsed time to milliseconds after midnight. "02:30 PM" gives hour 14
            // and minute 30, so (14 * 60 + 30) * 60 * 1000 = 52,200,000.
            long currentTime = (cal.get(Calendar.HOUR_OF_DAY) * 60
                    + cal.get(Calendar.MINUTE)) * 60 * 1000L;
            if (min != null && currentTime < min) {
                return false;
            }
            if (max != null && currentTime > max) {
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // Text that does not match "hh:mm a" in the US locale counts as invalid.
            return false;
        }
        return true;
    }

    public boolean isValidDate(String dateString) {
        // With no constraints any date passes, even text that would not parse.
        if (!Assert.isNonEmpty(constraints)) {
            return true;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        try {
            Date d = sdf.parse(dateString);
            String minDate = constraints.get("start");
            String maxDate = constraints.get("end");
            if (minDate == null && maxDate == null) {
                return true;
            }
            // compareTo keeps the bounds inclusive, so a date equal to "start" or "end" passes.
            // Bounds must use the same pattern, and a bound that fails to parse also makes the
            // result false.
            if (minDate != null && d.compareTo(sdf.parse(minDate)) < 0) {
                return false;
            }
            if (maxDate != null && d.compareTo(sdf.parse(maxDate)) > 0) {
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
