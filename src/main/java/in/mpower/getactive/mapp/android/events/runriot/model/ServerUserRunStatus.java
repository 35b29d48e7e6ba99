/*
 * Holds one user's run status for an event as a Realm record keyed by event id. The topper User is
 * flattened into separate columns, and the RunStatus is stored as its name string. A record is
 * written with save and read back with get(eventId). setStatus and getStatus convert between the
 * enum and the string. getDistanceCovered and getDuration report 0 while the run is started,
 * abandoned or not registered, instead of the stored value.
 */
package in.mpower.getactive.mapp.android.events.runriot.model;

import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.events.EventsRealmModule;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import lombok.Getter;
import lombok.Setter;

/**
 * Run status received from server, stored in Realm.
 * It is not good idea to use enums in Realm...
 * so the status is stored as its name
 */
@RealmClass
@Getter
@Setter
public class ServerUserRunStatus implements RealmModel {
    
    /**
     * As the primary key, it lets Realm hold only one record per event id.
     */
    @PrimaryKey
    private String eventId;
    private String runId;
    
    // Topper details
    private String topperId;
    private String topperName;
    private String topperImageURL;
    private Double topperAvgSpeed;
    private Double topperBestAvgSpeed;
    private Long topperDuration;

    private Double bestAvgSpeed;
    private Integer rank;
    private Integer distanceCovered;
    private Long duration;
    private Long startTime;
    private Long serverTime;
    private String status;
    private Integer eventDistance;

    public ServerUserRunStatus() {
    }

    public Double getTopperAvgSpeed() {
        return topperAvgSpeed;
    }

    public Double getTopperBestAvgSpeed() {
        return topperBestAvgSpeed;
    }

    public Long getTopperDuration() {
        return topperDuration;
    }

    public Double getBestAvgSpeed() {
        return bestAvgSpeed;
    }

    public Integer getRank() {
        return rank;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getServerTime() {
        return serverTime;
    }

    public Integer getEventDistance() {
        return eventDistance;
    }

    public void save () {
        RealmObjectBase.save(this, EventsRealmModule.getRealmConfig());
    }

    public static ServerUserRunStatus get (String eventId) {
        return RealmObjectBase.getByPrimaryKey(eventId,ServerUserRunStatus.class,EventsRealmModule.getRealmConfig());
    }

    /**
     * A null runStatus throws NullPointerException from name(), so the status cannot be cleared
     * through this setter.
     */
    public void setStatus(RunStatus runStatus) {
        this.status = runStatus.name();
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no RunStatus constant,
     * for example after a constant is renamed.
     */
    public RunStatus getStatus() {
        if(status==null)
            return null;

        return  RunStatus.valueOf(status) ;
    }

    /**
     * Always builds a new User, even when no topper was set, and then every field is null;
     * imageURL is not copied back, so the returned User has a null imageURL.
     */
    public UserGroupRunStatusResp.User getTopper() {
        UserGroupRunStatusResp.User topper = new UserGroupRunStatusResp.User();
        topper.setId(topperId);
        topper.setName(topperName);
        topper.setAvgSpeed(topperAvgSpeed);
        topper.setBestAvgSpeed(topperBestAvgSpeed);
        topper.setDuration(topperDuration);
        return topper;
    }

    /**
     * A null topper leaves the earlier topper fields as they were rather than clearing them.
     */
    public void setTopper(UserGroupRunStatusResp.User topper) {
        if(topper==null)
            return;

        this.topperId = topper.getId();
        this.topperName = topper.getName();
        this.topperImageURL = topper.getImageURL();
        this.topperAvgSpeed = topper.getAvgSpeed();
        this.topperDuration = topper.getDuration();
        this.topperBestAvgSpeed = topper.getBestAvgSpeed();

    }

    /**
     * For START, ABANDON and NOT_REGISTERED this returns 0 whatever is stored; for any other
     * status, or a null status, it returns distanceCovered, which may itself be null.
     */
    public Integer getDistanceCovered() {
        if((RunStatus.ABANDON.equals(this.getStatus())) || (RunStatus.NOT_REGISTERED.equals(this.getStatus()))
                || (RunStatus.START.equals(this.getStatus())))
            return 0;
        return distanceCovered;
    }

    /**
     * Same rule as getDistanceCovered: 0L for START, ABANDON or NOT_REGISTERED, otherwise the
     * stored duration, which may be null.
     */
    public Long getDuration() {
        if((RunStatus.ABANDON.equals(this.getStatus())) || (RunStatus.START.equals(this.getStatus()))
                || (RunStatus.NOT_REGISTERED.equals(this.getStatus())))
            return 0L;

        return duration;
    }
}
