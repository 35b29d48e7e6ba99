/*
 * Holds the user's personal-trek state: the one active trek, completed treks sorted newest first,
 * and the routes still open to start. The constructor hands the raw trek records and the route
 * catalogue to process, which sorts them into these fields and then sets both inputs to null.
 * createPersonalTrek and abandonTrek send POST requests through DataDownloadManager and update the
 * same fields in place. Callers see the changes through the getters without reloading.
 */
package in.mpower.getactive.mapp.android.events.treks;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataObject;
import in.mpower.getactive.mapp.android.common.data.ErrorCodes;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;
import in.mpower.getactive.mapp.android.events.data.JTrekData;
import in.mpower.getactive.mapp.android.events.data.JTrekRoute;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PersonalTrek extends DataObject<List<JTrekData>> {
    protected JTrekData _activeTrek = null;
    protected JTrekRoute _activeRoute = null;
    protected List<JTrekData> _completedTreks = new ArrayList<>();
    /**
     * Routes the user may still start. Because this is a HashSet, the later add and remove calls
     * depend on how JTrekRoute defines equals and hashCode.
     */
    protected Set<JTrekRoute> _unattemptedTreks = new HashSet<>();
    /**
     * The full route catalogue, used only while process runs; process sets it to null when it
     * finishes.
     */
    private List<JTrekRoute> _allTrekRoutes = null;

    public PersonalTrek(List<JTrekData> data, List<JTrekRoute> allTreks) {
        super(data);
        _allTrekRoutes = allTreks;
        process();
    }

    /**
     * Called once from the constructor. A null record list is treated as empty, so every route
     * then counts as unattempted.
     */
    protected void process() {
        if (_data == null) {
            _data = new ArrayList<JTrekData>();
        }
        Set<Long> attemptedTrekIDs = new HashSet<Long>();
        // Only ACTIVE and COMPLETED records mark a route as attempted; records with any other
        // status reach the continue before their route ID is recorded. If several records are
        // ACTIVE, the last one in the list becomes _activeTrek.
        for (JTrekData dsdata : _data) {

            if (dsdata.getStatus() == JTrekData.STATUS.ACTIVE) {
                _activeTrek = dsdata;
            } else if (dsdata.getStatus() == JTrekData.STATUS.COMPLETED) {
                _completedTreks.add(dsdata);
            } else continue;
            attemptedTrekIDs.add(dsdata.getTrekRouteID());
        }


        for (JTrekRoute route : _allTrekRoutes) {
            // only routes the user has not attempted before are offered
            if (!attemptedTrekIDs.contains(route.getRouteID()))
                _unattemptedTreks.add(route);

            // Keeps the route object of the active trek so abandonTrek can put it back among the
            // unattempted routes.
            if (_activeTrek != null && route.getRouteID() == _activeTrek.getTrekRouteID()) {
                _activeRoute = route;
            }

        }

        // Sorts by descending start date, so a trek started at 200 comes before one started at
        // 100; equal dates keep their relative order.
        Collections.sort(_completedTreks, new Comparator<JTrekData>() {
            @Override
            public int compare(JTrekData jtrekData, JTrekData t1) {
                if (jtrekData.getStartDate() > t1.getStartDate())
                    return -1;
                if (jtrekData.getStartDate() < t1.getStartDate())
                    return 1;

                return 0;
            }
        });

        // After this, getAllTrekRoutes returns null for the rest of the object's life.
        _allTrekRoutes = null;
        _data = null; // for GC
    }

    public JTrekData getActivePersonalTrek() {
        return _activeTrek;
    }

    public List<JTrekData> getCompletedPersonalTreks() {
        return _completedTreks;
    }

    public Set<JTrekRoute> getNewTreksForUser() {
        return _unattemptedTreks;
    }

    public List<JTrekRoute> getAllTrekRoutes() {
        return _allTrekRoutes;
    }

    /**
     * Joins the given route on the server and makes it the active trek. It throws DataException
     * without sending a request when a trek is already active, and also when the request fails or
     * returns no data.
     */
    public JTrekData createPersonalTrek(JTrekRoute trekRoute) throws DataException {

        if (getActivePersonalTrek() != null)
            throw new DataException("Invalid State");
        String url = "https://www.fitnessapp.example/api/0.1/user/data/trek/join";
        // For a route ID of 42, this builds the body {"trekrouteid" : 42}.
        String payload = "{" +
                "\"trekrouteid\" : " + trekRoute.getRouteID() +
                "}";
        DataDownloadManager.DownloadRequest.Builder requestBuilder = new DataDownloadManager.DownloadRequest.Builder(url, null);
        requestBuilder.asJSON(JTrekData.class).asUserMode().method(HTTP_METHOD.POST).postUserDataParameter(payload);
        DataDownloadManager.DownloadRequest dreq = requestBuilder.build();
        DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(dreq);
        // Local state changes only after a successful response, so a failed call leaves the active
        // trek and the unattempted set unchanged.
        if (status.isSuccess() && status.data != null && status.data != null) {
            _activeTrek = (JTrekData) status.data;
            _activeRoute = trekRoute;
            // The route is no longer offered, so a new-trek list built afterwards leaves it out.
            _unattemptedTreks.remove(trekRoute);

            return _activeTrek;
        } else
            throw new DataException("Failed to create data");
    }

    /**
     * @return the server response code; 200: Success, 654: Trek already completed by user
     */
    public int abandonTrek() throws DataException {

        // The server's status code is returned as it is; the -1 initial value is always
        // overwritten before return.
        int responseCode = -1;

        // With no active trek, this reports 200 without sending a request, so callers handle it
        // the same as a successful abandon.
        if (getActivePersonalTrek() == null)
            return 200;

        String url = "https://www.fitnessapp.example/api/0.1/user/data/trek/abandon";
        String payload = "{" +
                "\"trekid\" : " + getActivePersonalTrek().getTrekID() +   // set from trek creation
                "}";

        DataDownloadManager.DownloadRequest.Builder requestBuilder = new DataDownloadManager.DownloadRequest.Builder(url, null);
        requestBuilder.asUserMode().method(HTTP_METHOD.POST).postUserDataParameter(payload);
        DataDownloadManager.DownloadRequest dreq = requestBuilder.build();
        DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(dreq);

        // Both 200 and the incompatible-state code clear the active trek, but only 200 puts the
        // route back as startable. The other code, which the doc comment describes as an
        // already-completed trek, does not offer it again. Any other code leaves the state
        // unchanged.
        if (status.responseCode == HttpURLConnection.HTTP_OK || status.responseCode == ErrorCodes.INCOMPATIBLE_STATE_OF_DATA) {
            if (status.responseCode == HttpURLConnection.HTTP_OK)
                _unattemptedTreks.add(_activeRoute);
            _activeTrek = null;
            _activeRoute = null;
        }
        responseCode = status.responseCode;

        return responseCode;
    }
}
