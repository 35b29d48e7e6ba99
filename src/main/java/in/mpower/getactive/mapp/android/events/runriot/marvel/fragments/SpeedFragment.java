/*
 * Displays the average speed from RunData, with the speed unit in smaller type, and resizes the
 * text when a size arrives with the data. Data and size may arrive before or after the view
 * exists. Both onDataChanged methods store them, and updateData writes to the view only once
 * onCreateView has found it. onViewCreated then applies whatever arrived earlier.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunData;

/**
 * Shows the user's average speed. Like PaceFragment, the text size in dp can come with the data.
 */
public class SpeedFragment extends Fragment implements DatachangeListener, FragmentDatachangeListener {
    private TextView userSpeed;
    /**
     * Text size in dp, used until onDataChanged(int, RunData) supplies another.
     */
    private int data = 40;
    private RunData runData1;

    public static SpeedFragment newInstance() {
        return new SpeedFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_speed, container, false);
        userSpeed = view.findViewById(R.id.speed_value_tv);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateData();
    }

    @Override
    public void onDataChanged(int size, RunData runData) {
        this.data = size;
        this.runData1 = runData;
        updateData();
    }

    @Override
    public void onDataChanged(RunData runData) {
        this.runData1 = runData;
        updateData();
    }

    private void updateData() {
        // Before the view exists nothing is written; once it exists, the size is applied even
        // without data.
        if (userSpeed != null) {
            userSpeed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, data);
            if (runData1 != null) {
                // The unit sits in a small HTML span, so the average speed is followed by its unit
                // in smaller text.
                String speed = String.format("%s <small>%s</small>", runData1.getUserState().getAvgSpeed(), UnitSystemUtils.getSpeedUnit());
                userSpeed.setText(Html.fromHtml(speed));
            }
        }
    }
}
