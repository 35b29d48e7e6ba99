package in.mpower.getactive.mapp.android.leaderboard.newLB;

import lombok.Getter;
import lombok.Setter;

/**
 * State of a leaderboard fetch: OK after a page arrived, ERROR with its message, COMPLETED at the
 * end of the stream.
 */
@Getter
@Setter
public class LBStatus {

    public enum Status {OK, ERROR, COMPLETED}

    private Status status;
    private String statusMessage;
}
