/*
 * Shows a bottom-sheet activity that hosts a time-slot picking fragment. startTimeBottomSheet
 * launches it with a fade transition. onCreate reads the slot list and callback from the static
 * timeSelectionBottomSheetDataModel on HealthCheckupActivity, so that model must be set before the
 * launch. initView then sizes the sheet and adds the fragment into the inflated layout, which is
 * handed to the base class.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.bottomsheet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import in.mpower.getactive.mapp.android.common.utils.CommonBottomSheetActivity;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.activity.HealthCheckupActivity;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.SlotObject;
import in.mpower.getactive.mapp.android.events.healthCheckUp.fragments.TimeSelectionFragment;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.HealthCheckupTimeSelectInterface;

import java.util.List;

public class TimeSelectionBottomSheetUpdate extends CommonBottomSheetActivity {

    private List<SlotObject> slotList ;
    private HealthCheckupTimeSelectInterface anInterface;

    public static void startTimeBottomSheet(final Activity context)
    {
        Intent intent = new Intent(context, TimeSelectionBottomSheetUpdate.class);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(this, R.layout.time_selection_bottom_sheet, null);

        // Both values come from shared static state rather than the launch Intent, so the sheet
        // shows whatever the model holds at the moment it is created.
        slotList = HealthCheckupActivity.timeSelectionBottomSheetDataModel.getSlotList();
        anInterface = HealthCheckupActivity.timeSelectionBottomSheetDataModel.getAnInterface();

        initView();
        super.setBottomSheetView(view);
    }

    private void initView() {

        setCancelableWhenTouchedOutside(true);
        // Passes 0.6F as the sheet's height percent to the base class.
        setHeightPercent(0.6F);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        TimeSelectionFragment timeSelectionFragment = TimeSelectionFragment.getInstance(slotList,anInterface);
        // Passes this activity as the fragment's dismiss listener, so the fragment can report back
        // to the sheet that hosts it.
        timeSelectionFragment.setDismissListener(this);
        transaction.add(R.id.time_selection_frame_layout, timeSelectionFragment);
        // commit() only schedules the transaction, so the fragment is attached after onCreate has
        // passed the view to setBottomSheetView.
        transaction.commit();
    }
}
