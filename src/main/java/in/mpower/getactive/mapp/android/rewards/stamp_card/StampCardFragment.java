/*
 * Card showing how many stamps are collected and how many are still in progress, each with a
 * singular or plural label; tapping it opens StampsActivity. onCreateView inflates and scales the
 * card, then attaches observers to a StampCardViewModel and asks it to count. Outside callers can
 * request a recount through onStampCountUpdated, which only works once the view model exists.
 */
package in.mpower.getactive.mapp.android.rewards.stamp_card;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.rewards.R;
import in.mpower.getactive.mapp.android.rewards.StampsActivity;

public class StampCardFragment extends Fragment implements StampCardUpdateListener {

    private TextView stampsCollectedCountTv, stampsCollectedTextTv, stampsCollectionInProgressCountTv, stampsCollectionInProgressTextTv;
    /**
     * Used only when the fragment has no arguments; getInstance keeps each card's own scale there.
     */
    private static float scale = 1.0f;
    /**
     * Stays null until onCreateView runs initializeViewModel.
     */
    private StampCardViewModel stampCardViewModel = null;

    public StampCardFragment() {
    }

    /**
     * Stores the scale both in the arguments, which survive the fragment being recreated, and in
     * the static field; e.g. getInstance(0.8f) draws the card at 80% of its laid-out size.
     */
    public static StampCardFragment getInstance(float sizeScale) {
        StampCardFragment.scale = sizeScale;
        StampCardFragment fragment = new StampCardFragment();
        Bundle args = new Bundle();
        args.putFloat(ARG_SCALE, sizeScale);
        fragment.setArguments(args);
        return fragment;
    }

    private static final String ARG_SCALE = "scale";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.layout_card_achievement_stamps, container, false);
        initializeViews(view);
        initializeViewModel();
        return view;
    }

    private void initializeViews(@NonNull View view) {
        stampsCollectedCountTv = view.findViewById(R.id.stamps_collected_count_tv);
        stampsCollectedTextTv = view.findViewById(R.id.stamps_collected_text_tv);
        stampsCollectionInProgressCountTv = view.findViewById(R.id.stamps_in_progress_count_tv);
        stampsCollectionInProgressTextTv = view.findViewById(R.id.stamps_collected_in_progress_text_tv);
        view.setOnClickListener(v -> startStampsActivity());
        Bundle args = getArguments();
        // Arguments win over the static field, and the static value is also the fallback when the
        // arguments lack the key.
        float cardScale = args != null ? args.getFloat(ARG_SCALE, scale) : scale;
        view.setScaleX(cardScale);
        view.setScaleY(cardScale);
    }

    private void initializeViewModel() {
        // Scoped to this fragment, so the same view model and its counts are returned after a
        // configuration change.
        stampCardViewModel = ViewModelProviders.of(this).get(StampCardViewModel.class);

        // Observing with the view's lifecycle owner drops the observers when the view is
        // destroyed, so a recreated view does not stack duplicates. Each pair holds the count text
        // and its Stamp or Stamps word.
        stampCardViewModel.getStampsCollectedLiveData().observe(getViewLifecycleOwner(), stampsCollectedInfo -> {
            if (null != stampsCollectedInfo) {
                stampsCollectedCountTv.setText(stampsCollectedInfo.first);
                stampsCollectedTextTv.setText(String.format(getString(R.string.stamps_collected_text_format), stampsCollectedInfo.second));
            }
        });

        stampCardViewModel.getStampsCollectionInProgressLiveData().observe(getViewLifecycleOwner(), stampsCollectedInfo -> {
            if (null != stampsCollectedInfo) {
                stampsCollectionInProgressCountTv.setText(stampsCollectedInfo.first);
                stampsCollectionInProgressTextTv.setText(String.format(getString(R.string.stamps_in_progress_text_format), stampsCollectedInfo.second));
            }
        });

        // Called after both observers are attached; the values then arrive on the main thread.
        stampCardViewModel.loadStampCount();
    }

    private void startStampsActivity() {
        final Activity activity = getActivity();
        if (null != activity) {
            activity.startActivity(new Intent(activity, StampsActivity.class));
        }
    }

    @Override
    public void onStampCountUpdated() {
        // Before onCreateView the view model is not yet created, so a recount request is ignored.
        if (null != stampCardViewModel) {
            stampCardViewModel.loadStampCount();
        }
    }
}
