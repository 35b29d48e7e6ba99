/*
 * Shows the race levels from the latest RunData on a wheel, sorted by distance, and preselects the
 * level whose run id matches the user's. It registers for the chosen level through the shared view
 * model. onDataChanged must deliver the data before the view is created, because onCreateView
 * reads runData1 without a check. Each release of the wheel overwrites runId, and the register
 * button sends whatever runId holds at click time.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.data.RunRiotData;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunData;
import in.mpower.getactive.mapp.android.events.runriot.marvel.viewmodel.RunViewModel;
import in.mpower.getactive.mapp.android.events.runriot.ui.ioslikeselectionview.WheelView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Not registered (or abandoned) while the event is on: pick a distance on the wheel and register;
 * the started race screen follows.
 */
public class PreRegisterStarted extends Fragment implements FragmentDatachangeListener {
    /**
     * Static, so each newInstance call replaces the view model for every instance of this
     * fragment.
     */
    private static RunViewModel runViewModel1;
    private RunData runData1;
    private String runId;

    public static PreRegisterStarted newInstance(RunViewModel runViewModel) {
        runViewModel1 = runViewModel;
        return new PreRegisterStarted();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preregister_started, container, false);
        // Copies the map's values into a new list, so sorting does not reorder the map.
        List<RunRiotData.RunLevel> levels = new ArrayList<>(runData1.getGroupRunEventDetails().getRunLevelMap().values());
        // Shortest race first, and the default.
        Collections.sort(levels, (r1, r2) -> r1.getDistance() - r2.getDistance());
        int position = 0;
        // The last level whose run id matches the user's run id, ignoring case, wins; with no
        // match the position stays 0. For distances 5, 10 and 21, where the user holds the 10
        // level, position becomes 1.
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).getRunId().equalsIgnoreCase(String.valueOf(runData1.getUserState().getRunId()))) {
                position = i;
            }
        }
        // With no levels, runId stays null and the register button does nothing.
        runId = levels.isEmpty() ? null : levels.get(position).getRunId();
        WheelView wheelView = view.findViewById(R.id.run_wheel_view);
        wheelView.setItems(levels);
        wheelView.setInitialPosition(position);
        // The ends of the list stop the wheel instead of wrapping from the longest level back to
        // the shortest.
        wheelView.setIsLoopEnabled(false);
        wheelView.setTextSize(26.0f);
        // The lambda parameter shadows the field; this.runId is the value the register button
        // reads.
        wheelView.addOnLoopScrollListener((runId, distance, loopPosition) -> this.runId = runId);
        view.findViewById(R.id.register_race_btn).setOnClickListener(v -> {
            if (runId != null) runViewModel1.registerRace(runId);
        });
        return view;
    }

    @Override
    public void onDataChanged(RunData runData) {
        this.runData1 = runData;
    }
}
