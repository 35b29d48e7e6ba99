/*
 * Shows the user's pace in one text view. The text size (in dip) comes from the DatachangeListener
 * overload, and the pace value comes from RunData. Both onDataChanged overloads, as well as
 * onViewCreated, store their input and call updateData, so data that arrives before the view
 * exists is applied once the view is created.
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

public class PaceFragment extends Fragment implements DatachangeListener, FragmentDatachangeListener {
    private TextView userpace;
    /**
     * Text size in dip; the default of 20 holds until onDataChanged(int, RunData) replaces it.
     */
    private int data = 20;
    private RunData runData1;
    public static PaceFragment newInstance() {
        return new PaceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view1 = inflater.inflate(R.layout.fragment_pace, container, false);

        userpace = view1.findViewById(R.id.userPace);
        return view1;

    }

    @Override
    public void onDataChanged(int data1, RunData runData) {
        this.data = data1;
        this.runData1 = runData;
        updateData();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateData();
    }

    private void updateData()
    {
        if (userpace != null) {
            // The size is applied even before any run data arrives, so an empty pace view already
            // has the requested size.
            userpace.setTextSize(TypedValue.COMPLEX_UNIT_DIP, data);
            if(runData1 != null) {
                String pace = runData1.getUserState().getPace();
                String mPace = String.format("%s<small>/%s</small>", pace, UnitSystemUtils.getDistanceUnit());
                userpace.setText(Html.fromHtml(mPace));
            }
        }
    }

    @Override
    public void onDataChanged(RunData runData1) {
           this.runData1 = runData1;
           updateData();
    }
}
