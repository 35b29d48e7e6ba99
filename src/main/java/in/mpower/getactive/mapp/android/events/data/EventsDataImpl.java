/*
 * Fetches the user's events feed as one JGroupTrekSet and exposes its sections as typed event
 * objects. The AbstractData base drives download and local storage through the hooks here: the
 * request built in createDownloadRequest, the JSON type, the local store key and the CTag names
 * that JGroupTrekSet.merge checks when a new response arrives. Each getter reads the current
 * snapshot with getDataFromReference and returns null when there is no snapshot or its section is
 * absent. Several getters wrap the raw section together with the logged-in user, and getAllEvents
 * flattens every present section into one list ordered for display.
 */
package in.mpower.getactive.mapp.android.events.data;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.AbstractData;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge.BadgeChallenge;
import in.mpower.getactive.mapp.android.events.bountyhunter.BHInfoJSON;
import in.mpower.getactive.mapp.android.events.contest.TiledEventData;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.HealthCheckupData;
import in.mpower.getactive.mapp.android.events.runriot.ui.RunRiotEvent;
import in.mpower.getactive.mapp.android.events.stepsCountdown.datamodel.StepsCountdownEventResponse;
import in.mpower.getactive.mapp.android.events.treks.PersonalTrek;
import in.mpower.getactive.mapp.android.events.walkathon.Walkathon;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class EventsDataImpl
                extends AbstractData<JGroupTrekSet, EventsData> implements EventsData {

    private static final String GROUPATHON_HEADER = "X-GA-API-VERSION-GROUPATHON";

    private static final String WALKATHON_HEADER = "X-GA-API-VERSION-WALKATHON";
    
    private static final String SELFIE_HEADER = "X-GA-API-VERSION-TILEDEVENTS";
    
    /**
     * The same value is sent for all three API-version headers.
     */
    private static final String HEADER_VALUE = "2";
    
    /**
     * These names must match the keys passed to isMerge in JGroupTrekSet.merge, which decides per
     * key whether trek routes and user treks are merged into the stored lists or replace them.
     */
    private static final String[] CTAG_NAMES = {
                    "usertrek", "trekroutes"
    };

    private static final String LOCAL_STORE_KEYNAME = "ga_local_store_key_grouptrekdata";

    @Override
    public String getName() {
        return "EventsData";
    }

    @Override
    protected Type getDataType() {
        return JGroupTrekSet.class;
    }

    @Override
    protected String[] getCTagNames() {
        return CTAG_NAMES;
    }

    @Override
    protected String getLocalStoreKeyName() {
        return LOCAL_STORE_KEYNAME;
    }

    @Override
    protected DataDownloadManager.DownloadRequest
                    createDownloadRequest(Map<String, String> headers) {
        // Builds a GET request in user mode whose response is parsed as JGroupTrekSet and
        // delivered to the inherited download callback, with the three version headers attached.
        DataDownloadManager.DownloadRequest.Builder request =
                        new DataDownloadManager.DownloadRequest.Builder(
                                        "https://api.app.example/api/m1/user/data/events/fetch",
                                        _dlmCallback);

        request.asJSON(JGroupTrekSet.class).asUserMode().method(HTTP_METHOD.GET)
                        .header(GROUPATHON_HEADER, HEADER_VALUE).header(WALKATHON_HEADER, HEADER_VALUE).header(SELFIE_HEADER, HEADER_VALUE);
        return request.build();
    }

    @Override
    public RunRiotEvent getRunRiotEvent() {
        // Each call builds a new RunRiotEvent bound to whichever user is logged in at that moment,
        // so callers get a fresh instance every time.
        JGroupTrekSet data = getDataFromReference();
        if (data != null && data.getRunriot() != null) {
            return new RunRiotEvent(data.getRunriot(),
                    AuthManager.getInstance().getCurrentLoggedInUser());
        }
        return null;
    }

    @Override
    public PersonalTrek getPersonalTrek() {
        JGroupTrekSet data = getDataFromReference();
        // Trek routes are passed along even when null; only the treks list decides whether a
        // PersonalTrek is built.
        if (data != null && data.getTreks() != null) 
            return new PersonalTrek(data.getTreks(),data.getTrekroutes());
        return null;
    }

    @Override
    public Groupathon getGroupathon() {
        JGroupTrekSet data = getDataFromReference();
        if (data != null && data.getGroupathon() != null)
            return new Groupathon(data.getGroupathon()
                    ,AuthManager.getInstance().getCurrentLoggedInUser());
        return null;
    }

    @Override
    public JTrekRoute getTrekRoute(long routeID) {
        JGroupTrekSet data = getDataFromReference();
        // Scans the stored routes in order; the first route with a matching ID wins, and null
        // comes back when there is no snapshot, no routes or no match.
        if(data != null && Assert.isNonEmpty(data.getTrekroutes())) {
          for(JTrekRoute route : data.getTrekroutes()) {
              if(route.getRouteID() == routeID) {
                  return route;
              }
          }
        }
        return null;
    }

    @Override
    public Walkathon getWalkathon() {
        JGroupTrekSet data = getDataFromReference();
        if (data != null && data.getWalkathon() != null) {
            return new Walkathon(data.getWalkathon(), AuthManager.getInstance()
                    .getCurrentLoggedInUser());
        }
        return null;
    }

    @Override
    public StepsCountdownEventResponse getStepsCountdown() {
        JGroupTrekSet data = getDataFromReference();
        if (data != null && data.getScd() != null) {
            // Returned as parsed, without a wrapper object or user binding.
            return data.getScd();
        }
        return null;
    }

    @Override
    public BadgeChallenge getBadgeChallenge() {
        JGroupTrekSet data = getDataFromReference();
        if (data != null && data.getChallenges() != null) {
            return new BadgeChallenge(data.getChallenges(), AuthManager
                    .getInstance().getCurrentLoggedInUser());
        }
        return null;
    }

    @Override
    public BHInfoJSON getBHInfo() {
        JGroupTrekSet data = getDataFromReference();
        // Returns the raw section, which may itself be null.
        if (data != null) {
            return data.getBhInfo();
        }
        return null;
    }

    @Override
    public List<Object> getAllEvents() {
        JGroupTrekSet data = getDataFromReference();
        // With no snapshot the shared immutable empty list is returned, so callers must not add to
        // the result.
        if(data == null) 
            return Collections.emptyList();
        // Each present section becomes one EventListItem carrying the value it is sorted by;
        // health checkups, tiled events and Q&A add one item per entry.
        List<EventListItem> eventListItems = new ArrayList<EventListItem>();
        
        if (Assert.isNonEmpty(data.getHealthcheckup())) {
            for (HealthCheckupData healthCheckupData : data.getHealthcheckup()) {
                // The Date round trip leaves the value unchanged, so the checkup's end date is
                // used as given.
                Date date = new Date(healthCheckupData.getEndDate());
                eventListItems.add(new EventListItem(healthCheckupData, date.getTime()));
            }
        }
        
        if (data.getRunriot() != null) {
            // RunRiot gets the fixed sort value 10000 instead of a date from its data, so it sorts
            // among the others by that constant.
            eventListItems.add(new EventListItem(new RunRiotEvent(data.getRunriot(),
                    AuthManager.getInstance().getCurrentLoggedInUser()), 10000));
        }

        if (data.getWalkathon() != null) {
            eventListItems.add(new EventListItem(new Walkathon(data.getWalkathon(), AuthManager
                    .getInstance().getCurrentLoggedInUser()), data.getWalkathon().getDate().getEndDate()));
        }

        if (data.getGroupathon() != null) {
            eventListItems.add(new EventListItem(new Groupathon(data.getGroupathon(), AuthManager
                    .getInstance().getCurrentLoggedInUser()), data.getGroupathon().getDate().getEndDate()));
        }

        if (data.getBhInfo() != null) {
            eventListItems.add(new EventListItem(data.getBhInfo(), data.getBhInfo().getEndDate()));
        }
        
        if (data.getScd() != null) {
            eventListItems.add(new EventListItem(data.getScd(), data.getScd().getDate().getEndDate()
                    .getTime()));
        }
                
        if (Assert.isNonEmpty(data.getChallenges())) {
            // All badge challenges form a single item, sorted by the end date of the first
            // challenge in the list.
            eventListItems.add(new EventListItem(new BadgeChallenge(data.getChallenges(),
                    AuthManager.getInstance().getCurrentLoggedInUser()), data.getChallenges().get(0).getEndDate()));
        }
        
        if(Assert.isNonEmpty(data.getTiledevents())) {
            for (TiledEventData tiledEvent : data.getTiledevents()) {
              eventListItems.add(new EventListItem(tiledEvent, tiledEvent.getEndDate()));
            }
        }
        
        if(Assert.isNonEmpty(data.getQna())) {
            for(QnAData qnaData : data.getQna()) {
                eventListItems.add(new EventListItem(qnaData, qnaData.getEndDate()));
            }
        }

        if (Assert.isNonEmpty(data.getTreks())) {
            // The trek entry is sorted by the first trek's end date.
            eventListItems.add(new EventListItem(new PersonalTrek(data.getTreks(),data.getTrekroutes()), data
                    .getTreks().get(0).getEndDate()));
        } else {
            // With no treks a PersonalTrek is still added with only the routes and a sort value of
            // -1, so it precedes any event with a non-negative end date. Because one of the two
            // branches always adds an item, the list is never empty once a snapshot exists.
            eventListItems.add(new EventListItem(new PersonalTrek(null,data.getTrekroutes()),-1));
        }
        
        List<Object> eventList = new ArrayList<Object>();
        
        /*
         * No need to sort if the list is empty
         */
        if(Assert.isNonEmpty(eventListItems)) {
          // Collections.sort is stable, so checkups keep their server order among themselves and
          // events with equal end dates keep the order they were added in. Example: a groupathon
          // ending at 100, a walkathon at 200 and a checkup ending at 500 come out as checkup,
          // groupathon, walkathon.
          Collections.sort(eventListItems, new Comparator<EventListItem>(){

              @Override
              public int compare(EventListItem itemOne, EventListItem itemTwo) {
                  // A health checkup compares as smaller than any non-checkup, so checkups come
                  // before every other event.
                  if(itemOne.getEvent() instanceof HealthCheckupData) {
                      return (itemTwo.getEvent() instanceof HealthCheckupData) ? 0 : -1;
                  }
                  else if(itemTwo.getEvent() instanceof HealthCheckupData){
                      return 1;
                  }

                  long one = itemOne.getEndDate();
                  long two = itemTwo.getEndDate();
                  // Compares explicitly instead of subtracting, so large end-date values cannot
                  // overflow into the wrong sign.
                  return (one < two)? -1 : (one == two) ? 0 : 1;
              }});

          // Only the wrapped event objects are returned; the sort values stay internal.
          for(EventListItem listItem : eventListItems) {
              eventList.add(listItem.getEvent());
          }
        }
        return eventList;
    }

    public void test() {
        JGroupTrekSet data = getDataFromReference();
        data.getHealthcheckup();
        
        try {
            saveObjectToLocal(getLocalStoreKeyName(), data);
        } catch (DataAdapterException e) {
            e.printStackTrace();
        }
    }
}
