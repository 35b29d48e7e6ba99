/*
 * Shows the registered race, reusing Register.getRaceText, and offers two actions through the
 * static view model. One starts the race for the user's run id once GPS is on; the other goes back
 * to change the race. onDataChanged must supply the data before the view is created, since
 * onCreateView reads it directly.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunData;
import in.mpower.getactive.mapp.android.events.runriot.marvel.viewmodel.RunViewModel;

/**
 * Registered and the event is on: "Start" begins the race once GPS is on; "Change race" goes back
 * to the distance wheel.
 */
public class RegisterStarted extends Fragment implements FragmentDatachangeListener {
    private static RunViewModel runViewModel1;
    private RunData runData1;

    public static RegisterStarted newInstance(RunViewModel runViewModel) {
        runViewModel1 = runViewModel;
        return new RegisterStarted();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_started, container, false);
        ((TextView) view.findViewById(R.id.registered_race_tv)).setText(Register.getRaceText(runData1));
        // The run id is read only when GPS is found to be on, so data delivered after the view was
        // created is used. If the settings dialog is shown instead, startRace is not called from
        // here.
        view.findViewById(R.id.start_race_btn).setOnClickListener(v ->
                RunGpsPermissionRequestor.checkGpsAndInvokeFunction(getActivity(), getContext(),
                        () -> runViewModel1.startRace(runData1.getUserState().getRunId())));
        view.findViewById(R.id.change_race_btn).setOnClickListener(v -> runViewModel1.changeRace(runData1));
        return view;
    }

    @Override
    public void onDataChanged(RunData runData) {
        this.runData1 = runData;
    }
}
