package in.mpower.getactive.mapp.android.leaderboard.newLB;

/**
 * State of a leaderboard fetch: OK after a page arrived, ERROR with its message, COMPLETED at the
 * end of the stream.
 */
public class LBStatus {

    public enum Status {OK, ERROR, COMPLETED}

    private Status status;
    private String statusMessage;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }
}
