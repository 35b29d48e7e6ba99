/*
 * Lists the trek routes the user can start as personal treks, and creates one when a route is
 * tapped. onCreate adds one row for each route from the dashboard's personal trek data. Each row
 * has a non-interactive map thumbnail whose container gets its own view id, so a
 * GlobalLayoutListener can attach the map once layout is done. Tapping a row's details area starts
 * a UserTask, which calls createPersonalTrek off the UI thread while showProgress swaps the list
 * for a status view. On success the task opens TreksActivity and closes this screen; on failure it
 * restores the list and shows a toast.
 */
package in.mpower.getactive.mapp.android.treks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;

import in.mpower.getactive.mapp.android.ActivityBase;
import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.data.Dashboard;
import in.mpower.getactive.mapp.android.backend.data.DataManagerFactory;
import in.mpower.getactive.mapp.android.backend.data.PersonalTrek;
import in.mpower.getactive.mapp.android.backend.data.adapter.JTrekRoute;
import in.mpower.getactive.mapp.android.treks.TreksActivity.GlobalLayoutListener;
import in.mpower.getactive.mapp.android.treks.TreksActivity.TrekMenuData;
import in.mpower.getactive.mapp.android.utils.DataException;
import in.mpower.getactive.mapp.android.utils.IdGenerator;

import java.util.Iterator;
import java.util.Set;

public class CreateNewTrekActivity extends ActivityBase {

    /**
     * Holds the running creation task; onPostExecute and onCancelled set it back to null.
     */
    private UserTask _createTask;
    private TextView _trekCreateStatusMessageView;
    /**
     * Status panel shown while a trek is being created; it alternates with _trekListContainerView.
     */
    private View _trekCreateStatusView;
    private View _trekListContainerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.title_activity_create_new_trek);
        setContentView(R.layout.trek_personal_createnew_main);

        LinearLayout thumbnailsContainer = (LinearLayout) findViewById(R.id.trek_personal_trek_create_root);
        _trekListContainerView = thumbnailsContainer;
        _trekCreateStatusView = findViewById(R.id.trek_create_status);
        _trekCreateStatusMessageView = (TextView) findViewById(R.id.trek_create_status_message);

        Dashboard dashboardData = DataManagerFactory.getDataManager().getDashboardData();
        Set<JTrekRoute> newTreksForUser = dashboardData.getPersonalTrek().getNewTreksForUser();

        // Base for the thumbnail container ids: each row's assigned id plus one becomes the base
        // for the next row, so if the first row gets 100 the second search starts at 101.
        int mapId = 100;
        Iterator<JTrekRoute> i = newTreksForUser.iterator();
        while(i.hasNext()) {
            JTrekRoute trekRoute = i.next();
            TrekMenuData trekMenuData = getTrekMenuData(trekRoute);
            mapId = addMapThumbnail(mapId, trekMenuData, thumbnailsContainer,trekRoute) + 1;
        }
    }

    /**
     * Wraps a route as a TrekMenuData holding its route details and name; the second argument is
     * left null.
     */
    private TrekMenuData getTrekMenuData(JTrekRoute trekRoute) {
        TrekMenuData.TrekRouteDetails routeDetails = TrekMenuData.TrekRouteDetails.getTrekRouteDetails(trekRoute);
        TrekMenuData trekMenuData = new TrekMenuData(routeDetails,null,trekRoute.getName());
        return trekMenuData;
    }

    /**
     * Inflates one route row, gives its map container an id from IdGenerator, fills in the name
     * and the distance in km, wires up the tap, and returns the id given to the container.
     */
    private int addMapThumbnail(int baseMapId, TrekMenuData trekData, LinearLayout container, JTrekRoute trek) {

        LinearLayout rootView = (LinearLayout) getLayoutInflater().inflate(R.layout.trek_personal_createnew_listitem,null);
        FrameLayout mapContainer = (FrameLayout) rootView.findViewById(R.id.map);
        // Every inflated row carries the same R.id.map, so each container needs its own id; this
        // id is later passed to the GlobalLayoutListener to place this row's map.
        int mapContainerId = IdGenerator.findId(this, baseMapId);
        mapContainer.setId(mapContainerId);

        TextView header = (TextView) rootView.findViewById(R.id.trek_label);
        header.setText(trekData.trekLabel);

        TextView distanceInfo = (TextView) rootView.findViewById(R.id.trek_distance_info);
        distanceInfo.setText("Distance : " + trek.getDistance() + " km");

        View details = rootView.findViewById(R.id.details_container);
        // The route is stored as the view's tag so the click handler can tell which route was
        // tapped.
        details.setTag(trek);
        details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateNewTrekActivity.this.attemptCreate((JTrekRoute)v.getTag());
            }
        });

        // Row height and top margin come from dimension resources so that all rows are the same
        // size.
        LinearLayout.LayoutParams rootViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) getResources().getDimension(R.dimen.trek_menu_item_height));
        rootViewParams.setMargins(0, (int) getResources().getDimension(R.dimen.trek_menu_item_top_margin), 0, 0);
        container.addView(rootView, rootViewParams);

        GoogleMapOptions mapOptions = new GoogleMapOptions();
        // Map type normal with the compass, zoom controls and every gesture turned off, so the
        // thumbnail is a static preview.
        mapOptions.mapType(GoogleMap.MAP_TYPE_NORMAL)
                .compassEnabled(false)
                .rotateGesturesEnabled(false)
                .tiltGesturesEnabled(false)
                .zoomControlsEnabled(false)
                .zoomGesturesEnabled(false)
                .scrollGesturesEnabled(false);
        // The map is attached only after the container has been laid out, through the listener
        // from TreksActivity, which receives the options above.
        mapContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new GlobalLayoutListener(this, mapContainerId, trekData, mapOptions, mapContainer));

        return mapContainerId;
    }

    /**
     * Sets the status text and shows the progress view before the task starts; the result arrives
     * in UserTask.onPostExecute on the UI thread.
     */
    public void attemptCreate(JTrekRoute route) {

        _trekCreateStatusMessageView.setText(R.string.trek_create_status_message);
        showProgress(true);
        _createTask = new UserTask(this, route);
        _createTask.execute((Void) null);
    }

    /**
     * Shows the progress UI and hides the trek list.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Both views are made visible first so their fades can be seen, and the final visibility
        // is set when each animation ends: when show is true the status view fades in and the list
        // fades out, and the reverse happens when it is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            _trekCreateStatusView.setVisibility(View.VISIBLE);
            _trekCreateStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    _trekCreateStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            _trekListContainerView.setVisibility(View.VISIBLE);
            _trekListContainerView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    _trekListContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            _trekCreateStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            _trekListContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Creates the selected personal trek in the background.
     */
    public class UserTask extends AsyncTask<Void, Void, Boolean> {

        JTrekRoute _routeDetails;
        Activity _act;

        public UserTask(Activity act, JTrekRoute route) {
            this._act = act;
            _routeDetails = route;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Runs on a background thread; a DataException from createPersonalTrek is reported as
            // false, and no other exception is caught here.
            Dashboard data = DataManagerFactory.getDataManager().getDashboardData();
            PersonalTrek personalTrek = data.getPersonalTrek();
            try {
                personalTrek.createPersonalTrek(_routeDetails);
            } catch (DataException e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The task reference is cleared and the progress view hidden before either outcome is
            // handled.
            _createTask = null;
            showProgress(false);

            if (success) {
                // Opens TreksActivity and finishes this screen, so Back does not return to the
                // route list.
                Intent personalTrekActivityIntent =  new Intent(_act, TreksActivity.class);
                startActivity(personalTrekActivityIntent);
                finish();
            } else {
                // On failure the list is shown again, so the user can tap a route to retry.
                Toast.makeText(_act, "Unable to create trek at the moment.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            _createTask = null;
            showProgress(false);
        }
    }
}
