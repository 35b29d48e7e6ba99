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
 * The scale lives in a static field, so every fragment whose view is created after a getInstance
 * call uses that call's value.
 */
public class CheckInCardFragment extends Fragment implements CheckInUpdateListener {

    CheckInCardViewModel viewModel;
    private static float scale = 1f;
    private TextView totalCheckInsTv;


    /**
     * Sets the shared scale before creating the fragment. Passing 1f leaves the card at its normal
     * size.
     */
    public static CheckInCardFragment getInstance(float v) {
        scale = v;
        return new CheckInCardFragment();
    }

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
        root.setScaleX(scale);
        root.setScaleY(scale);
    }

    void initialiseViewModel(){
        viewModel = ViewModelProviders.of(this).get(CheckInCardViewModel.class);
        viewModel.loadData();
        viewModel.getCumilativeDataMutableLiveData().observe(this,data->{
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
        // The host calls this through CheckInUpdateListener. viewModel is set only once
        // onCreateView has run, so calls before that point have no view model to use.
        viewModel.refreshLocalData();
    }
}
