/*
 * Hosts one daily badge challenge screen. It reads the cached events data once, takes the first
 * challenge, and shows a success, failed or in-progress fragment based on that challenge's
 * progress status. Each fragment fetches the same challenge from EventsDataManager on its own, so
 * the activity uses it only to choose which fragment to show.
 */
package in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import in.mpower.getactive.mapp.android.common.ActivityUtils;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.data.EventsData;
import in.mpower.getactive.mapp.android.events.data.EventsDataManager;

public class DailyBadgeChallengeActivity extends AppCompatActivity {

    JBadgeChallengeInfoResp challenge;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.daily_badge_challenge_activity);

        // When no challenge is cached, onCreate returns right after setting the layout, so no
        // fragment is placed and the back button gets no click listener.
        boolean isDataFetched = fetchBadgeChallengeData();
        if (!isDataFetched)
            return;

        showBadgeView();
        handleBackButton();
    }

    void handleBackButton() {
        ((ImageView) findViewById(R.id.back_iv)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }


    /**
     * Requires challenge to be set by fetchBadgeChallengeData. COMPLETED maps to the success view,
     * LOST to the failed view, and any other status to the progress view.
     */
    void showBadgeView() {

        if (challenge.getProgress().getStatus() == JBadgeChallengeInfoResp.STATUS.COMPLETED) {
            showFragment(DailyBadgeSuccessFragment.getInstance(), false);
        } else if (challenge.getProgress().getStatus() == JBadgeChallengeInfoResp.STATUS.LOST) {
            showFragment(DailyBadgeFailedFragment.getInstance(), false);
        } else {
            showFragment(DailyBadgeProgressFragment.getInstance(), false);
        }
    }

    private boolean fetchBadgeChallengeData() {
        EventsDataManager eventsDataManager = EventsDataManager.getInstance();
        EventsData data = eventsDataManager.getData(null);
        BadgeChallenge badgeChallenge = null;
        if (data != null)
            badgeChallenge = data.getBadgeChallenge();
        if (badgeChallenge != null) {
            // Only the first entry is used, so the list must hold at least one element.
            challenge = badgeChallenge.getData().get(0);
            return true;
        }
        return false;
    }

    private void showFragment(@NonNull Fragment fragment, boolean addFragment) {
        ActivityUtils.replaceFragmentInActivity(
                getSupportFragmentManager(), fragment, R.id.container,
                addFragment);
    }


}
