/*
 * Routing activity for badge challenges: it loads the current challenge data, forwards the
 * launching intent to the daily or the average challenge screen, then closes itself. When no
 * challenge data exists it just finishes. When the intent marks the challenge as scheduled, it
 * stops without forwarding.
 */
package in.mpower.getactive.mapp.android.events.badge;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import in.mpower.getactive.mapp.android.common.ActivityBase;
import in.mpower.getactive.mapp.android.events.badge.AvgBadgeChallenge.AvgBadgeChallengeActivity;
import in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge.BadgeChallenge;
import in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge.DailyBadgeChallengeActivity;
import in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge.JBadgeChallengeInfoResp;
import in.mpower.getactive.mapp.android.events.data.EventsData;
import in.mpower.getactive.mapp.android.events.data.EventsDataManager;

public class BadgeChallengeDisplayActivity extends ActivityBase {

    private CustomCircularProgress mprogressBar;

    private DisplayImageOptions options;

    private BadgeChallenge badgeChallenge;
    private JBadgeChallengeInfoResp challenge;
    private boolean isScheduled = false;

    private int targetPercent;
    private static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
    private ObjectAnimator targetAnim;
    private ObjectAnimator progressAchievedAnim;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first, because it fills badgeChallenge and challenge, which the routing below
        // reads.
        if (!fetchBadgeChallengeData()) {
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();

        // The intent must carry a Boolean under challenge_status; a missing extras bundle or a
        // missing value throws when unboxed.
        isScheduled = (Boolean) extras.get("challenge_status");

        if (isScheduled) {
            return;
        }

        // Reuses the launching intent so its extras reach the target screen unchanged; only the
        // target class is swapped.
        Intent i = getIntent();
        if (challenge != null) {
            if (challenge.getType() == JBadgeChallengeInfoResp.TYPE_DAILY) {
                i.setClass(BadgeChallengeDisplayActivity.this,
                        DailyBadgeChallengeActivity.class);
            } else {
                i.setClass(BadgeChallengeDisplayActivity.this,
                        AvgBadgeChallengeActivity.class);
            }
        } else {
            // A null first entry falls back to the average challenge screen.
            i.setClass(BadgeChallengeDisplayActivity.this,
                    AvgBadgeChallengeActivity.class);
        }
        startActivity(i);
        // Removes this activity, so back navigation skips the forwarding step.
        finish();
    }

    /**
     * Returns true only when the events data holds a badge challenge, and then takes its first
     * entry, so the data list must contain at least one item.
     */
    private boolean fetchBadgeChallengeData() {
        EventsData data = EventsDataManager.getInstance().getData(null);
        badgeChallenge = (data != null) ?
                data.getBadgeChallenge() :
                null;
        if (badgeChallenge != null) {
            challenge = badgeChallenge.getData().get(
                    0);
            return true;
        }
        return false;
    }

    @Override
    protected String getMenuKey() {
        return "NAV_EVENTS";
    }

    @Override
    protected void handleDataRefresh() {
    }


}
