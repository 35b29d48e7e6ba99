/*
 * Lists the trek routes the user has not yet attempted and lets them start a personal trek on one
 * of them. onCreate builds one entry per unattempted route from the shared PersonalTrek data, with
 * the route stored in each entry's tag. A tap runs attemptCreate, which shows a progress view and
 * starts a UserTask; the task calls PersonalTrek.createPersonalTrek on a worker thread. On success
 * the screen opens TreksActivity and finishes; on failure it shows a toast and stays open. Only
 * one task reference is held at a time, and onDestroy cancels it along with the pending map-image
 * loads.
 */
package in.mpower.getactive.mapp.android.events.treks;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.common.ActivityBase;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.TrekMenuData;
import in.mpower.getactive.mapp.android.events.TreksActivity;
import in.mpower.getactive.mapp.android.events.data.EventsDataManager;
import in.mpower.getactive.mapp.android.events.data.JTrekRoute;
import in.mpower.getactive.mapp.android.events.groupathon.TrekDataLoader;

import io.reactivex.disposables.CompositeDisposable;

public class CreateNewTrekActivity extends ActivityBase {

	/**
	 * The running creation task, or null when none is running; both onPostExecute and onCancelled
	 * reset it, and onDestroy cancels it only while it is still set.
	 */
	private UserTask _createTask;

	// UI references.
	private View _trekListContainerView;
    private View _trekCreateStatusView;
    private TextView _trekCreateStatusMessageView;

	/**
	 * Collects the subscriptions of the thumbnail map loads started in addMapThumbnail, so that
	 * all of them are dropped together in onDestroy.
	 */
	private CompositeDisposable disposable = new CompositeDisposable();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trek_personal_createnew_main);
		AndroidUtils.changeFontsWithTags(this, (ViewGroup) findViewById(android.R.id.content), AndroidUtils.Font.CABIN);

		_trekListContainerView = (LinearLayout) findViewById(R.id.trek_personal_trek_create_root);
		_trekCreateStatusView = findViewById(R.id.trek_create_status);
		_trekCreateStatusMessageView = (TextView) findViewById(R.id.trek_create_status_message);

        // Routes come from getNewTreksForUser, which excludes every route whose trek is active or
        // completed, so an already-attempted route never appears here.
        int IDCounter = 100;
        for (JTrekRoute routeData : EventsDataManager.getInstance().getData(null).
                getPersonalTrek().getNewTreksForUser())
        {
            IDCounter = addMapThumbnail(IDCounter, getTrekMenuData(routeData), (LinearLayout) _trekListContainerView, routeData) + 1;
        }

	}

	@Override
	protected void onDestroy() {
		// Pending map loads are disposed before the base class tears the activity down.
		disposable.dispose();
		super.onDestroy();
		// A task still running when the screen closes is cancelled, so onPostExecute does not
		// start TreksActivity or finish an activity that is already gone.
		if(null!= _createTask)
			_createTask.cancel(true);
	}

	/**
	 * Builds the display model from the route's ID, its derived details and its name; the third
	 * constructor argument is passed as null.
	 */
	private TrekMenuData getTrekMenuData(JTrekRoute route) {
		TrekMenuData.TrekRouteDetails details = TrekMenuData.TrekRouteDetails.getTrekRouteDetails(route);
		return new TrekMenuData(route.getRouteID(), details, null, route.getName());
	}


	private int addMapThumbnail(int IDCounter, TrekMenuData routeData, LinearLayout listLayout, final JTrekRoute routeDetails) {
        // Inflated without a parent, so the entry's size comes only from the layout params
        // supplied to addView below.
        LinearLayout trekEntry = (LinearLayout) getLayoutInflater().inflate(R.layout.trek_personal_createnew_listitem, null);

        ImageView mapThumb = (ImageView)trekEntry.findViewById(R.id.map_image);
		// Loads a 128x128 map image for the route into the thumbnail asynchronously and registers
		// the subscription in disposable.
		TrekDataLoader.loadTrekMap(routeData.getTrekRouteId(), "128x128", mapThumb, disposable);

        TextView tmp = (TextView) trekEntry.findViewById(R.id.trek_label);
        tmp.setText(routeData.trekLabel);

		tmp = (TextView) trekEntry.findViewById(R.id.trek_distance_info);
        // The route distance is read as kilometres, converted to metres and truncated to a long
        // before formatting; for example, 12.5 km becomes 12500 m and is then shown in the user's
        // unit system.
        tmp.setText(String.format("Distance: %s %s",
                UnitSystemUtils.distanceToString(UnitSystemUtils.km2Meters(routeDetails.getDistance()).longValue()),
                UnitSystemUtils.getDistanceUnit()));

        View detailsContainer = trekEntry.findViewById(R.id.details_container);
        // The click handler reads the route back from this tag, so it receives the route that
        // belongs to this entry.
        detailsContainer.setTag(routeDetails);
        detailsContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptCreate((JTrekRoute) view.getTag());
			}
		});

        // Each entry fills the list width and has a fixed height of 120 dp, converted to pixels
        // for the current screen density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                AndroidUtils.dpToPx(120, this));
        AndroidUtils.changeFontsWithTags(this, trekEntry, AndroidUtils.Font.CABIN);
        listLayout.addView(trekEntry, params);
        return 100;
	}

	/**
	 * Called when a route entry is clicked. It sets the status text, fades the list out and runs
	 * the creation off the main thread. THREAD_POOL_EXECUTOR lets this task run in parallel
	 * instead of queuing behind other AsyncTasks on the default serial executor.
	 */
	public void attemptCreate(JTrekRoute routeDetails) {
        _trekCreateStatusMessageView.setText(R.string.trek_create_status_message);
        showProgress(true);
        _createTask = new UserTask(this, routeDetails);
        _createTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	public class UserTask extends AsyncTask<Void, Void, Boolean> {

        JTrekRoute _routeDetails;

        public UserTask(Activity activity, JTrekRoute routeDetails) {
            _routeDetails = routeDetails;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (!AndroidUtils.isOnline(getApplicationContext())) {
                return false;
            }
            PersonalTrek userTreks = EventsDataManager.getInstance().getData(null).getPersonalTrek();
            boolean result = true;

            try {
                userTreks.createPersonalTrek(_routeDetails);
            } catch (DataException e) {
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread. The reference is cleared first so that a later onDestroy
            // does not try to cancel a task that has already finished.
            _createTask = null;
            showProgress(false);

            if (success) {
                Intent i = new Intent(CreateNewTrekActivity.this, TreksActivity.class);
                // REORDER_TO_FRONT brings an existing TreksActivity instance forward instead of
                // stacking a new one; this screen then finishes.
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                CreateNewTrekActivity.this.finish();
            } else {
                // On failure the list is shown again, so the user can pick a route and retry.
                Toast.makeText(CreateNewTrekActivity.this, R.string.trek_create_personal_fail_message, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // After a cancellation the progress view is hidden and no message is shown.
            _createTask = null;
            showProgress(false);
        }
    }


	/**
	 * Shows the progress UI and hides the trek list.
	 */
	private void showProgress(final boolean show) {
		// Cross-fades the status view and the route list over the platform's short animation time;
		// show picks which of the two ends up visible.
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

		// The view is made visible before fading so that one left GONE by an earlier call can
		// animate back in; the end listener then sets GONE once it has faded out.
		_trekCreateStatusView.setVisibility(View.VISIBLE);
		_trekCreateStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						_trekCreateStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
					}
				});

		// This is the reverse of the status view: the list fades out while progress is shown and
		// fades back in when it is hidden.
		_trekListContainerView.setVisibility(View.VISIBLE);
		_trekListContainerView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						_trekListContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
					}
				});
	}

    @Override
    protected String getMenuKey() {
        return "NAV_EVENTS";
    }


    @Override
    protected void handleDataRefresh() {
    }
}
