/*
 * Lets the user pick a run distance on a wheel and register for it before the event, while
 * counting down to the event start. Run data must arrive through onDataChanged before
 * onCreateView, because the wheel is filled from the event's run levels and onViewCreated reads
 * the start time. Scrolling the wheel updates runId and selectedRun. The register button falls
 * back to the first option if nothing was chosen, then opens a confirmation dialog that calls
 * registerRace on the static view model. Once the start time has passed, or the countdown ends
 * before the event has ended, the view model's changeStatus is called.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.fragments;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.data.RunRiotData;
import in.mpower.getactive.mapp.android.events.runriot.RunriotUtils;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunData;
import in.mpower.getactive.mapp.android.events.runriot.marvel.viewmodel.RunViewModel;
import in.mpower.getactive.mapp.android.events.runriot.model.UserRunDetails;
import in.mpower.getactive.mapp.android.events.runriot.ui.VIEW_TYPE;
import in.mpower.getactive.mapp.android.events.runriot.ui.ioslikeselectionview.WheelView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PreRegister extends Fragment implements FragmentDatachangeListener {
    private WheelView wheelView;
    private List<RunRiotData.RunLevel> distanceOptionsList;
    /**
     * Static and shared by all instances; newInstance overwrites it each time.
     */
    private static RunViewModel runViewModel1;
    private Button btnRegister;
    private String runId;
    private RunData runData1;
    /**
     * runId and selectedRun hold the current wheel choice; selectedRun is the chosen option's
     * distance and stays 0 until an option is picked.
     */
    private int selectedRun = 0;CounterClass counterTimerNotStart;

    public static PreRegister newInstance(RunViewModel runViewModel) {
        PreRegister fragment = new PreRegister();
        runViewModel1 = runViewModel;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view1 = inflater.inflate(R.layout.fragment_preregister_notstarted, container, false);
        initialize(view1);
        setCustomRaceSelectionView(view1);
        return view1;
    }

    private void initialize( View view) {

        distanceOptionsList = new ArrayList<>();
        btnRegister = view.findViewById(R.id.btnRegistered);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Makes sure runId is set before the dialog opens; the second setUpSelected
                    // call inside actionRegisterForGame then finds runId set and does nothing.
                    setUpSelected();
                    actionRegisterForGame();
            }
        });
    }

    private void actionRegisterForGame() {
        AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(getActivity());
        View view1 = getLayoutInflater().inflate(R.layout.custom_reg_dialog, null);
        alertDialog1.setView(view1);
        setUpSelected();
        String distanceEvent = String.format("%s %s race", UnitSystemUtils.distanceToString(selectedRun), UnitSystemUtils.getDistanceUnit());
        TextView tvRaceDistance = view1.findViewById(R.id.tvDistanceRace);
        tvRaceDistance.setText(distanceEvent);
        AlertDialog alertDialog = alertDialog1.create();
        alertDialog.show();
        Rect displayRectangle = getDisplayRect();
        // The size is set on the shown dialog's window as a share of the visible frame. For
        // example, a 1080 by 1920 frame gives a dialog of 864 by 1152.
        alertDialog.getWindow().setLayout((int) (displayRectangle.width() * 0.8f), (int) (displayRectangle.height() * 0.6f));
        dialogActionListener(view1,alertDialog,getResources().getString(R.string.register));

    }



    private void dialogActionListener(View view,final AlertDialog alertDialog,String type){
        Button btnConfirm = view.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller passes the register string, so confirm registers the selected runId
                // unless the type matches the abondon string, ignoring case; either way, the
                // dialog is dismissed.
                if(!type.equalsIgnoreCase(getResources().getString(R.string.abondon))){
                    runViewModel1.registerRace(runId);
                }
                alertDialog.dismiss();
            }
        });
        ImageView ivClose = view.findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }


    private Rect getDisplayRect() {
        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();
        // Fills the rectangle with the part of the window that is currently visible, which is what
        // the dialog size is based on.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        return displayRectangle;
    }

    private void setCustomRaceSelectionView( View view) {
        wheelView = view.findViewById(R.id.wheelView);
        wheelView.bringToFront();
        distanceOptionsList.clear();
        distanceOptionsList.addAll(runData1.getGroupRunEventDetails().getRunLevelMap().values());
        // Sorts the options by distance in ascending order; the comparator subtracts distances, so
        // 10 against 5 gives 5, which puts 5 first.
        Collections.sort(distanceOptionsList, (r1, r2) ->
                r1.getDistance() - r2.getDistance());
        wheelView.setItems(distanceOptionsList);
        wheelView.bringToFront();
        // If the user already has a run id, the wheel starts at the matching option and the choice
        // is preset. If no option matches, nothing is set here, and setUpSelected later falls back
        // to the first option.
        if(runData1.getUserState().getRunId()!= null){
            for (int i = 0; i < distanceOptionsList.size() ; i++){
                if(distanceOptionsList.get(i).getRunId().equalsIgnoreCase(runData1.getUserState().getRunId())) {
                    wheelView.setInitialPosition(i);
                    runId = distanceOptionsList.get(i).getRunId();
                    selectedRun = distanceOptionsList.get(i).getDistance();
                    break;
                }
            }
        }else{
            wheelView.setInitialPosition(0);
        }
        wheelView.setIsLoopEnabled(false);
        wheelView.setTextSize(26.0f);
        // The lambda parameters shadow the fields, which is why PreRegister.this is used for the
        // assignments.
        wheelView.addOnLoopScrollListener((runId, selectedRun, loopPosition) -> {
            PreRegister.this.runId = runId;
            PreRegister.this.selectedRun = selectedRun;
            GALogger.d("runselect", "Run " + PreRegister.this.selectedRun + " \nrunId" + PreRegister.this.runId);
        });


    }

    @Override
    public void onDataChanged(RunData runData) {
        this.runData1 = runData;
    }


    private void setUpSelected() {
        // Falls back to the first, shortest option only when nothing has been chosen; this needs
        // at least one option, since get(0) throws on an empty list.
        if(runId==null) {
            runId = getRunIdAtPosition(0);
            selectedRun = distanceOptionsList.get(0).getDistance();
        }
    }

    private String getRunIdAtPosition(int position){
        // Returns the option's run id when the position is in range, and otherwise the current
        // runId. For example, with 3 options, position 3 returns runId unchanged.
        return (position<=(distanceOptionsList.size()-1) && position>=0) ? distanceOptionsList.get(position).getRunId() : runId;
    }

    private void setTimerDisplay(View view,long millis,VIEW_TYPE view_type){
        String time =   RunriotUtils.convertMillisToString(millis);
        // Only the NOT_STARTED view type writes the time to tvStartTime; the STARTED branch does
        // nothing.
        if(view_type.equals(VIEW_TYPE.NOT_STARTED)){
            TextView tvTime = view.findViewById(R.id.tvStartTime);
            tvTime.setText(time);
        }
        else if (view_type.equals(VIEW_TYPE.STARTED)){

        }

    }

    /**
     * Compares the current epoch milliseconds against the event's start and end; a time exactly
     * equal to either bound counts as STARTED.
     */
    public UserRunDetails.EventStatus getEventStatus() {

        long currTime = System.currentTimeMillis();
        if (currTime < runData1.getGroupRunEventDetails().getStart()) {
            return UserRunDetails.EventStatus.NOT_STARTED;
        }
        if (currTime > runData1.getGroupRunEventDetails().getEnd()) {
            return UserRunDetails.EventStatus.ENDED;
        }
        return UserRunDetails.EventStatus.STARTED;
    }

    /**
     * Milliseconds until the event starts; the value is negative once the start time has passed.
     */
    public long getStartsIn() {
        return runData1.getGroupRunEventDetails().getStart() - System.currentTimeMillis();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A start still in the future gets a countdown that ticks every 1000 ms; otherwise the
        // status change is requested at once.
        if (getStartsIn() > 0) {
            counterTimerNotStart = new CounterClass(view,getStartsIn(), 1000, VIEW_TYPE.NOT_STARTED,false);
            counterTimerNotStart.start();
        } else {
            actionEventEndCounter(view);
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the countdown so that it no longer writes to the view being destroyed.
        if (counterTimerNotStart != null) {
            counterTimerNotStart.cancel();
        }
        super.onDestroyView();
    }

    private void actionEventEndCounter(View view) {
        // These checks only log; changeStatus is still called on runViewModel1 afterwards.
        if (runViewModel1 == null)
            Log.i("viewmodelempty","yoo");
        if(runData1 == null)
            Log.i("rundataempty","yoo");
        runViewModel1.changeStatus();

    }

   public class CounterClass extends CountDownTimer {
        private boolean isEndsin;
        private VIEW_TYPE view_type;
        private View view;
        public CounterClass(View view,long millisInFuture, long countDownInterval, VIEW_TYPE view_type, boolean isEndsin) {
            super(millisInFuture, countDownInterval);
            this.view_type = view_type;
            this.isEndsin = isEndsin;
            this.view = view;
        }

        @Override
        public void onFinish() {
            // Without event details, getEventStatus could not read the start and end times, so the
            // finish does nothing.
            if (runData1.getGroupRunEventDetails() == null) {

                return;
            }
                // At the end of the countdown, a status of NOT_STARTED or STARTED triggers the
                // status change; ENDED does nothing.
                if (getEventStatus().equals(UserRunDetails.EventStatus.NOT_STARTED)
                        || getEventStatus().equals(UserRunDetails.EventStatus.STARTED)) {
                    actionEventEndCounter(view);
                }
            }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick shows the remaining milliseconds, converted by RunriotUtils, through the
            // view type given at construction.
            setTimerDisplay(view,millisUntilFinished,view_type);
        }
    }
}
