/*
 * Holds a user's bounty standing as integer counters (totals, segment progress, penalties and
 * rank), each starting at zero and read only through getters.
 */
package in.mpower.getactive.mapp.android.events.bountyhunter;

public class UserBounty {

    private int total = 0;
    private int last = 0;
    private int current = 0;
    private int segmentsCompleted = 0;
    private int segmentsRemaining = 0;
    private int timePenaltyPerSec = 0;
    private int wrongAnswerPenalty = 0;
    private int rank = 0;

    /**
     * Package-private, so only code in this package can create one; every field keeps its zero
     * default.
     */
    UserBounty() {
    }

    public int getLast() {
        return last;
    }

    public int getTotal() {
        return total;
    }

    public int getCurrent() {
        return current;
    }

    public int getSegmentsCompleted() {
        return segmentsCompleted;
    }

    public int getSegmentsRemaining() {
        return segmentsRemaining;
    }

    public int getTimePenaltyPerSec() {
        return timePenaltyPerSec;
    }

    public int getRank() {
        return rank;
    }

    public int getWrongAnswerPenalty() {
        return wrongAnswerPenalty;
    }
}
