/*
 * A summary card showing total and today's points from PointsCardViewModel; tapping the card opens
 * PointsDetailsActivity. Its size is scaled by the factor given to getInstance. updatePointsData
 * lets a host request a reload through PointsCardUpdateListener, and the result comes back through
 * the same observer.
 */
package in.mpower.getactive.mapp.android.activity.points.Fragments;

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

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.points.PointsCardUpdateListener;
import in.mpower.getactive.mapp.android.activity.points.PointsDetailsActivity;
import in.mpower.getactive.mapp.android.activity.points.ViewModel.PointsCardViewModel;

public class PointsCardFragment extends Fragment implements PointsCardUpdateListener {

    TextView totalPointsTv;
    TextView todayPointsTv;
    /**
     * Used only when the fragment has no arguments; getInstance keeps each card's own scale there.
     */
    private static float scale = 1.0f;

    PointsCardViewModel viewModel;

    /**
     * Stores the scale twice: in the arguments, which go with this fragment instance, and in the
     * static fallback, which the most recent call overwrites for all instances.
     */
    public static PointsCardFragment getInstance(float sc){
        scale = sc;
        PointsCardFragment fragment = new PointsCardFragment();
        Bundle args = new Bundle();
        args.putFloat(ARG_SCALE, sc);
        fragment.setArguments(args);
        return fragment;
    }

    private static final String ARG_SCALE = "scale";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Views are bound before the view model, because the observer writes to the text views.
        View view = inflater.inflate(R.layout.layout_card_points,container,false);
        initialiseView(view);
        initialiseViewModel();
        return view;
    }

    void initialiseView(View view){
        totalPointsTv = (TextView) view.findViewById(R.id.total_points_collected_tv);
        todayPointsTv = (TextView) view.findViewById(R.id.points_collected_today_tv);

        Bundle args = getArguments();
        // For example, getInstance(0.9f) stores 0.9 in the arguments, so the card is drawn at 90%
        // on both axes. The static value is read only when the arguments are missing or have no
        // scale.
        float cardScale = args != null ? args.getFloat(ARG_SCALE, scale) : scale;
        view.setScaleX(cardScale);
        view.setScaleY(cardScale);

        view.setOnClickListener(v -> startPointsActivity());
    }

    void initialiseViewModel(){
        // loadData runs on every view creation, so returning to a recreated view fetches again.
        viewModel = ViewModelProviders.of(this).get(PointsCardViewModel.class);
        viewModel.loadData();



        // Tied to the view lifecycle, so the observer is removed with the view and does not pile
        // up when the view is recreated.
        viewModel.getPointsCardDataMutableLiveData().observe(getViewLifecycleOwner(),pointsCardData -> {
            if (pointsCardData != null){
                // A total of zero or less leaves both text views unchanged.
                if (pointsCardData.getTotalPointsAchieved() <= 0){
                    return;
                }
                String totalPoints = String.valueOf(pointsCardData.getTotalPointsAchieved());
                String todayPoints = String.valueOf(pointsCardData.getTodaysPoints());

                totalPointsTv.setText(CommonUtils.formatNumberWithoutDecimal(totalPoints));
                todayPointsTv.setText(String.valueOf(CommonUtils.formatNumberWithoutDecimal(todayPoints)));
            }
        });
    }




    /**
     * getActivity returns null while the fragment is detached, and the tap is then ignored.
     */
    private void startPointsActivity() {
        Activity activity = getActivity();
        if(activity != null){
            Intent detailsIntent = new Intent(activity, PointsDetailsActivity.class);
            activity.startActivity(detailsIntent);
        }
    }

    /**
     * Reloads; new values arrive through the observer set in initialiseViewModel.
     */
    @Override
    public void updatePointsData() {
        viewModel.loadData();

    }
}
