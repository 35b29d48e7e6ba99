/*
 * Shows the current user's walkathon summary as a scaled card that can be tapped. getInstance
 * keeps the walkathon, scale and tap listener in static fields. onCreateView binds the views,
 * wires a tap to report CARD_TYPE_MY_INFO, and then creates the view model. It observes rank,
 * name, total distance, completion, pending distance and stealth state, then calls handleData.
 * When stealth state changes, onStealthStateChange replaces the stored walkathon and, once the
 * view model exists, feeds the walkathon to it again so the observers refresh the card.
 */
package in.mpower.getactive.mapp.android.events.walkathon.walkathon_cards.my_card;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.walkathon.Walkathon;
import in.mpower.getactive.mapp.android.events.walkathon.my_details.StealthStateChangeListener;
import in.mpower.getactive.mapp.android.events.walkathon.walkathon_cards.WalkathonCardSelectionListener;

public class MyCardFragment extends Fragment implements StealthStateChangeListener {
    /**
     * Static, so getInstance and onStealthStateChange update the walkathon that any instance uses
     * at its next view creation.
     */
    private static Walkathon walkathon;
    private static float viewScale;
    private static WalkathonCardSelectionListener walkathonCardSelectionListener;
    /**
     * Stays null until the first onCreateView, which is why onStealthStateChange checks it.
     */
    private MyCardViewModel myCardViewModel;
    private ImageView stealthWaterMarkIv;
    private TextView myTeamNameAndRankTv;
    private TextView totalDistanceValueTv, totalDistanceUnit;
    private TextView trekCompletedValueTv;
    private TextView distancePendingValueTv, distancePendingUnit;

    /**
     * Only sets the static fields and constructs the fragment; nothing is read until onCreateView.
     */
    public static MyCardFragment getInstance(@NonNull Walkathon walkathon, float viewScale,
                                             @NonNull WalkathonCardSelectionListener walkathonCardSelectionListener) {
        MyCardFragment.walkathon = walkathon;
        MyCardFragment.viewScale = viewScale;
        MyCardFragment.walkathonCardSelectionListener = walkathonCardSelectionListener;
        return new MyCardFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_my_team_card, container, false);
        initializeViews(view);
        initializeViewModel();
        return view;
    }

    @Override
    public void onStealthStateChange(@NonNull Walkathon walkathon) {
        // Stored even before a view exists, so a view created later starts from the latest stealth
        // state.
        MyCardFragment.walkathon = walkathon;
        if (myCardViewModel != null) {
            // the view model is only created once the view has been created
            myCardViewModel.handleData(walkathon);
        }
    }

    private void initializeViews(@NonNull View view) {
        stealthWaterMarkIv = view.findViewById(R.id.stealth_watermark_iv);
        myTeamNameAndRankTv = view.findViewById(R.id.team_name_and_rank_tv);
        totalDistanceValueTv = view.findViewById(R.id.total_distance_value_tv);
        totalDistanceUnit = view.findViewById(R.id.total_distance_qualifier_tv);
        trekCompletedValueTv = view.findViewById(R.id.trek_completed_value_tv);
        distancePendingValueTv = view.findViewById(R.id.distance_pending_value_tv);
        distancePendingUnit = view.findViewById(R.id.distance_pending_qualifier_tv);

        TextView myTeamCardTitleTv = view.findViewById(R.id.my_team_card_title_tv);
        // The card title is hidden in this card.
        myTeamCardTitleTv.setVisibility(View.GONE);

        view.setOnClickListener(v -> walkathonCardSelectionListener.onWalkathonCardSelected(
                WalkathonCardSelectionListener.WalkathonCardType.CARD_TYPE_MY_INFO));
        changeScaleOfTheView(view, viewScale);
    }

    private void initializeViewModel() {
        myCardViewModel = ViewModelProviders.of(this).get(MyCardViewModel.class);
        // The rank observer replaces the whole text, and the name observer below appends to it.
        // The card therefore reads rank then name only when the rank value arrives first, and a
        // later rank update drops the appended name until the name is delivered again.
        myCardViewModel.getRankLiveData().observe(getViewLifecycleOwner(), data -> {
            if (data != null) {
                SpannableString ss = new SpannableString(data);
                // Both spans cover the whole rank string, so the rank is drawn in the text_32 size
                // and the rank colour.
                ss.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_32)),
                        0, data.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(getResources()
                                .getColor(R.color.rank_text_color_in_my_team_card)),
                        0, data.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                myTeamNameAndRankTv.setText(ss);
            }
        });
        myCardViewModel.getNameLiveData().observe(getViewLifecycleOwner(), data -> {
            if (data != null) {
                // The spans are measured on the upper-cased string, not on data, because
                // upper-casing can change a string's length in some locales.
                String name = data.toUpperCase();
                SpannableString ss = new SpannableString(name);
                ss.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.text_24)),
                        0, name.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)),
                        0, name.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                // Appends to the rank text already set, rather than replacing it.
                myTeamNameAndRankTv.append(ss);
            }
        });
        myCardViewModel.getTotalDistanceLiveData().observe(getViewLifecycleOwner(), data -> {
            if (data != null) {
                totalDistanceValueTv.setText(data);
                // The unit gets a leading space to separate it from the value. It is read from
                // UnitSystemUtils each time a value arrives.
                totalDistanceUnit.setText(" " + UnitSystemUtils.getDistanceUnit());
            }
        });
        myCardViewModel.getCompletionPercentageLiveData().observe(getViewLifecycleOwner(), data -> {
            if (data != null) {
                // Shown exactly as the view model formats it.
                trekCompletedValueTv.setText(data);
            }
        });
        myCardViewModel.getDistancePendingLiveData().observe(getViewLifecycleOwner(), data -> {
            if (data != null) {
                distancePendingValueTv.setText(data);
                // Uses the same unit as the total distance, so both figures are in one unit
                // system.
                distancePendingUnit.setText(" " + UnitSystemUtils.getDistanceUnit());
            }
        });
        myCardViewModel.getUserInStealthModeLiveData().observe(getViewLifecycleOwner(), data -> {
            if (data != null) {
                // The watermark shows only while the user is in stealth mode, and it is removed
                // from the layout otherwise.
                stealthWaterMarkIv.setVisibility(data ? View.VISIBLE : View.GONE);
            }
        });
        // Called after all observers are registered. Values are delivered to the observers once
        // the view lifecycle is started.
        myCardViewModel.handleData(walkathon);
    }

    private void changeScaleOfTheView(@NonNull View view, float scale) {
        // The same scaling is applied on both axes, so the card keeps its proportions.
        view.setScaleX(scale);
        view.setScaleY(scale);
    }
}
