/*
 * An activity shown as a bottom sheet that lets the user move a health checkup appointment to
 * another date and, for non-lab collection, to another time. Its inputs come from a static model
 * on CheckupStatusActivity and are copied into RescheduleBottomSheetViewModel. The view model's
 * live data then builds the Date and Time pages, drives the loaders, shows errors and reports
 * success. Date and time picks arrive through the three listener interfaces and are kept in
 * actualTimeSelected and slotIdSelected. Confirm opens a dialog that compares the old and new
 * appointment, and only its yes button sends the RescheduleRequest; on success the sheet notifies
 * its listener and closes.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.bottomsheet;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonBottomSheetActivity;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.CustomTypeFaceSpan;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.activity.CheckupStatusActivity;
import in.mpower.getactive.mapp.android.events.healthCheckUp.adapters.ReschedulePagerAdapter;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CollectionType;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.RescheduleBottomSheetDataModel;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.RescheduleRequest;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.SlotResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.fragments.RescheduleDateFragment;
import in.mpower.getactive.mapp.android.events.healthCheckUp.fragments.TimeSelectionFragment;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.HealthCheckupTimeSelectInterface;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.RescheduleBottomSheetConfirmButtonListener;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.RescheduleCheckupSuccessListener;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.RescheduleDateSelectInterface;
import in.mpower.getactive.mapp.android.events.healthCheckUp.viewmodel.RescheduleBottomSheetViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RescheduleBottomSheet extends CommonBottomSheetActivity implements
        RescheduleDateSelectInterface,
        HealthCheckupTimeSelectInterface,
        RescheduleBottomSheetConfirmButtonListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TimeSelectionFragment timeSelectionFragment;
    private RescheduleDateFragment rescheduleDateFragment;
    private View view;
    private SlotResponse slotResponse;
    /**
     * The order being rescheduled, passed on to the view model.
     */
    private Long orderId;
    /**
     * The existing appointment time, shown as the old appointment in the confirm dialog.
     */
    private String currentDateTime;
    /**
     * Lab collection shows only the date page; any other value, including null, also adds the time
     * page.
     */
    private CollectionType currentCollectionType;
    /**
     * A loader dialog created each time loading starts and kept here so the matching stop can
     * dismiss it.
     */
    private AlertDialog dialog;
    private RescheduleCheckupSuccessListener rescheduleCheckupSuccessListener;
    private RescheduleBottomSheetViewModel rescheduleBottomSheetViewModel;
    /**
     * Start time of the new slot as received from the slot data; while it is not valid, confirming
     * only shows a toast.
     */
    private String actualTimeSelected;
    /**
     * Only timeSelected assigns this, so it stays null on the lab path.
     */
    private Integer slotIdSelected;

    /**
     * Launched with startActivity and a fade animation, so no result comes back; success is
     * reported through the listener in the reschedule model instead.
     */
    public static void startRescheduleBottomSheet(Activity activity, int requestCode) {
        activity.startActivity(new Intent(activity, RescheduleBottomSheet.class));
        activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The data comes from a static getter rather than the intent, so CheckupStatusActivity
        // must fill it before this activity starts.
        RescheduleBottomSheetDataModel rescheduleBottomSheetDataModel = CheckupStatusActivity.getRescheduleBottomSheetDataModel();
        slotResponse = rescheduleBottomSheetDataModel.getSlotResponse();
        orderId = rescheduleBottomSheetDataModel.getOrderId();
        currentDateTime = rescheduleBottomSheetDataModel.getCurrentDateTme();
        currentCollectionType = rescheduleBottomSheetDataModel.getCurrentCollectionType();
        rescheduleCheckupSuccessListener = rescheduleBottomSheetDataModel.getRescheduleCheckupSuccessListener();

        // The layout is inflated first because initView looks up views on it and initViewModel's
        // observers use those views.
        view = View.inflate(this, R.layout.reschedule_bottom_sheet, null);

        initView();
        initViewModel();

        // The view is handed to the base class only after its tabs and close button are wired.
        super.setBottomSheetView(view);

    }

    private void initView() {
        setCancelableWhenTouchedOutside(true);
        // The sheet takes 80 percent of the height.
        setHeightPercent(0.8f);

        tabLayout = view.findViewById(R.id.reschedule_tablayout);
        viewPager = view.findViewById(R.id.reschedule_viewpager);

        // Closing finishes the activity without rescheduling.
        view.findViewById(R.id.close_button).setOnClickListener(v -> finish());
    }

    private void initViewModel() {
        // ViewModelProviders scopes the view model to this activity.
        rescheduleBottomSheetViewModel = ViewModelProviders.of(this).get(RescheduleBottomSheetViewModel.class);
        rescheduleBottomSheetViewModel.setSlotResponse(slotResponse);
        rescheduleBottomSheetViewModel.setOrderId(orderId);
        rescheduleBottomSheetViewModel.setCurrentCollectionType(currentCollectionType);
        // Observes dates grouped by month key; a null or empty map builds no pages.
        rescheduleBottomSheetViewModel.getMonthDatesMapMutableLiveData().observe(this, monthDate -> {
            if (monthDate != null && monthDate.size() > 0) {
                rescheduleDateFragment = RescheduleDateFragment.getInstance(RescheduleBottomSheet.this);
                // Lab collection needs only a date, so the date page carries the confirm button;
                // otherwise the time page gets it, starts with an empty slot list and hides its
                // header.
                if (currentCollectionType != null && currentCollectionType.equals(CollectionType.lab)) {
                    rescheduleDateFragment.setShouldShowConfirmButton(true);
                    rescheduleDateFragment.setRescheduleBottomSheetConfirmButtonListener(this);
                } else {
                    timeSelectionFragment = TimeSelectionFragment.getInstance(new ArrayList<>(), this);
                    timeSelectionFragment.setShouldShowHeader(false);
                    timeSelectionFragment.setShouldShowConfirmButton(true);
                    timeSelectionFragment.setRescheduleBottomSheetConfirmButtonListener(this);
                }
                // With one month, its dates become the first month's dates. With two, the map's
                // key iteration order decides which is first and which is second. A larger map
                // sets no dates on the fragment.
                if (monthDate.size() == 1) {
                    for (Map.Entry<Integer, List<String>> integerListEntry : monthDate.entrySet()) {
                        rescheduleDateFragment.setMonth1Dates(integerListEntry.getValue());
                    }
                } else if (monthDate.size() == 2) {
                    List<Integer> keys = new ArrayList(monthDate.keySet());
                    rescheduleDateFragment.setMonth1Dates(monthDate.get(keys.get(0)));
                    rescheduleDateFragment.setMonth2Dates(monthDate.get(keys.get(1)));
                }
                // In the lab case timeSelectionFragment is still null, so setupViewPager adds only
                // the Date tab.
                setupViewPager(rescheduleDateFragment, timeSelectionFragment);
            }
        });

        // The loader state toggles both the active page's floating loader and a blocking dialog.
        rescheduleBottomSheetViewModel.getShowLoaderMutableLiveData().observe(this, this::showLoading);
        rescheduleBottomSheetViewModel.getShowErrorMessageLiveData().observe(this, errorMessage -> {
            Toast.makeText(RescheduleBottomSheet.this, errorMessage, Toast.LENGTH_SHORT).show();
        });
        // A successful reschedule passes the response to the listener from the launch model and
        // closes the sheet.
        rescheduleBottomSheetViewModel.getRescheduleSuccessfulMutableLiveData().observe(this, rescheduleResponse -> {
            rescheduleCheckupSuccessListener.rescheduleCheckupSuccess(rescheduleResponse);
            finish();
        });

        // Called after all observers are attached, so each value the view model posts has an
        // observer waiting for it.
        rescheduleBottomSheetViewModel.init();
    }

    /**
     * Builds a label and a value as one styled string. The label uses the Cabin typeface in light
     * grey, and the value uses the bold Cabin variant in a darker grey. Each span covers its whole
     * part, for example "Old Appoinment: " followed by the formatted time.
     */
    private SpannableStringBuilder getOldNewApointmentString(String oldAppoinment, String newAppoinment) {
        SpannableString spannableString = new SpannableString(oldAppoinment);
        spannableString.setSpan(new CustomTypeFaceSpan("", AndroidUtils.getTypeFace(this, AndroidUtils.Font.CABIN)), 0, spannableString.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#969696")), 0, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        SpannableString spannableString2 = new SpannableString(newAppoinment);
        spannableString2.setSpan(new CustomTypeFaceSpan("", AndroidUtils.getTypeFace(this, AndroidUtils.Font.CABIN_B)), 0, spannableString2.length(),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString2.setSpan(new ForegroundColorSpan(Color.parseColor("#424242")), 0, spannableString2.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spannableString);
        spannableStringBuilder.append(spannableString2);

        return spannableStringBuilder;
    }

    private void showRescheduleConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through its yes or no button.
        builder.setCancelable(false);
        View view = View.inflate(this, R.layout.reschedule_confirm_dialog, null);
        builder.setView(view);

        TextView oldText = view.findViewById(R.id.old_appointment);
        // Both times go through the view model's dialog formatter, so the old and new appointment
        // read the same way.
        oldText.setText(getOldNewApointmentString("Old Appoinment: ", rescheduleBottomSheetViewModel.formatDateTimeStringForDialog(currentDateTime)));

        TextView newText = view.findViewById(R.id.new_appointment);
        newText.setText(getOldNewApointmentString("New Appoinment: ", rescheduleBottomSheetViewModel.formatDateTimeStringForDialog(actualTimeSelected)));

        final AlertDialog dialog = builder.create();
        view.findViewById(R.id.reschedule_no_button_dialog).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.reschedule_yes_button_dialog).setOnClickListener(v -> {
            dialog.dismiss();
            // The request pairs the raw start string with whatever slotIdSelected holds, which is
            // null if no time slot was tapped.
            rescheduleBottomSheetViewModel.rescheduleCheckupEvent(new RescheduleRequest(actualTimeSelected, slotIdSelected));
        });
        dialog.show();
    }

    private void showLoading(boolean isLoading) {
        // Only one page shows a loader in each flow: the date page for lab, the time page
        // otherwise.
        if (currentCollectionType != null && currentCollectionType.equals(CollectionType.lab)) {
            rescheduleDateFragment.showFloatingLoader(isLoading);
        } else {
            timeSelectionFragment.showFloatingLoader(isLoading);
        }
        if (isLoading) {
            // Each start makes a new dialog, and the field keeps the latest one so the stop call
            // dismisses it.
            dialog = CommonUtil.getBarLoaderLayoutDialog(this, "rescheduling...");
            dialog.setCancelable(false);
            dialog.show();
        } else {
            dialog.dismiss();
        }
    }

    private void setupViewPager(RescheduleDateFragment dateFragment, TimeSelectionFragment timeFragment) {
        ReschedulePagerAdapter adapter = new ReschedulePagerAdapter(getSupportFragmentManager());
        // Null fragments are skipped, so the pager gets one or two tabs, in Date then Time order.
        if (dateFragment != null) adapter.addFragment(dateFragment, "Date");
        if (timeFragment != null) adapter.addFragment(timeFragment, "Time");
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void dateSelected(String date) {
        if (currentCollectionType != null && currentCollectionType.equals(CollectionType.lab)) {
            // For lab, the chosen date alone resolves to a slot time through the view model.
            actualTimeSelected = rescheduleBottomSheetViewModel.getSlotTimeForLab(date);
        } else {
            // Clearing the previous time makes the user pick a time again for the new date before
            // confirming.
            actualTimeSelected = null;
            timeSelectionFragment.updateSlots(rescheduleBottomSheetViewModel.getTimeSlots(date));
            // Index 1 is the Time tab, which exists here because the non-lab flow adds both pages.
            tabLayout.getTabAt(1).select();
        }
    }

    @Override
    public void timeSelected(String displayTime, String actualTime, Integer slotId) {
        // Keeps the raw start string and slot id for the request; the display time is not stored.
        actualTimeSelected = actualTime;
        slotIdSelected = slotId;
    }

    @Override
    public void didPressConfirmButton(boolean pressed) {
        // Without a chosen time, a toast appears instead of the confirm dialog.
        if (Assert.isValid(actualTimeSelected)) {
            showRescheduleConfirmDialog();
        } else {
            Toast.makeText(this, "Please select a date.", Toast.LENGTH_SHORT).show();
        }
    }
}
