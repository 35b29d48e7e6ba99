/*
 * Holds one user's live state for a timed group run as a Serializable view model and turns it into
 * display text: speeds, clock times, durations, progress and the event's phase. Fields are filled
 * through Lombok setters, and custom getters format them, often returning "NA" when a value is
 * missing. Event timing comes from runEventDetails. getEventStatus reads the device clock, while
 * getStartsIn and getEndsIn measure from the GPS time given at construction. The best and topper
 * speed getters compare against calculateAvgSpeed and fall back to the user's own average.
 */
package in.mpower.getactive.mapp.android.events.runriot.model;

import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.events.data.RunRiotData;
import in.mpower.getactive.mapp.android.events.runriot.RunriotUtils;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Setter
public class UserRunDetails implements Serializable {

    @Getter
    private boolean gpsLocationAvailable = false;

    @Getter
    private RunErrorType errorType;

    @Getter
    private String userDisplayError;

    @Getter
    private boolean displayDataNotSentFlag = false;

    private Integer position;

    public double distanceCovered;
    private double currentSpeed;
    public long duration;

    private Double yourBestSpeed;
    private Double toppersSpeed;

    @Getter
    private int eventDistance;

    private RunStatus userStatus;

    private String toppersUrl;

    private String yourUrl;

    private Long runStartTime;

    private long currentGPSTime;
    @Getter
    private String activeRunId;

    private GroupRunEventDetails runEventDetails;


    /**
     * A null distance becomes 0, so eventDistance is never null and getProgress always receives a
     * number.
     */
    public UserRunDetails(long currentGPSTime, GroupRunEventDetails runEventDetails, String activeRunId, Integer distance) {
        this.currentGPSTime = currentGPSTime;
        this.runEventDetails = runEventDetails;
        this.activeRunId = activeRunId;
        this.eventDistance = distance != null?distance:0;
    }

    public String getPosition() {
        return position == null ? "NA" : Integer.toString(position);
    }

    public String getToppersSpeed() {
        DecimalFormat loginFormatter = new DecimalFormat(
                "###,###,##0.0");
        // Shows the topper's speed when it is set and either it is at least the user's average or
        // the user has covered 50 or less. For example, a topper at 8.0 against a user at 10.0
        // over 5000 falls back to "10.0".
        if (toppersSpeed != null && (!(toppersSpeed < calculateAvgSpeed()) || !(distanceCovered > 50))) {
            return loginFormatter.format(toppersSpeed);
        }
        return getAvgSpeed();
    }

    public String getToppersUrl() {
        // Uses the same test as getToppersSpeed, so the picture shown always matches the speed
        // shown.
        if (toppersSpeed != null && (!(toppersSpeed < calculateAvgSpeed()) || !(distanceCovered > 50))) {
            return toppersUrl;
        }
        return getYourUrl();
    }

    public String getYourBestSpeed() {
        DecimalFormat loginFormatter = new DecimalFormat(
                "###,###,##0.0");
        if (yourBestSpeed != null && (!(yourBestSpeed < calculateAvgSpeed()) || !(distanceCovered > 50))) {
            return loginFormatter.format(yourBestSpeed);
        }
        return getAvgSpeed();
    }

    public int getProgress() {
        return RunriotUtils.getProgress(userStatus, distanceCovered, eventDistance);
    }

    public String getRunStartTime() {
        return runStartTime == null ? "NA" : getDisplayTime(runStartTime);
    }

    public String getRunEndTime() {
        // The end time is start plus stored duration, formatted as a 12-hour clock time.
        return runStartTime == null ? "NA" : getDisplayTime(runStartTime + duration);
    }

    public String getCurrentSpeed() {
        DecimalFormat loginFormatter = new DecimalFormat(
                "###,###,##0.0");
        return loginFormatter.format(currentSpeed).concat(" Km/h");
    }

    public String getAvgSpeed() {
        String speedStr = "NA";
        // Below 50 no average is shown, so early GPS noise over tiny distances never appears as a
        // speed.
        if (distanceCovered < 50.0) return speedStr;
        DecimalFormat loginFormatter = new DecimalFormat(
                "###,###,##0.0");
        if (duration > 0) {
            double avgspeed = calculateAvgSpeed();
            speedStr = loginFormatter.format(avgspeed);
        }
        return speedStr;
    }

    private double calculateAvgSpeed() {
        // Distance over 1000 divided by hours, where duration in milliseconds is divided by
        // 3,600,000. For example, 5000 in 1,800,000 ms gives 5 / 0.5 = 10.0. A zero duration
        // divides by zero, which callers such as getAvgSpeed guard against.
        return distanceCovered / 1000 / ((double) duration / (1000 * 60 * 60));
    }

    public String getAvgSpeedWithMesurements() {
        String avgspeed = getAvgSpeed();
        return !avgspeed.equals("NA") ? avgspeed.concat(" Km/h") : avgspeed;
    }

    public RunStatus getUserRunStatus() {
        return userStatus;
    }

    public EventStatus getEventStatus() {
        EventStatus status;
        long currentTime = System.currentTimeMillis();
        // Uses the device clock, unlike getStartsIn and getEndsIn, which use the GPS time captured
        // at construction.
        if (currentTime < runEventDetails.getStart())
            status = EventStatus.NOT_STARTED;
        else if (currentTime > runEventDetails.getEnd())
            status = EventStatus.ENDED;
        else
            status = EventStatus.STARTED;
        return status;
    }

    public long getStartsIn() {
        // Negative once the GPS time passes the start; getEndsIn behaves the same for the end.
        return runEventDetails.getStart() - currentGPSTime;
    }

    public String getTotalTimeAlloted() {
        return RunriotUtils.convertMillisToString(runEventDetails.getEnd() - runEventDetails.getStart());
    }

    public String getTotalTimeTaken() {
        return duration <= 0 ? "00:00:00" : RunriotUtils.convertMillisToString(duration);
    }

    public long getEndsIn() {
        return runEventDetails.getEnd() - currentGPSTime;
    }

    public String getYourUrl() {
        // Lazily fills yourUrl from the cached profile on first use and keeps it. It stays null
        // when no profile is available.
        if (yourUrl != null) return yourUrl;
        UserProfile data = ProfileDataManager.getInstance().getData(null);
        if (data != null) setYourUrl(data.getPicURL());
        return yourUrl;
    }

    private String getDistance(double distCovered) {
        String distanceStr;
        double tempDist = distCovered / 1000;
        DecimalFormat decimalFormat = new DecimalFormat(
                "###,###,##0.00");
        decimalFormat.setRoundingMode(RoundingMode.DOWN);
        // Exact multiples of 1000 print through Double.toString, so 3000 gives "3.0". Other values
        // are truncated to two decimals, so 1234.9 gives "1.23".
        distanceStr = (distCovered % 1000 == 0) ? Double
                .toString(tempDist) : decimalFormat.format(tempDist);
        return distanceStr;
    }

    private String getDisplayTime(long runStartTime) {
        Date date = new Date(runStartTime);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a");
        return simpleDateFormat.format(date);
    }

    public long getTotalTimeElapsed() {
        // While a start time is known the elapsed time runs live from the device clock; otherwise
        // the stored duration is returned.
        return runStartTime != null ? (System.currentTimeMillis() - runStartTime) : duration;
    }

    public Map<String, RunRiotData.RunLevel> getRunLevelMap() {
        // Returns an empty map rather than null when no event details are set.
        return runEventDetails != null ? runEventDetails.getRunLevelMap() : new HashMap<String, RunRiotData.RunLevel>();
    }

    public enum EventStatus {
        NOT_STARTED,
        STARTED,
        ENDED
    }

    public enum RunErrorType {
        GPS_LOCATION_NOT_FOUND,
        REGISTER_SERVER_ERROR,
        START_SERVER_ERROR,
        ABANDON_SERVER_ERROR,
        COMPLETE_SERVER_ERROR,
        NO_RUN_DATA,
        NO_INTERNET
    }

    public enum RRViewStatus {

    }

}
