/*
 * Shows a completed average challenge: dates, target and achieved daily averages, the badge name
 * and the badge image. It shares the activity-scoped BadgeChallengeViewModel, reloads it in
 * onCreate and binds views on each resume. It then registers an observer on challengeData that
 * refreshes the text at once and starts an asynchronous image load through Universal Image Loader.
 */
package in.mpower.getactive.mapp.android.events.badge.AvgBadgeChallenge;

import android.arch.lifecycle.ViewModelProviders;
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
import in.mpower.getactive.mapp.android.events.R;

public class AvgChallengeSuccessFragment extends Fragment {

    TextView startDate_Tv;
    TextView endDate_Tv;
    TextView targetAvg_Tv;
    TextView currentAvg_Tv;
    TextView badgeName_Tv;
    ImageView badge_Iv;
    private DisplayImageOptions options;

    BadgeChallengeViewModel viewModel;

    public static AvgChallengeSuccessFragment getInstance() {
        return new AvgChallengeSuccessFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initVM();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.avg_badge_challenge_success_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fields are bound first because the observer added next may run at once while the
        // fragment is resumed.
        initView();
        listenForUpdate();
    }


    void initVM() {
        viewModel = ViewModelProviders.of(getActivity()).get(BadgeChallengeViewModel.class);
        viewModel.loadData();
    }


    void initView() {
        startDate_Tv = (TextView) getView().findViewById(R.id.start_date_value_tv);
        endDate_Tv = (TextView) getView().findViewById(R.id.end_date_value_tv);
        targetAvg_Tv = (TextView) getView().findViewById(R.id.taget_avg_value);
        currentAvg_Tv = (TextView) getView().findViewById(R.id.current_avg_value);
        badgeName_Tv = (TextView) getView().findViewById(R.id.badgeName_tv);
        badge_Iv = (ImageView) getView().findViewById(R.id.badge_imageview);
    }

    void listenForUpdate() {
        // Clearing this fragment's earlier observers keeps repeated resumes from registering
        // duplicates.
        viewModel.challengeData.removeObservers(this);
        viewModel.challengeData.observe(this, resp -> {
            // Null values are skipped because the getters in updateView dereference the stored
            // challenge data.
            if(resp != null)
                updateView();

        });
    }

    void updateView() {
        startDate_Tv.setText(viewModel.getStartDate());
        endDate_Tv.setText(viewModel.getEndDate());
        targetAvg_Tv.setText(viewModel.getDailyAvg());
        currentAvg_Tv.setText(viewModel.getCurrentAvgPerDay());
        badgeName_Tv.setText(viewModel.getName());

        // The ViewModel builds the URL from the badgeURL entry in the reward settings, and the
        // result is then passed through CommonUtil.validateImageUrl.
        String badgeUrl = CommonUtil.validateImageUrl(viewModel.getBadgeUrl());

        // loadImage returns at once. The bitmap is set on badge_Iv only in the completion
        // callback, so the image stays as laid out until loading finishes, and nothing is set if
        // loading fails.
        ImageLoader.getInstance().loadImage(badgeUrl, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                badge_Iv.setImageBitmap(loadedImage);

            }
        });
    }
}
