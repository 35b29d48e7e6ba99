/*
 * Screen for a steps countdown event that is still running. It parses the event JSON from the
 * intent, hands it to StepsCountdownViewModel, and observes that model's LiveData to fill the
 * dates, step totals, challenge name, an animated progress chart and the top-three fragment. When
 * the launch flag becomes true, it opens StepsCountdownResultActivity with the event data and
 * finishes itself. Tapping the top-three fragment shows the full leaderboard; leaderboardFull and
 * leaderboardActive track it, so a back press closes it before leaving the screen.
 */
package in.mpower.getactive.mapp.android.events.stepsCountdown;

import android.animation.ValueAnimator;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.views.curveanimatedprogress.FitChart;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.stepsCountdown.datamodel.StepsCountdownEventResponse;
import in.mpower.getactive.mapp.android.events.stepsCountdown.viewmodel.StepsCountdownViewModel;
import in.mpower.getactive.mapp.android.leaderboard.newLB.LeaderboardResponse;

public class StepsCountdownMainActivity extends AppCompatActivity implements StepsCountdownLeaderboardFragment.OnStepsCountdownLeaderboardFragmentInteractionListener {

    /**
     * Full leaderboard fragment created in pressLeaderboardButton; onBackPressed removes this
     * exact instance.
     */
    private Fragment leaderboardFull;
    /**
     * True from pressLeaderboardButton until the back press that removes the full leaderboard.
     */
    private boolean leaderboardActive = false;
    private FitChart fitChart;

    private StepsCountdownViewModel stepsCountdownViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_top, R.anim.cb_face_out);
        setContentView(R.layout.activity_steps_countdown_main);
        initViews();
        initViewModel();
    }

    /**
     * Returns null when the "STEPS_COUNTDOWN" extra is absent, and the view model then receives
     * null. Gson throws JsonSyntaxException on malformed JSON.
     */
    private StepsCountdownEventResponse getDataFromIntent() {
        Intent intent = getIntent();

        if (intent.hasExtra("STEPS_COUNTDOWN")) {
            String dataString = intent.getStringExtra("STEPS_COUNTDOWN");
            return new Gson().fromJson(dataString, StepsCountdownEventResponse.class);
        } else
            return null;
    }

    private void initViews() {
        fitChart = findViewById(R.id.steps_progress_bar);
        findViewById(R.id.steps_countdown_back_button).setOnClickListener(v -> {
            onBackPressed();
        });
    }

    /**
     * Serializes the view model's current event back to JSON under "STEPS_EVENT_DATA", the key the
     * result activity reads. Calling finish means going back from the result screen does not
     * return here.
     */
    private void startResultActivity() {
        Intent intent = new Intent(this, StepsCountdownResultActivity.class);
        intent.putExtra("STEPS_EVENT_DATA", new Gson().toJson(stepsCountdownViewModel.getStepsCountdownEventResponse()));
        startActivity(intent);
        finish();
    }

    private void initViewModel() {
        // The event is set before processData runs, and observers are attached afterwards;
        // LiveData delivers values that are already set once the activity is active.
        stepsCountdownViewModel = ViewModelProviders.of(this).get(StepsCountdownViewModel.class);
        stepsCountdownViewModel.setStepsCountdownEventResponse(getDataFromIntent());
        stepsCountdownViewModel.processData();

        stepsCountdownViewModel.getLaunchResultActivityMutableLiveData().observe(this, launchResultActivity -> {
            // The Boolean is checked for null before unboxing, so only an explicit true opens the
            // result screen.
            if (launchResultActivity != null && launchResultActivity) {
                startResultActivity();
            }
        });

        stepsCountdownViewModel.getStartDateMutableLiveData().observe(this, startDate -> {
            if (Assert.isValid(startDate)) {
                ((TextView) findViewById(R.id.start_date_steps_countdown_value_tv)).setText(startDate);
            }
        });

        stepsCountdownViewModel.getEndDateMutableLiveData().observe(this, endDate -> {
            if (Assert.isValid(endDate)) {
                ((TextView) findViewById(R.id.end_date_steps_countdown_value_tv)).setText(endDate);
            }
        });

        stepsCountdownViewModel.getTotalStepsByYouMutableLiveData().observe(this, totalStepsByYou -> {
            if (Assert.isValid(totalStepsByYou)) {
                ((TextView) findViewById(R.id.steps_by_you_value_tv)).setText(totalStepsByYou);
            }
        });

        stepsCountdownViewModel.getTotalStepsByAllMutableLiveData().observe(this, totalStepsByAll -> {
            if (Assert.isValid(totalStepsByAll)) {
                ((TextView) findViewById(R.id.steps_by_all_value_tv)).setText(totalStepsByAll);
            }
        });

        stepsCountdownViewModel.getPercentCompletedMutableLiveData().observe(this, percentComplete -> {
            if (percentComplete != null) {
                setProgressValue(percentComplete);
            }
        });

        stepsCountdownViewModel.getStepsChallengeNameMutableLiveData().observe(this, stepsChallengeName -> {
            if (Assert.isValid(stepsChallengeName)) {
                ((TextView) findViewById(R.id.steps_coundown_million_heading)).setText(stepsChallengeName);
            }
        });

        stepsCountdownViewModel.getLeaderboardResponseMutableLiveData().observe(this, leaderboardResponse -> {
            if (leaderboardResponse != null) {
                addLeaderboardFragment(leaderboardResponse);
            }
        });
    }

    /**
     * Animates from 0 to the given value over 400 ms with ease-in-out. Each frame sets the chart
     * and a label rounded to a whole number; for example, 42.6 ends as "43%". The value is
     * therefore treated as a percentage.
     */
    private void setProgressValue(float progressValue) {
        final TextView percentageCompleted = findViewById(R.id.steps_progress_percent);
        ValueAnimator valueAnimator = ValueAnimator.ofFloat((float) 0.0, progressValue).setDuration(400);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addUpdateListener(animation -> {
            float progressFill = (float) animation.getAnimatedValue();
            fitChart.setValue(progressFill, Color.parseColor("#017999"));

            int percent = Math.round((float) animation.getAnimatedValue());
            percentageCompleted.setText(String.valueOf(percent).concat("%"));
        });
        valueAnimator.start();
    }

    /**
     * replace discards any previous top-three fragment in this container, so each new leaderboard
     * emission shows only the latest response.
     */
    private void addLeaderboardFragment(LeaderboardResponse leaderboardResponse) {
        StepsCountdownLeaderboardFragment stepsCountdownLeaderboardFragment = StepsCountdownLeaderboardFragment
                .newInstance(leaderboardResponse);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.replace(R.id.steps_countdown_leaderboard_framelayout_fragment, stepsCountdownLeaderboardFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onBackPressed() {
        // While the full leaderboard is open, back removes it with the slide animations and resets
        // the flag. Only the next back press leaves the activity.
        if (leaderboardActive) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom);
            fragmentTransaction.remove(leaderboardFull)
                    .commit();
            leaderboardActive = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void pressLeaderboardButton() {
        // getInstance also overwrites the static event response used by the leaderboard. A
        // repeated tap replaces the old full leaderboard, and leaderboardFull then points to the
        // new instance.
        leaderboardFull = StepsCountdownLeaderboard.getInstance(stepsCountdownViewModel.getStepsCountdownEventResponse());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom);
        fragmentTransaction.replace(R.id.steps_countdown_full_leaderboard,
                leaderboardFull);
        fragmentTransaction.commit();
        leaderboardActive = true;
    }
}
