/*
 * Holds an event's date fields as strings: ticker, start, end, completion and time zone. It turns
 * start and end into epoch milliseconds by parsing them as day-only dates in the event's own time
 * zone.
 */
package in.mpower.getactive.mapp.android.events.groupathon.model;

import android.support.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EventDate {


    /**
     * Raw text; the only parsing shown is for start and end.
     */
    private String ticker;
    private String start;
    private String end;
    private String completion;
    /**
     * Zone ID that parseDate applies, so start and end resolve to midnight in the event's zone
     * rather than the device's zone.
     */
    private String timeZone;

    @NonNull
    private final String GROUPATHON_TICKER_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    @NonNull
    private final String GROUPATHON_DATE_FORMAT = "yyyy-MM-dd";

    public String getGROUPATHON_TICKER_FORMAT() {
        return GROUPATHON_TICKER_FORMAT;
    }

    public String getGROUPATHON_DATE_FORMAT() {
        return GROUPATHON_DATE_FORMAT;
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

    public Long getEndDate() {
        return parseDate(end);
    }

    /**
     * Builds a fresh SimpleDateFormat for each call and reads only the leading yyyy-MM-dd part,
     * because DateFormat.parse(String) ignores trailing text. Text whose start does not match
     * throws a RuntimeException that carries only the parse message.
     */
    @NonNull
    private Long parseDate(final String text) {
        SimpleDateFormat sdf = new SimpleDateFormat(GROUPATHON_DATE_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));
        try {
            Date date = sdf.parse(text);
            return date.getTime();
        } catch (ParseException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public Long getStartDate() {
        return parseDate(start);
    }

}
