/*
 * Shows the outcome of a finished steps countdown. It parses the event JSON from the
 * "STEPS_EVENT_DATA" extra, hands it to StepsCountdownResultViewModel, and observes dates, title,
 * the top-three leaderboard and a won or lost status. The status selects the thumb icon, its
 * circle background and the background image. As on the main screen, tapping the top-three
 * fragment opens the full leaderboard, which leaderboardFull and leaderboardActive track, and back
 * closes it first.
 */
package in.mpower.getactive.mapp.android.events.stepsCountdown;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.stepsCountdown.datamodel.StepsCountdownEventResponse;
import in.mpower.getactive.mapp.android.events.stepsCountdown.viewmodel.StepsCountdownResultViewModel;
import in.mpower.getactive.mapp.android.leaderboard.newLB.LeaderboardResponse;

public class StepsCountdownResultActivity extends AppCompatActivity implements StepsCountdownLeaderboardFragment.OnStepsCountdownLeaderboardFragmentInteractionListener {

    /**
     * Full leaderboard fragment created in pressLeaderboardButton and removed by onBackPressed.
     */
    private Fragment leaderboardFull;
    private boolean leaderboardActive = false;
    private StepsCountdownResultViewModel stepsCountdownResultViewModel;
    private ImageView backgroundImage;

    /**
     * The two outcomes that updateResultUI maps to images; the view model supplies one through its
     * status LiveData.
     */
    public enum StepsCountdownResultStatus {
        WON,
        LOST
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_steps_countdown_result);
        initView();
        initVewModel();
    }

    private void initView() {
        backgroundImage = findViewById(R.id.steps_countdown_result_background_image);
        findViewById(R.id.steps_countdown_result_back_button).setOnClickListener(l -> {
            onBackPressed();
        });
    }

    /**
     * Returns null when the extra is absent; Gson throws JsonSyntaxException on malformed JSON.
     */
    private StepsCountdownEventResponse getStepsEventDataFromIntent() {
        Intent data = getIntent();
        if (data.hasExtra("STEPS_EVENT_DATA")) {
            String dataString = data.getStringExtra("STEPS_EVENT_DATA");
            return new Gson().fromJson(dataString, StepsCountdownEventResponse.class);
        } else
            return null;
    }

    private void initVewModel() {
        // Same order as the main screen: set the event, process it, then observe.
        stepsCountdownResultViewModel = ViewModelProviders.of(this).get(StepsCountdownResultViewModel.class);
        stepsCountdownResultViewModel.setStepsCountdownEventResponse(getStepsEventDataFromIntent());
        stepsCountdownResultViewModel.processData();

        stepsCountdownResultViewModel.getStartDateMutableLiveData().observe(this, startDate -> {
            // Dates are shown only when Assert.isValid accepts them, so otherwise the layout's
            // text stays.
            if (Assert.isValid(startDate)) {
                ((TextView) findViewById(R.id.start_date_steps_result_value_tv)).setText(startDate);
            }
        });

        stepsCountdownResultViewModel.getEndDateMutableLiveData().observe(this, endDate -> {
            if (Assert.isValid(endDate)) {
                ((TextView) findViewById(R.id.end_date_steps_result_value_tv)).setText(endDate);
            }
        });

        stepsCountdownResultViewModel.getTitleMutableLiveData().observe(this, title -> {
            // The title is checked only for null, so any non-null value, including an empty one,
            // replaces the heading.
            if (title != null) {
                ((TextView) findViewById(R.id.title_steps_result_heading_tv)).setText(title);
            }
        });

        stepsCountdownResultViewModel.getLeaderboardResponseMutableLiveData().observe(this, leaderBoard -> {
            if (leaderBoard != null) {
                addLeaderboard(leaderBoard);
            }
        });

        stepsCountdownResultViewModel.getStepsResultStatusMutableLiveData().observe(this, resultStatus -> {
            if (resultStatus != null) {
                updateResultUI(resultStatus);
            }
        });

    }

    /**
     * replace keeps at most one top-three fragment in the container, so a new emission replaces
     * the old one.
     */
    private void addLeaderboard(LeaderboardResponse leaderboard) {
        StepsCountdownLeaderboardFragment stepsCountdownLeaderboardFragment = StepsCountdownLeaderboardFragment
                .newInstance(leaderboard);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        // replace is used here, as in the main activity.
        fragmentTransaction.replace(R.id.steps_countdown_result_leader_board_framelayout, stepsCountdownLeaderboardFragment);
        fragmentTransaction.commit();
    }

    private void updateResultUI(StepsCountdownResultStatus resultStatus) {
        final ImageView thumbIv = findViewById(R.id.steps_countdown_result_thumb_imageview);

        // WON shows a thumb up on a green circle with the happy image, and LOST shows a thumb down
        // on a red circle with the sad image.
        if (resultStatus.equals(StepsCountdownResultStatus.WON)) {
            thumbIv.setImageDrawable(getResources().getDrawable(R.drawable.thumb_up));
            thumbIv.setBackground(getResources().getDrawable(R.drawable.steps_countdown_result_green_circle));
            backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.steps_happy));
        } else if (resultStatus.equals(StepsCountdownResultStatus.LOST)) {
            thumbIv.setImageDrawable(getResources().getDrawable(R.drawable.thumb_down));
            thumbIv.setBackground(getResources().getDrawable(R.drawable.steps_countdown_result_red_circle));
            backgroundImage.setImageDrawable(getResources().getDrawable(R.drawable.steps_sad));
        }

        // Elevation 10 makes the thumb draw above sibling views that have lower elevation.
        ViewCompat.setTranslationZ(thumbIv, 10);
    }

    @Override
    public void pressLeaderboardButton() {
        // Elevation 12 is set before the transaction so the full-leaderboard container draws over
        // the thumb, which sits at 10.
        ViewCompat.setTranslationZ(findViewById(R.id.steps_countdown_result_full_leaderboard), 12);
        leaderboardFull = StepsCountdownLeaderboard.getInstance(stepsCountdownResultViewModel.getStepsCountdownEventResponse());
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom);
        fragmentTransaction.replace(R.id.steps_countdown_result_full_leaderboard,
                leaderboardFull);
        fragmentTransaction.commit();
        leaderboardActive = true;
    }

    @Override
    public void onBackPressed() {
        // While the full leaderboard is open, back removes it with the slide animations and resets
        // the flag; otherwise the activity handles back normally.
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
}
