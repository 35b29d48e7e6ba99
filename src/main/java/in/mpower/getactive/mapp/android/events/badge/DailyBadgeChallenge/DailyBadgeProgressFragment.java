/*
 * Shows a daily badge challenge still in progress: today's step target and what remains, a
 * progress bar, the dates, active and total competitors, a countdown to the end of the day, and a
 * grid of challenge days. onResume finds the views, fetches the challenge if onCreate did not, and
 * calls updateView. updateView starts a one-second CountDownTimer whose onFinish calls updateView
 * again, so the screen refreshes when the day rolls over. onPause cancels the timer, and
 * updateView cancels any running timer before starting its own.
 */
package in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge;

import static android.text.format.DateUtils.DAY_IN_MILLIS;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.views.DualToneProgressBarWithPositionMarker;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.data.EventsData;
import in.mpower.getactive.mapp.android.events.data.EventsDataManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DailyBadgeProgressFragment extends Fragment {


    JBadgeChallengeInfoResp challenge;
    TextView total_steps_tv, need_to_finish_tv, remaining_tv, start_date_tv, end_date_tv, timer_tv, active_competitors_tv, total_competitors_tv;
    ImageView timer_iv;
    GridView dayInfo_gv;
    DualToneProgressBarWithPositionMarker progressBar;
    private final SimpleDateFormat badgeChallengeDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    /**
     * Kept so the timer can be cancelled in onPause and before updateView replaces it. It is null
     * after cancelTimer runs.
     */
    private BadgeChallengeTimer countDownTimer = null;

    /**
     * The default constructor
     */
    public DailyBadgeProgressFragment() {
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isDataFetched = fetchBadgeChallengeData();
        if (!isDataFetched)
            return;
    }


    public static DailyBadgeProgressFragment getInstance() {
        return new DailyBadgeProgressFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.daily_badge_progress_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        initView();
        if (challenge == null && !fetchBadgeChallengeData())
            return;
        updateView();
    }

    @Override
    public void onPause() {
        // Stops the countdown so it does not tick or refresh the view while the fragment is
        // paused. onResume starts a new one through updateView.
        cancelTimer();
        super.onPause();
    }

    void initView() {
        timer_tv = (TextView) getView().findViewById(R.id.timer_tv);
        progressBar = (DualToneProgressBarWithPositionMarker) getView().findViewById(R.id.progress_view);
        dayInfo_gv = (GridView) getView().findViewById(R.id.day_info_gv);
        total_steps_tv = (TextView) getView().findViewById(R.id.total_steps_tv);
        need_to_finish_tv = (TextView) getView().findViewById(R.id.need_tofinish_tv);
        remaining_tv = (TextView) getView().findViewById(R.id.remaining_steps_tv);
        start_date_tv = (TextView) getView().findViewById(R.id.start_date_value_tv);
        end_date_tv = (TextView) getView().findViewById(R.id.end_date_value_tv);
        active_competitors_tv = (TextView) getView().findViewById(R.id.active_competitors_tv);
        total_competitors_tv = (TextView) getView().findViewById(R.id.total_competitors_tv);
    }

    void updateView() {
        active_competitors_tv.setText(String.valueOf(challenge.getProgress().getActiveCompetitorsAsInt()));
        total_competitors_tv.setText(String.valueOf(challenge.getProgress().getTotalCompetitorsAsInt()));
        start_date_tv.setText(badgeChallengeDateFormat.format(challenge.getStartDate()));
        end_date_tv.setText(badgeChallengeDateFormat.format(challenge.getEndDate()));

        total_steps_tv.setText(String.format("%d steps", challenge.getDailyAvg()));

        // A remaining count of zero or less means today's target is reached, so the remaining text
        // is cleared instead of showing a step count.
        if (challenge.getRemaining() > 0) {
            need_to_finish_tv.setText("Need to finish");
            remaining_tv.setText(String.format("%d steps", challenge.getRemaining()));
        } else {
            need_to_finish_tv.setText("You have completed today's target");
            remaining_tv.setText(null);
        }

        progressBar.setProgress(challenge.getPercentCompleted());
        long millisecond_now = System.currentTimeMillis();
        // The countdown runs from now to a second past the end of the current day (23:59:59), so
        // onFinish refreshes the view on the next day. It never exceeds one day.
        long timeDifference = DateUtils.getEndOfCurrentDay().getTime() + 1000 - millisecond_now;
        // Cancels a timer left from an earlier call, such as the one whose onFinish is running
        // now, so two timers never update timer_tv at once.
        cancelTimer();
        countDownTimer = new BadgeChallengeTimer(timeDifference);
        countDownTimer.start();


        long startDate = challenge.getStartDate();
        long endDate = challenge.getEndDate() + DAY_IN_MILLIS;
        // Caps the elapsed span at one day past the end date, so the grid stops advancing once the
        // challenge is over.
        long endDateFinal = System.currentTimeMillis() > endDate ? endDate : System.currentTimeMillis();
        // Unlike the success and failed views, the blue cells here count elapsed days from the
        // start date to now in the Asia/Calcutta zone, not successful days. The adapter then draws
        // the next day as today.
        int numberOfDaysCompleted = DateUtils.getDaysOffset(startDate, endDateFinal, "Asia/Calcutta");
        int totalNumberOfDays = DateUtils.getDaysOffset(startDate, endDate, "Asia/Calcutta");
        challenge.getProgress().getDaysCompletedSuccessfully();

        // The grid is disabled and MOVE events are consumed, so it cannot scroll and shows all
        // days at once.
        dayInfo_gv.setEnabled(false);
        dayInfo_gv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_MOVE)
                    return true;
                return false;
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Divides the screen width minus the margin_16 dimension into six square columns. For
        // example, a 1080 px screen with a 48 px margin gives (1080 - 48) / 6 = 172 px per cell.
        int gridWidth = (metrics.widthPixels - getResources().getDimensionPixelSize(R.dimen.margin_16))/6 ;

        // For square grid cells gridView height need to be set .
        ViewGroup.LayoutParams params = dayInfo_gv.getLayoutParams();
        // Adds one cell height for each started row of six. A 10-day challenge needs ceil(10 / 6)
        // = 2 rows, so with the numbers above the height is 48 + 2 * 172 = 392 px.
        params.height = (int) (getResources().getDimensionPixelSize(R.dimen.margin_16) + Math.ceil((double)totalNumberOfDays/6)*(gridWidth));
        dayInfo_gv.setLayoutParams(params);

        DailyChallengeGridAdaptor adaptor = new DailyChallengeGridAdaptor(totalNumberOfDays, numberOfDaysCompleted, getContext());
        adaptor.gridWidth = gridWidth;
        dayInfo_gv.setAdapter(adaptor);

    }

    /**
     * Takes the first badge challenge from the EventsDataManager cache. Returns false when the
     * events data or its badge challenge is missing; the list must not be empty.
     */
    private boolean fetchBadgeChallengeData() {
        EventsDataManager eventsDataManager = EventsDataManager.getInstance();
        EventsData data = eventsDataManager.getData(null);
        BadgeChallenge badgeChallenge = null;
        if (data != null)
            badgeChallenge = data.getBadgeChallenge();
        if (badgeChallenge != null) {
            challenge = badgeChallenge.getData().get(0);
            return true;
        }
        return false;
    }


    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    /**
     * Splits whole seconds into hours, minutes and seconds, each padded to two digits, so 3725
     * becomes "01 : 02 : 05". Hours are not wrapped at 24.
     */
    private void populateChallengeRemainingTime(long seconds) {
        DecimalFormat formatter = new DecimalFormat("00");
        long sec = seconds % 60;
        long min = (seconds / 60) % 60;
        long hour = (seconds / 60) / 60;

        timer_tv.setText(String.format("%s : %s : %s", formatter.format(hour), formatter.format(min), formatter.format(sec)));
    }



    /**
     * Ticks once a second and shows the time left. When it finishes at the start of the next day,
     * it redraws the whole view, which also starts the next day's timer.
     */
    private class BadgeChallengeTimer extends CountDownTimer {
        private static final long countDownInterVal = 1 * 1000;

        BadgeChallengeTimer(long timeDifferance) {
            super(timeDifferance, countDownInterVal);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the partial second, so 59999 ms left shows as 59 seconds.
            populateChallengeRemainingTime(millisUntilFinished / 1000);
        }

        @Override
        public void onFinish() {
            countDownTimer.cancel();
            updateView();
        }
    }
}
