/*
 * Shows the user's registered race and counts down to the event start, then asks the view model to
 * advance the state. If the start has already passed when the view is created, it advances at once
 * without a timer. The view model comes from a static field set by newInstance, and the RunData
 * comes from onDataChanged, which must run before the view is created. The timer lives only as
 * long as the view: it is created in onViewCreated and cancelled in onDestroyView. getRaceText is
 * shared with RegisterStarted.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.data.RunRiotData;
import in.mpower.getactive.mapp.android.events.runriot.RunriotUtils;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunData;
import in.mpower.getactive.mapp.android.events.runriot.marvel.viewmodel.RunViewModel;

/**
 * Registered, before the event starts: the chosen race and a countdown to the start, at which the
 * view model moves on to the started state. "Change race" goes back to the distance wheel.
 */
public class Register extends Fragment implements FragmentDatachangeListener {
    /**
     * Static like the other state fragments: the view model of the latest newInstance call.
     */
    private static RunViewModel runViewModel1;
    /**
     * Set by onDataChanged; read without a null check in onCreateView and onViewCreated.
     */
    private RunData runData1;
    /**
     * Null when the start had already passed, because no timer was created.
     */
    private CountDownTimer startCounter;

    public static Register newInstance(RunViewModel runViewModel) {
        runViewModel1 = runViewModel;
        return new Register();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_notstarted, container, false);
        ((TextView) view.findViewById(R.id.registered_race_tv)).setText(getRaceText(runData1));
        // runData1 is read at click time, so data delivered after the view was created is what
        // gets passed.
        view.findViewById(R.id.change_race_btn).setOnClickListener(v -> runViewModel1.changeRace(runData1));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The start is subtracted from System.currentTimeMillis and handed to CountDownTimer, so
        // it is an epoch time in milliseconds; a start 90000 ms away gives about 90 one-second
        // ticks.
        long startsIn = runData1.getGroupRunEventDetails().getStart() - System.currentTimeMillis();
        // Zero or negative means the event is already on: the status advances immediately and
        // startCounter stays null.
        if (startsIn <= 0) {
            runViewModel1.changeStatus();
            return;
        }
        TextView startsInTv = view.findViewById(R.id.register_starts_in_tv);
        // Ticks once a second with the remaining milliseconds; onFinish advances the status just
        // as the early return above does.
        startCounter = new CountDownTimer(startsIn, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                startsInTv.setText(RunriotUtils.convertMillisToString(millisUntilFinished));
            }

            @Override
            public void onFinish() {
                runViewModel1.changeStatus();
            }
        }.start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops onTick from writing to a destroyed view and keeps onFinish from
        // advancing the status after the view is gone; the null check covers the already-started
        // path.
        if (startCounter != null) startCounter.cancel();
    }

    @Override
    public void onDataChanged(RunData runData) {
        this.runData1 = runData;
    }

    /**
     * e.g. "5 km race": the user's event distance, else the distance of the level registered for.
     */
    static String getRaceText(RunData runData) {
        // The user state's event distance takes priority. Only when it is null does the level
        // keyed by the user's run id supply one, and it is 0 when there is no level map or no such
        // level. With the event distance null and the user's level at distance 10, the text is
        // built from 10.
        Integer distance = runData.getUserState().getEventDistance();
        RunRiotData.RunLevel level = runData.getGroupRunEventDetails().getRunLevelMap() == null ? null
                : runData.getGroupRunEventDetails().getRunLevelMap().get(runData.getUserState().getRunId());
        if (distance == null) {
            distance = level == null ? 0 : level.getDistance();
        }
        return String.format("%s %s race", UnitSystemUtils.distanceToString(distance.longValue(), RunriotUtils.runDistanceFormatter), UnitSystemUtils.getDistanceUnit());
    }
}
