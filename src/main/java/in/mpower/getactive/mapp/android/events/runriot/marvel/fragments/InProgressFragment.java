/*
 * Shows a live run: distance covered, a progress chart, the event distance, average speed and
 * pace, plus three child fragments (speed, pace, time) placed in three frame slots. Run data comes
 * in through onDataChanged and is stored. updateData then pushes it to each view that exists and
 * to each child fragment, so the children show the same data as the parent. initializeLayout has
 * to run before the slot map is built in onCreateView, because it sets the child fields that the
 * map starts from. Tapping the pace or time slot moves that child into the main speed slot through
 * OrderChanging, and the map records which fragment now sits in slots 1 to 3.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.common.views.curveanimatedprogress.FitChartRunriot;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.runriot.RunriotUtils;
import in.mpower.getactive.mapp.android.events.runriot.marvel.Utils.OnRecordListener;
import in.mpower.getactive.mapp.android.events.runriot.marvel.Utils.OrderChanging;
import in.mpower.getactive.mapp.android.events.runriot.marvel.Utils.RecordButton;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunData;
import in.mpower.getactive.mapp.android.events.runriot.marvel.viewmodel.RunViewModel;

import java.util.Map;

public class InProgressFragment extends Fragment implements FragmentDatachangeListener {


    private TextView tvRaceProgress;
    private TextView tvRaceProgressUnit;

    private TextView userSpeed;
    private TextView userPace;
    private RecordButton buttonStop;
    private TextView tvDistanceRaceRunning;
    private FitChartRunriot progresslevel;
    /**
     * Static, so every instance shares the view model that was last passed to newInstance; the
     * stop button's finish callback uses it.
     */
    private static RunViewModel runViewModel1;
    private TimeFragment timeFragment;
    private PaceFragment paceFragment;
    private SpeedFragment speedFragment;
    /**
     * Latest run data, set only by onDataChanged; updateData and the stop button read it, so it
     * must be set before the view is created or resumed.
     */
    private RunData runData1;
    FrameLayout speedlayout, pacelayout, timelayout;

    /**
     * Maps slot 1 (speed frame), slot 2 (pace frame) and slot 3 (time frame) to the fragment
     * currently shown in each.
     */
    private Map<Integer, Fragment> order;
    OrderChanging ordering;


    public static InProgressFragment newInstance(RunViewModel runViewModel) {
        InProgressFragment fragment = new InProgressFragment();
        runViewModel1 = runViewModel;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inprogress, container, false);
        initializeLayout(view);

        ordering = new OrderChanging();

        // Builds the starting slot map from the three children that initializeLayout has just
        // reused or created.
        order = ordering.initialorder(speedFragment, paceFragment, timeFragment);
        FragmentManager children = getChildFragmentManager();
        Fragment shown1 = children.findFragmentById(R.id.speed);
        Fragment shown2 = children.findFragmentById(R.id.pace);
        Fragment shown3 = children.findFragmentById(R.id.time);
        if (shown1 != null && shown2 != null && shown3 != null) {
            // Reused children keep the slots they were last swapped into.
            order.put(1, shown1);
            order.put(2, shown2);
            order.put(3, shown3);
        }

        // Tapping a smaller slot swaps its fragment with the one shown in the main (speed) slot
        pacelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment new_layout1 = order.get(2);
                Fragment now_in_layout1 = order.get(1);
                ordering.changeorder(runData1, getChildFragmentManager(), R.id.speed, R.id.pace, new_layout1, now_in_layout1);
                // The map is updated after the swap so the next tap reads the new holders.
                // Starting from {1: speed, 2: pace, 3: time}, a pace tap gives {1: pace, 2: speed,
                // 3: time}; a time tap after that gives {1: time, 2: speed, 3: pace}.
                order.put(1, new_layout1);
                order.put(2, now_in_layout1);


            }
        });


        // Same swap as the pace slot, but it exchanges slot 3 with slot 1 and leaves slot 2
        // untouched.
        timelayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment new_layout1 = order.get(3);
                Fragment now_in_layout1 = order.get(1);
                ordering.changeorder(runData1, getChildFragmentManager(), R.id.speed, R.id.time, new_layout1, now_in_layout1);
                order.put(1, new_layout1);
                order.put(3, now_in_layout1);

            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh is passed to RunGpsPermissionRequestor as a callback, so it runs when that
        // helper invokes it rather than directly on resume.
        RunGpsPermissionRequestor.checkGpsAndInvokeFunction(getActivity(),getContext(), () -> {
            updateData();
        } );

    }

    private void initializeLayout(View view) {


        speedlayout = (FrameLayout) view.findViewById(R.id.speed);
        pacelayout = (FrameLayout) view.findViewById(R.id.pace);
        timelayout = (FrameLayout) view.findViewById(R.id.time);

        FragmentManager manager = getChildFragmentManager();
        Fragment shownSpeed = manager.findFragmentById(R.id.speed);
        Fragment shownPace = manager.findFragmentById(R.id.pace);
        Fragment shownTime = manager.findFragmentById(R.id.time);

        if (shownSpeed != null && shownPace != null && shownTime != null) {
            // Restored or kept children are reused instead of being added again.
            keepShown(shownSpeed);
            keepShown(shownPace);
            keepShown(shownTime);
        } else if (manager != null) {
            speedFragment = SpeedFragment.newInstance();
            paceFragment = PaceFragment.newInstance();
            timeFragment = TimeFragment.newInstance(true);
            manager.beginTransaction().add(R.id.speed, speedFragment).commit();
            manager.beginTransaction().add(R.id.pace, paceFragment).commit();
            manager.beginTransaction().add(R.id.time, timeFragment).commit();
        }


        tvRaceProgress = view.findViewById(R.id.tvRaceProgress);
        tvRaceProgressUnit = view.findViewById(R.id.tvkm);
        userSpeed = view.findViewById(R.id.userSpeed);
        userPace = view.findViewById(R.id.userPace);
        buttonStop = view.findViewById(R.id.recordBtn);
        tvDistanceRaceRunning = view.findViewById(R.id.tvDistanceRaceRunning);
        progresslevel = view.findViewById(R.id.fitChart);

        // Only onRecordFinish acts: it abandons the race using the run id from the current run
        // data, so runData1 must be set by then.
        buttonStop.setRecordListener(new OnRecordListener() {


            @Override
            public void onRecord() {

            }

            @Override
            public void onRecordCancel() {

            }

            @Override
            public void onRecordFinish() {
                runViewModel1.abandonRace(runData1.getUserState().getRunId());
            }
        });
    }

    /**
     * Matches on the runtime type, so the order of the caller's arguments does not matter; a
     * fragment of any other type leaves all three fields unchanged.
     */
    private void keepShown(Fragment fragment) {
        if (fragment instanceof SpeedFragment) speedFragment = (SpeedFragment) fragment;
        else if (fragment instanceof PaceFragment) paceFragment = (PaceFragment) fragment;
        else if (fragment instanceof TimeFragment) timeFragment = (TimeFragment) fragment;
    }

    @Override
    public void onDataChanged(RunData runData) {
        this.runData1 = runData;
        updateData();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateData();
    }

    /**
     * Each view block is skipped until its view exists, and each child is skipped until it is set.
     * Any block that does run reads runData1 without a null check.
     */
    private void updateData() {

        if (tvRaceProgress != null && tvRaceProgressUnit != null) {
            String distance = runData1.getUserState().getDistance(runData1.getUserState().getDistCovered());
            tvRaceProgress.setText("" + distance);
            String unit_race_progress = " " + UnitSystemUtils.getDistanceUnit();
            tvRaceProgressUnit.setText(unit_race_progress);
        }

        if (progresslevel != null) {
            float f = runData1.getUserState().getProgress();
            progresslevel.setValue(f, Color.parseColor("#fbb116"));
        }
        if (tvDistanceRaceRunning != null) {
            // intValue drops any fraction of the event distance before it is formatted with
            // runDistanceFormatter and followed by the distance unit.
            String distanceEvent = String.format("%s %s race", UnitSystemUtils.distanceToString(runData1.getUserState().getEventDistance().intValue(), RunriotUtils.runDistanceFormatter), UnitSystemUtils.getDistanceUnit());
            tvDistanceRaceRunning.setText(distanceEvent);
        }
        if (userSpeed != null) {
            String speed = runData1.getUserState().getAvgSpeed();
            // Html.fromHtml renders the unit smaller.
            String avg_speed = String.format("%s <small>%s</small>", speed, UnitSystemUtils.getSpeedUnit());

            userSpeed.setText(Html.fromHtml(avg_speed));
        }
        if (userPace != null) {
            String pace1 = runData1.getUserState().getPace();
            // The pace is followed by a slash and the distance unit, and the unit part is rendered
            // smaller through the small tag.
            String mPace = String.format("%s<small>/%s</small>", pace1, UnitSystemUtils.getDistanceUnit());
            userPace.setText(Html.fromHtml(mPace));
        }

        // Children get the same data as the parent, so whichever slot each one has been swapped
        // into still shows current values.
        if (null != timeFragment)
            timeFragment.onDataChanged(runData1);
        if (null != paceFragment)
            paceFragment.onDataChanged(runData1);
        if (null != speedFragment)
            speedFragment.onDataChanged(runData1);
    }
}
