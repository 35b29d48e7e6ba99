/*
 * The Gson-mapped result of a QR scan: the scanned code, duration, start time, point-cap flag,
 * message, an optional follow-up event and the saved check-in record. After a scan,
 * CheckInAPIHandler stores the nested CheckInData and calls saveFollowupEvent.
 */
package in.mpower.getactive.mapp.android.activity.checkIn.dataModel;

import in.mpower.getactive.mapp.android.common.data.TimeSpan;
import in.mpower.getactive.mapp.android.common.followUpEvent.FollowUpEventDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CheckInResponse {

    private String qrCode;

    private TimeSpan duration;

    private String startTime;

    /**
     * Reads false when the JSON omits this field.
     */
    private boolean pointCapReached;

    private String msg;

    private FollowUpEventDetails followUpEventDetails;

    /**
     * This record is what gets written to Realm on a successful scan.
     */
    private CheckInData userCheckInResponse;


    public String getQrCode() {
        return qrCode;
    }

    public TimeSpan getDuration() {
        return duration;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getMsg() {
        return msg;
    }

    public boolean isPointCapReached() {
        return pointCapReached;
    }

    public CheckInData getUserCheckInResponse() {
        return userCheckInResponse;
    }

    public FollowUpEventDetails getFollowUpEventDetails() {
        return followUpEventDetails;
    }

    /**
     * Reformats startTime to hour, minute and AM/PM separated by spaces, so a 14:05 start gives
     * "02 05 PM" in an English locale; it returns null if parsing fails.
     */
    public String getParsedDate(){

        SimpleDateFormat checkinTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh mm a", Locale.getDefault());

        String startTime = null;

        try {
            startTime = simpleDateFormat.format(checkinTimeFormat.parse(getStartTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return startTime;
    }

    /**
     * Does nothing when the response carries no follow-up event; otherwise it delegates storage to
     * FollowUpEventDetails.save.
     */
    public void saveFollowupEvent(){
        if (this.followUpEventDetails == null){
            return;
        }

        this.followUpEventDetails.save();
    }


}
