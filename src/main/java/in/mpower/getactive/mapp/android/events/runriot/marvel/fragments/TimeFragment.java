/*
 * Displays a run time. While running, it is the time elapsed since the user state's run start,
 * refreshed every second by a Runnable that reposts itself on a Handler between onResume and
 * onPause. When not running, or when there is no start time, it shows the stored duration. The
 * running flag travels in the fragment arguments, so a recreated fragment keeps it. Text size and
 * RunData arrive through the two onDataChanged methods and are applied whenever the view exists.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.runriot.RunriotUtils;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunData;
import in.mpower.getactive.mapp.android.events.runriot.model.UserState;

/**
 * Shows the run time. While the race runs it ticks every second from the run's start time;
 * otherwise it shows the run's recorded duration.
 */
public class TimeFragment extends Fragment implements DatachangeListener, FragmentDatachangeListener {
    private TextView userTime;
    /**
     * Text size in dp, used until onDataChanged(int, RunData) supplies another.
     */
    private int data = 20;
    private RunData runData1;
    private boolean isRunning;
    private static final String ARG_IS_RUNNING = "is_running";
    /**
     * Bound to the looper of the thread that constructs the fragment, which is where the tick
     * runs.
     */
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms, so once posted it keeps refreshing until it is removed.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            updateData();
            handler.postDelayed(this, 1000);
        }
    };

    public static TimeFragment newInstance(boolean isRunning) {
        TimeFragment fragment = new TimeFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_RUNNING, isRunning);
        fragment.setArguments(args);
        // Also set directly, so the flag holds even before onCreate reads the arguments.
        fragment.isRunning = isRunning;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The current flag is the fallback when the argument is absent.
            isRunning = getArguments().getBoolean(ARG_IS_RUNNING, isRunning);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_time, container, false);
        userTime = view.findViewById(R.id.run_time_value_tv);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A run that is not running shows a fixed duration, so no ticks are needed.
        if (isRunning) {
            handler.post(tick);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the reposting loop while the fragment is not resumed; onResume starts it again.
        handler.removeCallbacks(tick);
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
        if (userTime != null) {
            userTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, data);
            if (runData1 != null) {
                UserState userState = runData1.getUserState();
                // For a run that started 65000 ms ago, time is 65000 while running. A missing
                // start time falls back to the recorded duration, even while running.
                long time = isRunning && userState.getRunStartTime() != null
                        ? System.currentTimeMillis() - userState.getRunStartTime()
                        : userState.getDuration();
                userTime.setText(RunriotUtils.getTotalTimeTaken(time));
            }
        }
    }
}
