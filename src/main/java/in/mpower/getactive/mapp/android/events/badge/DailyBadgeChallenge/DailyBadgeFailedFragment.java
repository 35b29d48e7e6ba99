/*
 * Shows a lost daily badge challenge. The screen has the badge name, the start and end dates,
 * successful days out of total days, competitors won out of total, and a grid with one circle per
 * challenge day. The challenge is fetched in onCreate and again in onResume if it is still
 * missing. updateView needs the views from initView and a non-null challenge, so onResume calls
 * them in that order and stops early when there is no data.
 */
package in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge;

import static android.text.format.DateUtils.DAY_IN_MILLIS;

import android.os.Bundle;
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
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.data.EventsData;
import in.mpower.getactive.mapp.android.events.data.EventsDataManager;

import java.text.SimpleDateFormat;

public class DailyBadgeFailedFragment extends Fragment {

    JBadgeChallengeInfoResp challenge;
    TextView days_completed_tv, badgeName_tv, competitors_won_tv, start_date_tv, end_date_tv;
    ImageView status_iv, badge_iv;
    GridView dayInfo_gv;
    private final SimpleDateFormat badgeChallengeDateFormat = new SimpleDateFormat("dd MMM yyyy");

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isDataFetched = fetchBadgeChallengeData();
        if (!isDataFetched)
            return;
    }


    public static DailyBadgeFailedFragment getInstance() {
        return new DailyBadgeFailedFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.daily_badge_challenge_failed, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Views are looked up from getView(), which exists only after onCreateView has inflated
        // the layout.
        initView();
        if (challenge == null && !fetchBadgeChallengeData())
            return;
        updateView();
    }

    void initView() {
        status_iv = (ImageView) getView().findViewById(R.id.status_imageView);
        badgeName_tv = (TextView) getView().findViewById(R.id.badgeName_tv);
        badge_iv = (ImageView) getView().findViewById(R.id.badge_imageview);
        start_date_tv = (TextView) getView().findViewById(R.id.start_date_value_tv);
        end_date_tv = (TextView) getView().findViewById(R.id.end_date_value_tv);
        days_completed_tv = (TextView) getView().findViewById(R.id.days_completed);
        competitors_won_tv = (TextView) getView().findViewById(R.id.competitorsWon);
        dayInfo_gv = (GridView) getView().findViewById(R.id.day_info_gv);
    }

    void updateView() {
        // The day count is taken from the start date to one day past the end date, in the
        // Asia/Calcutta zone. It is both the denominator of the days tally and the number of grid
        // cells.
        int totalNumberOfDays = DateUtils.getDaysOffset(challenge.getStartDate(), challenge.getEndDate() + DAY_IN_MILLIS, "Asia/Calcutta");
        // Here "completed" means successfully completed days, unlike the progress view, which
        // counts elapsed days. This count decides how many cells are drawn blue.
        int numberOfDaysCompleted = challenge.getProgress().getDaysCompletedSuccessfully();

        badgeName_tv.setText(challenge.getName().toUpperCase());
        start_date_tv.setText(badgeChallengeDateFormat.format(challenge.getStartDate()));
        end_date_tv.setText(badgeChallengeDateFormat.format(challenge.getEndDate()));
        days_completed_tv.setText(String.format("%d/%d", numberOfDaysCompleted, totalNumberOfDays));
        competitors_won_tv.setText(String.format("%d/%d", challenge.getProgress().getCompetitorsWonAsInt(),
                challenge.getProgress().getTotalCompetitorsAsInt()));

        // The grid is disabled and MOVE events are consumed, so it shows a fixed picture of all
        // days without scrolling. Other touch events are passed on.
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
        // Cells are square: the screen width minus the margin_16 dimension, split into six
        // columns. For example, a 1080 px screen with a 48 px margin gives (1080 - 48) / 6 = 172
        // px per cell.
        int gridWidth = (metrics.widthPixels - getResources().getDimensionPixelSize(R.dimen.margin_16))/6 ;

        // For square grid cells gridView height need to be set .
        ViewGroup.LayoutParams params = dayInfo_gv.getLayoutParams();
        // The height is the margin plus one cell height for each row of six, rounded up. With 30
        // days, 172 px cells and a 48 px margin, that is 48 + 5 * 172 = 908 px, so every row shows
        // without scrolling.
        params.height = (int) (getResources().getDimensionPixelSize(R.dimen.margin_16) + Math.ceil((double)totalNumberOfDays/6)*(gridWidth));
        dayInfo_gv.setLayoutParams(params);

        DailyChallengeGridAdaptor adaptor = new DailyChallengeGridAdaptor(totalNumberOfDays, numberOfDaysCompleted, getContext());
        // Marks the grid as failed, so the first day after the successful ones is drawn orange
        // instead of yellow.
        adaptor.isFailed = true;
        adaptor.gridWidth = gridWidth;
        dayInfo_gv.setAdapter(adaptor);

    }

    /**
     * Reads the badge challenge from the shared EventsDataManager cache and keeps its first entry.
     * Returns false, leaving challenge unchanged, when there is no events data or no badge
     * challenge.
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
}
