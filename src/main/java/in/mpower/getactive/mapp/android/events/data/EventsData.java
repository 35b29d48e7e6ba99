package in.mpower.getactive.mapp.android.events.data;

import in.mpower.getactive.mapp.android.common.data.Data;
import in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge.BadgeChallenge;
import in.mpower.getactive.mapp.android.events.bountyhunter.BHInfoJSON;
import in.mpower.getactive.mapp.android.events.runriot.ui.RunRiotEvent;
import in.mpower.getactive.mapp.android.events.stepsCountdown.datamodel.StepsCountdownEventResponse;
import in.mpower.getactive.mapp.android.events.treks.PersonalTrek;
import in.mpower.getactive.mapp.android.events.walkathon.Walkathon;

import java.util.List;

/**
 * Read-only view over the fetched events set. Each getter returns null when no data is loaded or
 * that event is absent.
 */
public interface EventsData extends Data<EventsData> {

    /**
     * @return the RunRiot data
     */
    public RunRiotEvent getRunRiotEvent();
    
    public PersonalTrek getPersonalTrek();
    
    public Groupathon getGroupathon();
    
    /**
     * Looks a trek route up by its ID and returns null when none matches.
     */
    public JTrekRoute getTrekRoute(long routeID);
    
    public Walkathon getWalkathon();
    
    public StepsCountdownEventResponse getStepsCountdown();
    
    public BadgeChallenge getBadgeChallenge();
    
    public BHInfoJSON getBHInfo();
    
    /*
     * Returns a list of all the events. Health checkups come first,
     * the rest are ordered by end date, earliest first.
     */
    public List<Object> getAllEvents();
}
