/*
 * Carries an event's two step totals, user and org, plus a completion string; both totals start at
 * 0L rather than null.
 */
package in.mpower.getactive.mapp.android.events.stepsCountdown.datamodel;

import java.io.Serializable;

public class Stats implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long user = 0L;
    private Long org = 0L;
    private String completedOn;

    public Long getUser() {
        return user;
    }

    public Long getOrg() {
        return org;
    }

    public String getCompletedOn() {
        return completedOn;
    }

}
