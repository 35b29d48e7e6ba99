/*
 * Holds the whole events response, one field per event section, and merges a newer response into
 * the stored one. merge replaces every single-event section and most list sections with the
 * incoming values, nulls included. Trek routes and user treks may instead be combined with the
 * stored lists, depending on isMerge for their CTag names. Walkathon and groupathon each have two
 * getters over one field.
 */
package in.mpower.getactive.mapp.android.events.data;

import in.mpower.getactive.mapp.android.common.data.JAbstractData;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge.JBadgeChallengeInfoResp;
import in.mpower.getactive.mapp.android.events.bountyhunter.BHInfoJSON;
import in.mpower.getactive.mapp.android.events.contest.TiledEventData;
import in.mpower.getactive.mapp.android.events.groupathon.model.GroupathonUserAPIResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.HealthCheckupData;
import in.mpower.getactive.mapp.android.events.stepsCountdown.datamodel.StepsCountdownEventResponse;
import in.mpower.getactive.mapp.android.events.walkathon.model.WalkathonUserAPIResponse;

import java.util.ArrayList;
import java.util.List;

public class JGroupTrekSet extends JAbstractData<JGroupTrekSet>
{
    private WalkathonUserAPIResponse walkathonx = null;
    
    private GroupathonUserAPIResponse groupathonx = null;

    private StepsCountdownEventResponse scd = null;
    
    private List<JBadgeChallengeInfoResp> challenges =  null;

    /**
     * Starts as an empty list rather than null, so the null check in merge passes for a fresh
     * instance.
     */
    private List<JTrekData> treks = new ArrayList<JTrekData>();
    
    /**
     * Starts null, so a fresh instance's first merge just adopts the incoming routes.
     */
    private List<JTrekRoute> trekroutes = null;

    private BHInfoJSON bhInfo = null;
    
    private List<TiledEventData> tiledevents = null;
    
    private List<QnAData> qna = null;
    
    private List<HealthCheckupData> healthcheckup = null;
    
    private RunRiotData runriot = null;

    public JGroupTrekSet() {
    }

    public WalkathonUserAPIResponse getWalkathonx() {
        return walkathonx;
    }
    
    public GroupathonUserAPIResponse getGroupathonx() {
        return groupathonx;
    }

    public StepsCountdownEventResponse getScd() {
        return scd;
    }

    public List<QnAData> getQna() {
        return qna;
    }

    public List<HealthCheckupData> getHealthcheckup() {
        return healthcheckup;
    }

    public RunRiotData getRunriot() {
        return runriot;
    }

    public BHInfoJSON getBhInfo() {
        return bhInfo;
    }

    public List<JTrekData> getTreks() {
        return treks;
    }

    public WalkathonUserAPIResponse getWalkathon() {
        return walkathonx;
    }

    public GroupathonUserAPIResponse getGroupathon() {
        return groupathonx;
    }

    public void setTreks(List<JTrekData> treks) {
        this.treks = treks;
    }

    public void setTrekroutes(List<JTrekRoute> trekroutes) {
        this.trekroutes = trekroutes;
    }

    public void setBhInfo(BHInfoJSON bhInfo) {
        this.bhInfo = bhInfo;
    }

    public List<TiledEventData> getTiledevents() {
        return tiledevents;
    }
    
    public List<JTrekRoute> getTrekroutes() {
        return trekroutes;
    }
    
    public List<JBadgeChallengeInfoResp> getChallenges() {
        return challenges;
    }
    
    @Override
    public boolean merge(JGroupTrekSet jdata) {
        // A null update leaves everything as it was and reports false.
        if (jdata == null) {
            return false;
        }
        
        boolean ret = true;
                
        // These sections are overwritten outright, so a section missing from the update becomes
        // null here.
        walkathonx = jdata.getWalkathon();
        
        groupathonx = jdata.getGroupathon();
        
        scd = jdata.getScd();
        
        runriot = jdata.getRunriot();
        
        challenges = jdata.getChallenges();
        
        bhInfo = jdata.getBhInfo();
        
        tiledevents = jdata.getTiledevents();
        
        qna = jdata.getQna(); 
        
        healthcheckup = jdata.getHealthcheckup();
        
        // Routes are combined with mergeList only when a stored list exists and isMerge approves
        // for the trekroutes key; an empty or null incoming list then keeps the stored routes
        // unchanged. In every other case the incoming list, even null, replaces them.
        if(this.trekroutes != null && isMerge(jdata.getTrekroutes(), jdata, "trekroutes") == true) {
            List<JTrekRoute> trekroutes = jdata.getTrekroutes();
            if(Assert.isNonEmpty(trekroutes)) {
                this.trekroutes = mergeList(this.trekroutes, trekroutes);
            }
        }
        else {
            this.trekroutes = jdata.getTrekroutes();
        }
        
        // Treks follow the same rule under the usertrek key; both keys are the CTag names declared
        // by EventsDataImpl.
        if (this.treks != null && isMerge(jdata.getTreks(), jdata, "usertrek") == true) {
            List<JTrekData> treks = jdata.getTreks();
            if (Assert.isNonEmpty(treks)) {
                this.treks = mergeList(this.treks, treks);
            }
        }
        else {
            this.treks = jdata.getTreks();
        }        
        // The result is true whenever the update is non-null.
        return ret;
    }
    
    
}
