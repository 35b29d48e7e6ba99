/*
 * Describes a lab with its location, opening and closing times and two lists of test profiles, and
 * builds display text from them. getPrintableAddress calls getStartEndTimeString, which runs each
 * time string through getFormattedTime. A null or unparseable time drops the working-hours line
 * rather than failing.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class LabResponse {

    private Integer labId;
    private String labName;
    private String address;
    private String pincode;
    private String city;
    private String opening;
    private String closing;
    private List<TestProfileDetail> tests;
    private List<TestProfileDetail> additionalTests;

    public Integer getLabId() {
        return labId;
    }

    public String getLabName() {
        return labName;
    }

    public String getAddress() {
        return address;
    }

    public String getPincode() {
        return pincode;
    }

    public String getCity() {
        return city;
    }

    public String getOpening() {
        return opening;
    }

    public String getClosing() {
        return closing;
    }

    public List<TestProfileDetail> getTests() {
        return tests;
    }

    public List<TestProfileDetail> getAdditionalTests() {
        return additionalTests;
    }

    public String getStartEndTimeString() {

        String startTime = getFormattedTime(opening);

        String endTime = getFormattedTime(closing);

        // If either side is missing, no range is shown at all, never half a range.
        if ((null == endTime || null == startTime)) {
            return null;
        }

        return String.format("%s - %s", startTime, endTime);
    }

    /**
     * Parses 24-hour text and reformats it as 12-hour with a marker, so "14:30:00" becomes "02:30
     * PM" in an English locale; a null input or a ParseException yields null. New formatters are
     * built on each call.
     */
    private String getFormattedTime(String time) {
        if (time == null) {
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        SimpleDateFormat formatter1 = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        try {
            return formatter1.format(formatter.parse(time));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getPrintableAddress() {
        String startEndTimeString = getStartEndTimeString();
        // Each part is optional: a null name gives an empty first part, and the address and the
        // hours each get a leading newline only when present, so a lab with only a name yields
        // just the name.
        return new StringBuilder().append(labName == null ? "" : labName)
                .append(address == null ? "" : "\n" + address)
                .append(startEndTimeString == null ? "" : "\nWorking hours: " + startEndTimeString)
                .toString();
    }
}
