/*
 * Shows a three-column grid of time slots and passes the chosen slot on. getInstance stores the
 * slots and the outer callback. The header, confirm-button and listener setters must run before
 * onCreateView, which reads them once. Each tap reaches timeSelected, which forwards the slot and
 * then closes the sheet through the dismiss listener when one is set. updateSlots swaps in a new
 * list and clears the selection.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.CustomBottomSheetDismissListener;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.adapters.TimeSelectAdapter;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.SlotObject;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.HealthCheckupTimeSelectInterface;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.RescheduleBottomSheetConfirmButtonListener;

import java.util.List;

public class TimeSelectionFragment extends Fragment implements HealthCheckupTimeSelectInterface {

    private HealthCheckupTimeSelectInterface healthCheckupTimeSelectInterface;
    private List<SlotObject> slotList;
    /**
     * The header shows by default, and the confirm button is off unless the flag is set.
     */
    private boolean shouldShowHeader = true;
    private boolean shouldShowConfirmButton = false;
    private RecyclerView timeSelectRv;
    private TimeSelectAdapter adapter;
    private TextView confirmButton;
    private RescheduleBottomSheetConfirmButtonListener rescheduleBottomSheetConfirmButtonListener;
    private FloatingActionButtonWithProgressBar floatingActionButtonWithProgressBar;
    private CustomBottomSheetDismissListener dismissListener;

    public static TimeSelectionFragment getInstance(List<SlotObject> slotList, HealthCheckupTimeSelectInterface healthCheckupTimeSelectInterface) {
        TimeSelectionFragment timeSelectionFragment = new TimeSelectionFragment();
        timeSelectionFragment.slotList = slotList;
        timeSelectionFragment.healthCheckupTimeSelectInterface = healthCheckupTimeSelectInterface;
        return timeSelectionFragment;
    }

    public void setDismissListener(CustomBottomSheetDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setRescheduleBottomSheetConfirmButtonListener(RescheduleBottomSheetConfirmButtonListener rescheduleBottomSheetConfirmButtonListener) {
        this.rescheduleBottomSheetConfirmButtonListener = rescheduleBottomSheetConfirmButtonListener;
    }

    public void setShouldShowHeader(boolean shouldShowHeader) {
        this.shouldShowHeader = shouldShowHeader;
    }

    public void setShouldShowConfirmButton(boolean shouldShowConfirmButton) {
        this.shouldShowConfirmButton = shouldShowConfirmButton;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.time_selection_fragment, container, false);
        initialiseView(view);
        return view;
    }

    private void initialiseView(View view) {
        timeSelectRv = view.findViewById(R.id.time_select_rv);
        // Three columns, scrolling vertically.
        timeSelectRv.setLayoutManager(new GridLayoutManager(getContext(), 3, RecyclerView.VERTICAL, false));
        adapter = new TimeSelectAdapter(getContext(), slotList, this);
        timeSelectRv.setAdapter(adapter);
        view.findViewById(R.id.header).setVisibility(shouldShowHeader ? View.VISIBLE : View.GONE);
        // The button starts GONE even when enabled. updateSlots reveals it once there are slots.
        if (shouldShowConfirmButton) {
            confirmButton = view.findViewById(R.id.confirm_button);
            confirmButton.setVisibility(View.GONE);
            floatingActionButtonWithProgressBar = view.findViewById(R.id.data_loader_fabp);
            confirmButton.setOnClickListener(view1 -> {
                if (rescheduleBottomSheetConfirmButtonListener != null)
                    rescheduleBottomSheetConfirmButtonListener.didPressConfirmButton(true);
            });
        }
    }

    /**
     * Needs the confirm flag to have been set before the view was built, because both views exist
     * only then. INVISIBLE keeps the button's space while the loader shows.
     */
    public void showFloatingLoader(Boolean show) {
        if (show)
            floatingActionButtonWithProgressBar.showLoader();
        floatingActionButtonWithProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        confirmButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * The adapter and the confirm button must already exist. The button shows only for a non-empty
     * list. A selected index of -1 stops an old highlight from carrying over to the new slots.
     */
    public void updateSlots(List<SlotObject> slots) {
        slotList = slots;
        adapter.setList(slotList);
        confirmButton.setVisibility(slotList.size() > 0 ? View.VISIBLE : View.GONE);
        adapter.setSelectedIndex(-1);
        adapter.notifyDataSetChanged();
    }

    /**
     * Forwards the slot first, then dismisses, so the outer callback gets the slot before the
     * sheet closes. Without a dismiss listener, the sheet stays open.
     */
    @Override
    public void timeSelected(String time, String timeValue, Integer slotId) {
        healthCheckupTimeSelectInterface.timeSelected(time, timeValue, slotId);
        if (dismissListener != null)
            dismissListener.dismiss();
    }
}
