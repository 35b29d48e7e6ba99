/*
 * Holds an event's date fields as strings and turns the start and end values into Date objects.
 * getStartDate and getEndDate both go through parseDate. parseDate reads the value with the
 * date-only pattern as midnight in the event's own time zone.
 */
package in.mpower.getactive.mapp.android.events.stepsCountdown.datamodel;

import android.support.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EventDate {
    private final String TICKER_FORMAT = "yyyy-MM-ddThh:mm:ss";
    private final String DATE_FORMAT = "yyyy-MM-dd";
    private String ticker;
    private String start;
    private String end;
    private String completion;
    private String timeZone;

    public String getTICKER_FORMAT() {
        return TICKER_FORMAT;
    }

    public String getDATE_FORMAT() {
        return DATE_FORMAT;
    }

    public String getTicker() {
        return ticker;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public String getCompletion() {
        return completion;

    }

    public String getTimeZone() {
        return timeZone;
    }

    public Date getEndDate() {
        return parseDate(end);
    }

    /**
     * Builds a new formatter on every call and sets its zone from timeZone before parsing. A
     * year-month-day string becomes the first instant of that day in that zone, and an
     * unrecognised zone ID falls back to GMT. A string the pattern cannot read is rethrown as an
     * unchecked RuntimeException that carries only the parse message.
     */
    @NonNull
    private Date parseDate(String date) {
        final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
        try {
            return dateFormat.parse(date);
        } catch (ParseException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public Date getStartDate() {
        return parseDate(start);
    }


}
