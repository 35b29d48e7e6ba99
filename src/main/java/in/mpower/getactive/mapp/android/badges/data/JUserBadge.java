package in.mpower.getactive.mapp.android.badges.data;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

/**
 * Represents the badge object as returned by the server
 * <p/>
 * {@code
 * {
 * "userbadgeid":52,
 * "badgeid": 12 ,
 * "descr_short": "Congratulations on completing your very first 10,000 steps!",
 * "descr_long": "Walking 10,000 steps a day is one of the recommended benchmarks for a healthy life." +
 * "Ideally, you should strive to do this most days of the week to stay fit and active.",
 * "status": "completed",
 * "percentagecompleted": 100,
 * "completiondate":10927351352
 * }
 * }
 */
public class JUserBadge extends JSONAdapter {

    /**
     * Known values of the status field.
     */
    public static final String REWARD_STATUS_ACHEIVED = "completed";
    public static final String REWARD_STATUS_INPROGRESS = "inprogress";
    public static final String REWARD_STATUS_LOCKED = "locked";

    /**
     * The -1 and null defaults stay in place for any field that is never set.
     */
    private long userbadgeid = -1;
    private long badgeid = -1;
    private String userid = null;
    private String image_lr = null;
    private String image_hr = null;
    private String descr_short = null;
    private String descr_long = null;
    private String status = null;
    private float percentagecompleted = 0.0f;
    private long completiondate = -1;

    public long getUserbadgeid() {
        return userbadgeid;
    }

    public long getBadgeid() {
        return badgeid;
    }

    public String getUserid() {
        return userid;
    }

    public String getImage_lr() {
        return image_lr;
    }

    public String getImage_hr() {
        return image_hr;
    }

    public String getDescr_short() {
        return descr_short;
    }

    public String getDescr_long() {
        return descr_long;
    }

    public String getStatus() {
        return status;
    }

    public float getPercentagecompleted() {
        return percentagecompleted;
    }

    public long getCompletiondate() {
        return completiondate;
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public int hashCode() {
        return (int) userbadgeid;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so a subclass instance is never equal to a JUserBadge.
        if (obj.getClass() != getClass()) {
            return false;
        }
        return getUserbadgeid() == ((JUserBadge)obj).getUserbadgeid();
    }

}
