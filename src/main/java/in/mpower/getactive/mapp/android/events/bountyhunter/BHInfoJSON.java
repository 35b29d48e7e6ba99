/*
 * Holds a bounty-hunt challenge's schedule, status, points and the user's bounty, and can fill
 * itself with a sample scheduled challenge. Times are millisecond values, with -1 meaning unset;
 * status is a STATUS name kept as a string.
 */
package in.mpower.getactive.mapp.android.events.bountyhunter;

import static android.text.format.DateUtils.DAY_IN_MILLIS;

import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.Date;
import java.util.TimeZone;

public class BHInfoJSON extends JSONAdapter {

    public static enum STATUS {ACTIVE, ENDED, COMPLETED, SCHEDULED, CREATED}

    private long id = -1;
    private String orgCode = null;
    private String name = null;
    private String description = null;
    private long tickerDate = -1;
    private long startDate = -1;
    private long endDate = -1;
    private long now = -1;
    private String status = null;
    /**
     * segments starts at 0 and totalPoints takes Java's default of 0.
     */
    private int segments = 0, totalPoints;
    private UserBounty userBounty = null;

    public BHInfoJSON getDummyInfo() {
        name = "Dummy Hunt Challenge";
        tickerDate = System.currentTimeMillis();
        //Setting start date to the upcoming midnight
        
        startDate = DateUtils.getStartOfDate(
        		new Date(tickerDate + DAY_IN_MILLIS), 
        		TimeZone.getDefault()).getTime();
        // 172800000 ms is 48 hours, so the sample runs for two days from its start.
        endDate = startDate + 172800000L;
        // now matches tickerDate, so both report the moment the sample was built.
        now = tickerDate;
        totalPoints = 0;
        status = STATUS.SCHEDULED.name();
        return this;
    }

    public boolean isScheduled(){
        // The comparison ignores case, unlike getStatus, whose valueOf throws for a lowercase name
        // that this check still accepts; a null status throws here.
        return status.equalsIgnoreCase(STATUS.SCHEDULED.name());
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public long getId() {
        return id;
    }
    public String getDescription() {
        return description;
    }
    public long getTickerDate() {
        return tickerDate;
    }
    public long getStartDate() {
        return startDate;
    }
    public long getEndDate() {
        return endDate;
    }
    public long getNow() {
        return now;
    }
    public STATUS getStatus() {
        return STATUS.valueOf(status);
    }
    public String getOrgCode() {
        return orgCode;
    }
    public String getName() {
        return name;
    }

    public int getSegments() {
        return segments;
    }

    public UserBounty getUserBounty() {
        return userBounty;
    }

    @Override
    public boolean isValid() {
        return true;
    }


}
