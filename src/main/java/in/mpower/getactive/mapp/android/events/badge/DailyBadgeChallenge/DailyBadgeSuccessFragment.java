/*
 * Shows a completed daily badge challenge. On each resume it finds the views and fills in the
 * upper-cased badge name, the start and end dates, successful days out of total days, competitors
 * won out of total, and the badge image. The challenge is fetched in onCreate and retried in
 * onResume. updateView runs only after initView has set the views and a challenge is present.
 */
package in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge;

import static android.text.format.DateUtils.DAY_IN_MILLIS;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.data.EventsData;
import in.mpower.getactive.mapp.android.events.data.EventsDataManager;

import java.text.SimpleDateFormat;

public class DailyBadgeSuccessFragment extends Fragment {

    JBadgeChallengeInfoResp challenge;
    TextView days_completed_tv, badgeName_tv, competitors_won_tv, start_date_tv, end_date_tv;
    ImageView status_iv, badge_iv;
    private DisplayImageOptions options;
    /**
     * Formats dates as a two-digit day, an abbreviated month name and a four-digit year, in the
     * default locale.
     */
    private final SimpleDateFormat badgeChallengeDateFormat = new SimpleDateFormat("dd MMM yyyy");

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isDataFetched = fetchBadgeChallengeData();
        if (!isDataFetched)
            return;
    }


    public static DailyBadgeSuccessFragment getInstance() {
        return new DailyBadgeSuccessFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.daily_badge_success_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        initView();
        // Retries the cache when onCreate found nothing. If it is still empty, the views keep
        // their inflated defaults.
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
    }

    void updateView() {
        // Total days span from the start date to one day past the end date in the Asia/Calcutta
        // zone. This is the denominator of the days tally, e.g. "30/30" when every day succeeded.
        int totalNumberOfDays = DateUtils.getDaysOffset(challenge.getStartDate(), challenge.getEndDate() + DAY_IN_MILLIS, "Asia/Calcutta");
        int numberOfDaysCompleted = challenge.getProgress().getDaysCompletedSuccessfully();

        badgeName_tv.setText(challenge.getName().toUpperCase());
        start_date_tv.setText(badgeChallengeDateFormat.format(challenge.getStartDate()));
        end_date_tv.setText(badgeChallengeDateFormat.format(challenge.getEndDate()));
        days_completed_tv.setText(String.format("%d/%d", numberOfDaysCompleted, totalNumberOfDays));
        // Competitors won over total competitors, both read as ints from the progress, e.g.
        // "4/10".
        competitors_won_tv.setText(String.format("%d/%d", challenge.getProgress().getCompetitorsWonAsInt(),
                challenge.getProgress().getTotalCompetitorsAsInt()));

        // The badge image is cached in memory and on disk, so later resumes of this screen can
        // reuse it instead of downloading it again.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // The image URL comes from the badgeURL entry of the reward settings, resolved by
        // CommonUtil.getImageUrl. Loading is asynchronous, and the bitmap is set on badge_iv only
        // when loading completes, so the view keeps its layout image until then, or if loading
        // fails.
        ImageLoader.getInstance().loadImage(CommonUtil.getImageUrl(challenge.getRewardSettings().getString("badgeURL")), options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                badge_iv.setImageBitmap(loadedImage);
            }
        });
    }


    /**
     * Same lookup as the other challenge screens: the first entry of the cached badge challenge
     * list, or false when nothing is cached.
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
