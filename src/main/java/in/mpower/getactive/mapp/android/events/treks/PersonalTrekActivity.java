/*
 * Shows the user's active personal trek: a map with their position marker, progress figures, an
 * abandon button, and up to five completed treks. onCreate reads the shared PersonalTrek state and
 * closes at once when there is no active trek, since every later step depends on one. Abandoning
 * asks for confirmation, then AbandonTrekAsyncTask calls PersonalTrek.abandonTrek on a worker
 * thread behind a modal progress dialog. It maps the returned code to a toast, or to opening
 * TreksActivity and finishing. onDestroy releases the map, the image-load subscriptions, the
 * dialog and any running task.
 */
package in.mpower.getactive.mapp.android.events.treks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.common.ActivityBase;
import in.mpower.getactive.mapp.android.common.data.ErrorCodes;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.utils.GASpinner;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;
import in.mpower.getactive.mapp.android.events.MapKeeper;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.ScrollViewWithMap;
import in.mpower.getactive.mapp.android.events.TrekMenuData;
import in.mpower.getactive.mapp.android.events.TreksActivity;
import in.mpower.getactive.mapp.android.events.data.EventsData;
import in.mpower.getactive.mapp.android.events.data.EventsDataManager;
import in.mpower.getactive.mapp.android.events.data.JTrekData;
import in.mpower.getactive.mapp.android.events.data.JTrekRoute;
import in.mpower.getactive.mapp.android.events.groupathon.TrekDataLoader;

import io.reactivex.disposables.CompositeDisposable;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PersonalTrekActivity extends ActivityBase {
    private static final String LOG_TAG = "TRACE";

    private Button _abandonButton;
    private ProgressDialog _progressDialog = null;

    /**
     * The display model passed in the launch intent under "trek_details"; it supplies the map
     * heading and the route drawn by MapKeeper.
     */
    TrekMenuData _trekData;
    /**
     * When set, onStart restarts the activity with its original intent; onCreate clears it.
     */
    boolean _newData = false;
    private EventsData _userTrekData = null;
    private PersonalTrek _personalTrek;
    /**
     * The abandon task that is currently running, if any; onDestroy cancels it.
     */
    private AbandonTrekAsyncTask abandonAsyncTask = null;
    private MapKeeper _mapKeeper = null;
    /**
     * Collects the thumbnail map-load subscriptions so onDestroy can dispose all of them at once.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    private GASpinner _gaSpinner;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _userTrekData = EventsDataManager.getInstance().getData(null);
        _personalTrek = _userTrekData == null ? null : _userTrekData.getPersonalTrek();
        // With no data or no active trek, the activity finishes before setting its layout;
        // onDestroy copes with this because its map and dialog references are still null.
        if (_personalTrek == null || _personalTrek.getActivePersonalTrek() == null) {
            finish();
            return;
        }
        setContentView(R.layout.trek_personal_display_main);
        AndroidUtils.changeFontsWithTags(this, (ViewGroup) findViewById(android.R.id.content), AndroidUtils.Font.CABIN);

        _gaSpinner = new GASpinner(this);
        _newData = false;

        // The launching intent must carry a TrekMenuData extra under "trek_details"; if it has no
        // extras, getExtras returns null and this line fails.
        _trekData = (TrekMenuData) getIntent().getExtras().get("trek_details");
        TextView tmp = (TextView)findViewById(R.id.trek_mapHeading);
        tmp.setText(_trekData.trekLabel);

        MapKeeper mapKeeper = new MapKeeper(this, getSupportFragmentManager(), findViewById(android.R.id.content));
        // The marker list comes from getMarkerData, a single marker placed at the distance covered
        // on the active trek.
        mapKeeper.setMarkers(getMarkerData());
        mapKeeper.onCreate(R.id.trek_mapContainer, _trekData, null, true);
        mapKeeper.setScrollView((ScrollViewWithMap) findViewById(R.id.trek_scroll_view));
        _mapKeeper = mapKeeper;

        // The route length is in kilometres and is converted to metres to match
        // getDistanceCovered; for example, a 10 km route gives 10000.
        double totalDistance = _userTrekData.getTrekRoute(_personalTrek.getActivePersonalTrek().getTrekRouteID()).getDistance() * 1000;
        double distanceCompleted = _personalTrek.getActivePersonalTrek().getDistanceCovered();
        // Clamping keeps the percentage at 100 or below and the remaining distance at zero or
        // above; 12500 m covered on a 10000 m route is shown as 10000.
        if (distanceCompleted > totalDistance)
            distanceCompleted = totalDistance;

        tmp = (TextView)findViewById(R.id.trek_completion_percent);
        // The int cast truncates, so 2599 of 10000 m shows "25% Complete". With a zero-length
        // route, 0/0 is NaN, which casts to 0.
        tmp.setText((int) (distanceCompleted / totalDistance * 100) + "% Complete");

        tmp =(TextView) findViewById(R.id.trek_distance_covered);
        tmp.setText(String.format("%s %s covered",
                UnitSystemUtils.distanceToString(distanceCompleted),
                UnitSystemUtils.getDistanceUnit()));

        tmp =(TextView) findViewById(R.id.trek_distance_remaining);
        tmp.setText(String.format("%s %s remaining",
                UnitSystemUtils.distanceToString(totalDistance - distanceCompleted),
                UnitSystemUtils.getDistanceUnit()));


        _abandonButton = (Button) findViewById(R.id.trek_personal_abandon);
        _abandonButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the positive button starts the abandon task; the negative button does
                // nothing beyond the dialog's default dismissal.
                AlertDialog abandonConfirmationDialog = new AlertDialog.Builder(PersonalTrekActivity.this).
                        setTitle("Confirm").setMessage(R.string.trek_personal_abandon_confirmation_dialog_message)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                abandonAsyncTask = new AbandonTrekAsyncTask();
                                // execute uses the default serial executor, so this task queues
                                // behind any other AsyncTask that is already running.
                                abandonAsyncTask.execute();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
                abandonConfirmationDialog.show();
            }
        });

        // PersonalTrek already sorts this list newest first, so the loop below shows the most
        // recent completed treks.
        List<JTrekData> completedPersonalTreks = _personalTrek.getCompletedPersonalTreks();

        // The heading is made visible only when at least one completed trek exists.
        if (completedPersonalTreks == null || completedPersonalTreks.size() == 0) {
            return;
        }

        TextView completedTrekListHeading = (TextView) findViewById(R.id.trek_personaltrek_completedtreks_heading);
        completedTrekListHeading.setVisibility(View.VISIBLE);

        LinearLayout completedTrekCardContainer = (LinearLayout) findViewById(R.id.trek_peronaltrek_completedtreks_list);
        int IDCounter = 100;
        Iterator<JTrekData> iterator = completedPersonalTreks.iterator();
        int count = 0;
        // At most five completed treks are listed, no matter how many exist.
        while (iterator.hasNext() && count < 5) {
            JTrekData routeData = iterator.next();
            IDCounter = addMapThumbnail(IDCounter, getTrekMenuData(routeData), completedTrekCardContainer, routeData) + 1;
            count++;
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen to analytics every time it comes to the foreground, not only on first
        // creation.
        analyticsScreenOpened("Trek Details Screen");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before the activity finishes and is relaunched with the same intent,
        // which rebuilds the screen through a fresh onCreate.
        if (_newData) {
            _newData = false;
            Intent i = getIntent();
            finish();
            startActivity(i);
        }
    }


    @Override
    protected void onDestroy() {
        // Subscriptions and the map are released before the base teardown; the dialog and task are
        // handled afterwards.
        disposable.dispose();
        if (_mapKeeper != null) _mapKeeper.onDestroy();
        super.onDestroy();

        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed here.
        if (_progressDialog != null) {
            if (_progressDialog.isShowing()) {
                _progressDialog.dismiss();
            }
        }
        _progressDialog = null;

        // Cancelling keeps onPostExecute from finishing the activity or starting TreksActivity
        // after the screen has closed.
        if (null != abandonAsyncTask) abandonAsyncTask.cancel(true);
    }

    private class AbandonTrekAsyncTask extends AsyncTask<Void, Void, Integer> {

        /**
         * The local failure codes are negative, so they cannot collide with the HTTP status codes
         * that abandonTrek returns.
         */
        public static final int RESULT_NOT_CONNECTED = -1;
        public static final int RESULT_INET_ERROR = -2;

        @Override
        protected void onPreExecute() {
            // The dialog is created once and reused by later abandon attempts in the same
            // activity.
            if (_progressDialog == null) {
                _progressDialog = new ProgressDialog(PersonalTrekActivity.this);
                // Not cancelable, so the user cannot dismiss it while the request is in flight.
                _progressDialog.setCancelable(false);
                _progressDialog.setCanceledOnTouchOutside(false);
                _progressDialog.setIndeterminate(true);
                _progressDialog.setMessage(getResources().getString(R.string.trek_personal_abandon_progress_dialog));
                _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            }
            _progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // Runs on a worker thread and returns RESULT_NOT_CONNECTED without calling the server
            // when offline.
            if (!AndroidUtils.isOnline(getApplicationContext())) {
                return RESULT_NOT_CONNECTED;
            }

            Integer result;

            try {
                // Returns the server's code, or 200 without a request when there is no active
                // trek, which then takes the success branch.
                result = _personalTrek.abandonTrek();
            } catch (DataException e) {
                result = RESULT_INET_ERROR;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // The dialog is dismissed on every outcome before the result is handled.
            _progressDialog.dismiss();

            if (responseCode == RESULT_NOT_CONNECTED) {
                Toast.makeText(PersonalTrekActivity.this, R.string.trek_personal_abandon_no_internet_message, Toast.LENGTH_SHORT).show();
            } else if (responseCode == RESULT_INET_ERROR) {
                Toast.makeText(PersonalTrekActivity.this, R.string.trek_personal_abandon_inet_error, Toast.LENGTH_SHORT).show();
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                // On success the screen closes and a new TreksActivity is started without flags,
                // unlike the reorder-to-front used after creating a trek.
                finish();
                startActivity(new Intent(PersonalTrekActivity.this, TreksActivity.class));
            } else if (responseCode == ErrorCodes.INCOMPATIBLE_STATE_OF_DATA) {
                // In this case PersonalTrek has cleared the active trek without re-offering its
                // route, and the screen closes as it does on success.
                Toast.makeText(PersonalTrekActivity.this, R.string.trek_personal_abandon_already_complete, Toast.LENGTH_SHORT).show();
                finish();
                startActivity(new Intent(PersonalTrekActivity.this, TreksActivity.class));

            } else {
                // Any other server code is reported as a network error, and the screen stays open
                // with the trek unchanged.
                Toast.makeText(PersonalTrekActivity.this, R.string.trek_personal_abandon_inet_error, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Looks up the route for a trek record by its route ID in the shared catalogue and builds the
     * same display model used for the map heading.
     */
    private TrekMenuData getTrekMenuData(JTrekData dsdata) {
        long trekRouteID = dsdata.getTrekRouteID();
        JTrekRoute route = _userTrekData.getTrekRoute(trekRouteID);
        TrekMenuData.TrekRouteDetails details = TrekMenuData.TrekRouteDetails.getTrekRouteDetails(route);
        return new TrekMenuData(route.getRouteID(), details, null, route.getName());
    }


    private int addMapThumbnail(int IDCounter, TrekMenuData routeData, LinearLayout trekListLayout, JTrekData dsdata) {
        // Inflated without a parent; the fixed 120 dp full-width layout params are applied when
        // the entry is added below.
        LinearLayout trekPreviewLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.trek_personal_completed_listitem, null);

        ImageView mapThumb = (ImageView)trekPreviewLayout.findViewById(R.id.map_image);
        TrekDataLoader.loadTrekMap(routeData.getTrekRouteId(), "128x128", mapThumb, disposable);

        TextView tmp = (TextView) trekPreviewLayout.findViewById(R.id.trek_label);
        tmp.setText(routeData.trekLabel);

        long timestamp = dsdata.getStartDate();
        // The start date is used as epoch milliseconds and formatted in the default locale's
        // medium date style.
        Date startDate = new Date(timestamp);
        DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
        String dateString = df.format(startDate);
        tmp = (TextView) trekPreviewLayout.findViewById(R.id.trek_start_info);
        tmp.setText("Started on " + dateString);

        // The day count between start and end is computed in the Asia/Calcutta time zone, whatever
        // zone the device is set to.
        int days = DateUtils.getDaysOffset(dsdata.getStartDate(), dsdata.getEndDate(),"Asia/Calcutta");

        tmp = (TextView) trekPreviewLayout.findViewById(R.id.trek_summary);
        long trekRouteId = dsdata.getTrekRouteID();

        // The summary shows the full route length, converted from kilometres to metres and
        // truncated, together with the steps recorded on the trek.
        tmp.setText(String.format("You covered %s %s in %d days taking %d steps",
                UnitSystemUtils.distanceToString(UnitSystemUtils.km2Meters(_userTrekData.getTrekRoute(trekRouteId).getDistance()).longValue()),
                UnitSystemUtils.getDistanceUnit(),
                days, dsdata.getStepsTaken()));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                AndroidUtils.dpToPx(120, this));
        AndroidUtils.changeFontsWithTags(this, trekPreviewLayout, AndroidUtils.Font.CABIN);
        trekListLayout.addView(trekPreviewLayout, params);
        return 100;
    }

    private ArrayList<MapKeeper.UserMarker> getMarkerData()
    {
        // onCreate only calls this after it has checked for an active trek, so the null branch
        // does not occur on that path.
        JTrekData activeTrek = _personalTrek.getActivePersonalTrek();
        if (activeTrek == null)
            return null;

        // Creates one marker positioned by the distance covered so far, with the user icon and an
        // empty title.
        MapKeeper.UserMarker currentLocation = new MapKeeper.UserMarker(activeTrek.getDistanceCovered(), R.drawable.icon_trek_user, "");
        ArrayList<MapKeeper.UserMarker> currentLocationMarker = new ArrayList<MapKeeper.UserMarker>(1);
        currentLocationMarker.add(currentLocation);
        return currentLocationMarker;

    }

    @Override
    protected String getMenuKey() {
        return "NAV_EVENTS";
    }

    @Override
    protected void handleDataRefresh() {
    }
}
