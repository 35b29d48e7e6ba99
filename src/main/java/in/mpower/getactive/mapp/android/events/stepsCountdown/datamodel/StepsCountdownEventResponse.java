/*
 * Serializable response for one steps-countdown event, holding its id, name, step target, date
 * strings, stats and top leaderboard. The values are filled in through setters and read by the
 * view models. getOrgSteps is the lookup that tolerates a missing stats object.
 */
package in.mpower.getactive.mapp.android.events.stepsCountdown.datamodel;

import in.mpower.getactive.mapp.android.leaderboard.newLB.LeaderboardResponse;

import java.io.Serializable;

public class StepsCountdownEventResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long id;

    private EventDate date;

    private String name;
    private long target;
    private Stats stats;
    private LeaderboardResponse top;

    public void setDate(EventDate date) {
        this.date = date;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStats(Stats stats) {
        this.stats = stats;
    }

    public void setTarget(long target) {
        this.target = target;
    }

    public void setTop(LeaderboardResponse top) {
        this.top = top;
    }

    public Long getId() {
        return id;
    }

    public EventDate getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public long getTarget() {
        return target;
    }

    public Stats getStats() {
        return stats;
    }

    public LeaderboardResponse getTop() {
        return top;
    }

    /**
     * Unlike getStats().getOrg(), this returns 0 instead of throwing when no Stats object was set.
     */
    public Long getOrgSteps(){
        if(stats==null)
            return 0L;
        return stats.getOrg();
    }
}
