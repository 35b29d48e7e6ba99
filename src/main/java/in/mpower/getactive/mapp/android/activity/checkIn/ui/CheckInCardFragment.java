/*
 * Shows one check-in card whose total comes from CheckInCardViewModel, and tapping the card opens
 * the QR scanner. onCreateView builds the view and applies the card's scale, then starts the view
 * model load and binds its LiveData to the text view. Outside callers can ask for a reload through
 * updateCheckIns.
 */
package in.mpower.getactive.mapp.android.activity.checkIn.ui;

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

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.checkIn.CheckInUpdateListener;
import in.mpower.getactive.mapp.android.activity.checkIn.viewModel.CheckInCardViewModel;

/**
 * The scale passed to getInstance is kept in the fragment's arguments, so each card keeps its own
 * value when its view is created again.
 */
public class CheckInCardFragment extends Fragment implements CheckInUpdateListener {

    CheckInCardViewModel viewModel;
    /**
     * Static, so it is shared by every instance and holds whatever the latest getInstance call
     * passed; it is read only as a fallback when the arguments are missing or lack the key.
     */
    private static float scale = 1f;
    private TextView totalCheckInsTv;


    /**
     * Creates the fragment with the given scale. Passing 1f leaves the card at its normal
     * size.
     */
    public static CheckInCardFragment getInstance(float v) {
        scale = v;
        CheckInCardFragment fragment = new CheckInCardFragment();
        Bundle args = new Bundle();
        args.putFloat(ARG_SCALE, v);
        fragment.setArguments(args);
        return fragment;
    }

    private static final String ARG_SCALE = "scale";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root =  inflater.inflate(R.layout.check_in_card_layout, container, false);
        initialiseView(root);
        initialiseViewModel();
        return root;
    }

    void initialiseView(View root){
        totalCheckInsTv = root.findViewById(R.id.total_check_ins_tv);
        root.setOnClickListener(v -> startCheckInActivity());
        Bundle args = getArguments();
        // For a card made with getInstance(0.8f) the arguments hold 0.8, so the root is drawn at
        // 80% width and height whatever the static field holds.
        float cardScale = args != null ? args.getFloat(ARG_SCALE, scale) : scale;
        root.setScaleX(cardScale);
        root.setScaleY(cardScale);
    }

    void initialiseViewModel(){
        // The view model is scoped to this fragment, and loadData starts before observing;
        // LiveData hands its latest value to an observer once it becomes active, so a result set
        // earlier still reaches the text view.
        viewModel = ViewModelProviders.of(this).get(CheckInCardViewModel.class);
        viewModel.loadData();
        // Bound to the view lifecycle, so the observer is dropped when the view is destroyed and a
        // new one is added when the view is created again.
        viewModel.getCumilativeDataMutableLiveData().observe(getViewLifecycleOwner(),data->{
            if(data != null){
                totalCheckInsTv.setText(data.getTotalCheckInsString());
            }
        });
    }

    private void startCheckInActivity() {
        Intent intent = new Intent(getActivity(), CheckInScannerActivity.class);
        startActivity(intent);
    }

    @Override
    public void updateCheckIns() {
        // viewModel is assigned only in onCreateView, so this must not be called before the view
        // has been created.
        viewModel.refreshLocalData();
    }
}
