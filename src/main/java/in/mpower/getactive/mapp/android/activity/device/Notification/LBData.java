/*
 * Holds a user's leaderboard rank with its board type, time span and period date, and decides
 * whether that rank still counts for the current month.
 */
package in.mpower.getactive.mapp.android.activity.device.Notification;

import in.mpower.getactive.mapp.android.common.profile.LEADER_BOARD_TYPE;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;

import java.util.TimeZone;

class LBData {
    private LEADER_BOARD_TYPE lbtype;
    private CHRONOTYPE ctype;
    private Long date;
    /**
     * Defaults to 0, which isValid treats as having no rank.
     */
    private Integer rank = 0;

    public LBData() {

    }

    public LEADER_BOARD_TYPE getLbtype() {
        return lbtype;
    }

    public CHRONOTYPE getCtype() {
        return ctype;
    }

    public Long getDate() {
        return date;
    }

    public Integer getRank() {
        return rank;
    }

    /**
     * True only when rank is positive and date equals the start of the current month in GMT; a
     * rank stored for the previous month, or a rank of 0, gives false.
     */
    boolean isValid() {
        if (rank <= 0)
            return false;

        long startOfMonth = DateUtils.getStartofCurrentMonth(TimeZone.getTimeZone("GMT")).getTime();

        return (startOfMonth == date) ? true : false;
    }
}
