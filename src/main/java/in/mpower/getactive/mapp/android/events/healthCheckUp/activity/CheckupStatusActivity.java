/*
 * Shows the progress of one health checkup booking as four steps: booking confirmed, lab
 * technician assigned, sample collected and results received, each with a collapsible detail
 * panel. The checkup arrives as JSON in the "CHECKUP_DETAILS" intent extra and is passed to
 * CheckupStatusViewModel. After that, the activity only reacts to the view model's LiveData: most
 * observers set tick icons, text colours, visibility and click listeners. The four expanded flags
 * are the shared state. expandCollapse returns each flag's new value, and expandViewByStatus opens
 * the current step's panel and closes earlier ones. Cancel, reschedule, view-tests and view-report
 * actions call into the view model or open other screens, and an OK result from the report screen
 * reloads the checkup.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.activity;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.FeedbackDialog;
import in.mpower.getactive.mapp.android.events.healthCheckUp.FeedbackViewModel;
import in.mpower.getactive.mapp.android.events.healthCheckUp.adapters.ParameterAdapter;
import in.mpower.getactive.mapp.android.events.healthCheckUp.bottomsheet.RescheduleBottomSheet;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.BookingStatus;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.FeedbackData;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.OrderResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.OrderStatusList;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.PatientResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.RescheduleBottomSheetDataModel;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.RescheduleCheckupSuccessListener;
import in.mpower.getactive.mapp.android.events.healthCheckUp.viewmodel.CheckupStatusViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements RescheduleCheckupSuccessListener so the reschedule bottom sheet can report a
 * completed reschedule back through rescheduleCheckupSuccess.
 */
public class CheckupStatusActivity extends AppCompatActivity implements RescheduleCheckupSuccessListener {

    /**
     * Static, so it outlives this activity instance. It is filled when reschedule slots arrive,
     * exposed through getRescheduleBottomSheetDataModel, and cleared in onDestroy only when the
     * activity is finishing.
     */
    private static RescheduleBottomSheetDataModel rescheduleBottomSheetDataModel;
    TextView bookingCodeTv;
    TextView timeTv;
    TextView dateTv;
    ImageView bookingConfirmedIv;
    ImageView phleboAssignedIv;
    ImageView sampleCollectedIv;
    ImageView resultsRecievedIv;
    TextView bookingConfirmedTv;
    TextView phleboAssignedTv;
    TextView samplecollectedTv;
    TextView raiseIssueTv;
    ConstraintLayout phleboCallContainer;
    ConstraintLayout sampleCollectedDateContainer;
    LinearLayout dateTimeContainer;
    ImageView employeeImage;
    TextView phleboNameTv;
    ConstraintLayout userInfoContainer;
    TextView userNameTv;
    TextView ageGenderTv;
    TextView viewResultTv;
    CheckupStatusViewModel viewModel;
    TextView resultsRecievedTv;
    TextView bookingAddressTv;
    TextView sampleCollectedDateTv;
    private TextView viewTests;
    private TextView cancelAppointment;
    private TextView rescheduleAppointment;
    private AlertDialog loadingDialog;
    /**
     * Each flag mirrors whether its panel is open. Flags change only through the return value of
     * expandCollapse, or are reset to false in resetAllCollapsible, so a flag and its panel must
     * not be changed separately.
     */
    private boolean isBookingExpanded = false;
    private boolean isLabDetailExpanded = false;
    private boolean isSampleCollectedExpanded = false;
    private  boolean isResultReceivedExpanded = false;
    /**
     * Milliseconds for animations the user triggers by tapping; status-driven expansion in
     * expandViewByStatus passes 0 instead, so those panels jump straight to their final size.
     */
    private long animationDuration = 300;
    private ImageView bookingExpandIv;
    private ImageView labTechExpandIv;
    private ImageView sampleCollectedExpandIv;
    private ImageView testResultExpandIv;
    private ConstraintLayout bookingDetails;
    private ConstraintLayout labTechDetails;

    /**
     * Request code for CheckupReportActivity; onActivityResult reloads the checkup only when a
     * result arrives with this code and RESULT_OK.
     */
    private int REPOST_REQUEST_CODE = 101;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialiseView runs, or every findViewById there returns
        // null.
        setContentView(R.layout.checkup_status_activity_layout);
        initialiseView();
        // Runs after initialiseView because every observer registered here writes to the view
        // fields bound there.
        initialiseViewModel();
    }
    /**
     * Asks for confirmation before cancelling. The yes button only asks the view model to cancel;
     * the loader and the checkup-canceled LiveData then show progress and close this screen.
     */
    private void showCancelDialog() {
        View dialogView = View.inflate(this, R.layout.cancel_checkup_alert_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        // A transparent window background leaves only the inflated layout's own drawing visible
        // around the dialog content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // The buttons are looked up after show(), once the AlertDialog has installed its content
        // view; before that these lookups would find nothing.
        TextView cancelNoButton = dialog.findViewById(R.id.cancel_no_button);
        TextView cancelYesButton = dialog.findViewById(R.id.cancel_yes_button);
        cancelNoButton.setOnClickListener(view -> dialog.dismiss());
        cancelYesButton.setOnClickListener(view -> {
            viewModel.cancelCheckupEvent();
            dialog.dismiss();
        });

    }

    /**
     * Toggles one panel and its arrow icon, then returns the new state. Java passes the boolean by
     * value, so callers must assign the result back to their flag. Example: isExpanded false runs
     * expand, sets the expand-less icon and returns true; calling it again with true collapses the
     * panel and returns false.
     */
    private boolean expandCollapse(boolean isExpanded,ConstraintLayout detailView,ImageView toBeChanged,long duration) {
        if (isExpanded) {
            collapse(detailView,duration);
            toBeChanged.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_black_24dp));
            isExpanded = false;
        } else {
            expand(detailView, duration);
            toBeChanged.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_less_black_24dp));
            isExpanded = true;
        }
        return  isExpanded;
    }

    void initialiseView() {
        // One loading dialog is created here and reused by handleProgressDialog for all three
        // loaders, with only its message text changed.
        loadingDialog = CommonUtil.getBarLoaderLayoutDialog(this, "");
        bookingCodeTv = findViewById(R.id.booking_code_value_tv);
        // hintTv and bookingDetailTv are declared at the bottom of the class but bound here with
        // the other views.
        hintTv = findViewById(R.id.hint_tv);
        bookingExpandIv = findViewById(R.id.booking_confirm_expand_indicator);
        labTechExpandIv = findViewById(R.id.lab_tech_expand_indicator);
        sampleCollectedExpandIv = findViewById(R.id.sample_collected_expand_indicator);
        testResultExpandIv = findViewById(R.id.result_recieved_expand_indicator);
        bookingConfirmedIv = findViewById(R.id.booking_confirm_iv);
        bookingConfirmedTv = findViewById(R.id.booking_confirmed_tv);
        bookingDetails = findViewById(R.id.booking_confirmed_details_layout);
        labTechDetails = findViewById(R.id.phlebo_name_container);
        bookingDetailTv = findViewById(R.id.booking_confirm_detail_tv);
        bookingAddressTv = findViewById(R.id.booking_address_tv);
        dateTimeContainer = findViewById(R.id.date_time_container);
        dateTv = findViewById(R.id.date_value_tv);
        timeTv = findViewById(R.id.time_value_tv);
        phleboAssignedIv = findViewById(R.id.phlobotomist_iv);
        phleboAssignedTv = findViewById(R.id.phlobotomist_tv);
        phleboNameTv = findViewById(R.id.phlobotomist_name_tv);
        phleboCallContainer = findViewById(R.id.phlobotomist_call_container);
        sampleCollectedIv = findViewById(R.id.sample_collected_iv);
        samplecollectedTv = findViewById(R.id.sample_collected_tv);
        sampleCollectedDateContainer = findViewById(R.id.sample_collected_date_container);
        sampleCollectedDateTv = findViewById(R.id.sample_collected_date_value_tv);
        raiseIssueTv = findViewById(R.id.raise_issue_tv);
        resultsRecievedIv = findViewById(R.id.result_recieved_iv);
        resultsRecievedTv = findViewById(R.id.result_recieved_tv);
        userInfoContainer = findViewById(R.id.user_info_container);
        employeeImage = findViewById(R.id.employee_iv);
        userNameTv = findViewById(R.id.employ_name_tv);
        ageGenderTv = findViewById(R.id.employ_info_tv);
        viewResultTv = findViewById(R.id.view_results_tv);
        // The back arrow goes through onBackPressed, so it behaves like the system back action.
        findViewById(R.id.back_iv).setOnClickListener(view -> onBackPressed());
        viewTests = findViewById(R.id.view_tests);
        cancelAppointment = findViewById(R.id.cancel_button);
        rescheduleAppointment = findViewById(R.id.reschedule_button);
    }
    /**
     * Returns every step to its starting look: booking ticked in green, the other three gray with
     * disabled ticks, all arrows hidden, all panels collapsed and all toggle listeners removed.
     * The booked, assigned, sample-collected and report observers attach the listeners again when
     * their flags are true.
     */
    private void resetAllCollapsible() {
        bookingExpandIv.setVisibility(View.GONE);
        labTechExpandIv.setVisibility(View.GONE);
        sampleCollectedExpandIv.setVisibility(View.GONE);
        testResultExpandIv.setVisibility(View.GONE);
        bookingConfirmedIv.setImageResource(R.drawable.status_tick_icon);
        phleboAssignedIv.setImageResource(R.drawable.status_tick_disabled);
        sampleCollectedIv.setImageResource(R.drawable.status_tick_disabled);
        resultsRecievedIv.setImageResource(R.drawable.status_tick_disabled);
        // Flags are cleared together with the panels below, so the next tap expands instead of
        // trying to collapse an already hidden panel.
        isBookingExpanded = false;
        isLabDetailExpanded = false;
        isSampleCollectedExpanded = false;
        isResultReceivedExpanded = false;

        resetCollapsibleView(bookingDetails);
        resetCollapsibleView(labTechDetails);
        resetCollapsibleView(sampleCollectedDateContainer);
        resetCollapsibleView(userInfoContainer);

        // Listeners are removed so a step that is no longer reached cannot be toggled from a
        // listener attached by an earlier status.
        bookingExpandIv.setOnClickListener(null);
        bookingExpandIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_black_24dp));
        bookingConfirmedTv.setOnClickListener(null);
        bookingConfirmedTv.setTextColor(getGreenColor());
        labTechExpandIv.setOnClickListener(null);
        labTechExpandIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_black_24dp));
        phleboAssignedTv.setOnClickListener(null);
        phleboAssignedTv.setTextColor(getGrayColor());
        sampleCollectedExpandIv.setOnClickListener(null);
        sampleCollectedExpandIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_black_24dp));
        samplecollectedTv.setOnClickListener(null);
        samplecollectedTv.setTextColor(getGrayColor());
        testResultExpandIv.setOnClickListener(null);
        testResultExpandIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_expand_more_black_24dp));
        resultsRecievedTv.setOnClickListener(null);
        resultsRecievedTv.setTextColor(getGrayColor());
    }

    /**
     * Sets the height to 1 px, the same starting height expand uses, and then hides the view until
     * expand measures and shows it again.
     */
    private void resetCollapsibleView(View view) {
        view.getLayoutParams().height = 1;
        view.requestLayout();
        view.setVisibility(View.GONE);
    }

    void initialiseViewModel() {
        // ViewModelProviders.of(this) returns the same view model after a configuration change, so
        // ongoing requests and their LiveData values survive rotation.
        viewModel = ViewModelProviders.of(this).get(CheckupStatusViewModel.class);
        // Called on every onCreate with the freshly parsed intent extra; getResponseFromIntent
        // gives null only when there is no intent.
        viewModel.setCheckupDetail(getResponseFromIntent());

        viewModel.getDateStringMutableLiveData().observe(this, dateTimeObject -> {
            if (dateTimeObject != null) {
                dateTv.setText(dateTimeObject.getDate());
                timeTv.setText(dateTimeObject.getTime());
            }
        });
        viewModel.getCheckupAddress().observe(this, address -> {
            if (address != null) {
                // Builds address, newline, city, dash, pin; for example "12 Main Rd", "Pune" and
                // 411001 give "12 Main Rd\nPune-411001". getAddress, getCity and getPin must all
                // be non-null here.
                String addressToShow = address.getAddress().concat("\n").
                        concat(address.getCity()).concat("-").concat(address.getPin().toString());
                bookingAddressTv.setText(addressToShow);
                bookingAddressTv.setVisibility(View.VISIBLE);
            } else
                bookingAddressTv.setVisibility(View.GONE);

        });
        // A non-null agent marks step two as done and shows the name. The call button appears only
        // when Assert.isValid accepts the phone; otherwise the container's visibility is left as
        // it was.
        viewModel.getAgentDetailMutableLiveData().observe(this, agentDetail -> {
            if (agentDetail != null) {
                phleboAssignedIv.setImageResource(R.drawable.status_tick_icon);
                phleboAssignedTv.setTextColor(getGreenColor());
                phleboNameTv.setVisibility(View.VISIBLE);
                phleboNameTv.setText(agentDetail.getName());
                if (Assert.isValid(agentDetail.getPhone())) {
                    phleboCallContainer.setVisibility(View.VISIBLE);
                    phleboCallContainer.setOnClickListener(view -> {
                        onClickPhoneButton(agentDetail.getPhone());
                    });
                }
            }
        });
        viewModel.getResetAllCollapsibleMutableLiveData().observe(this,reset ->{
           // Only an explicit true resets the steps; null and false leave the current view
           // untouched.
           if (reset != null && reset){
               resetAllCollapsible();
           }
        });
        // The title text and the arrow share one toggle. Both lambdas read and write the same
        // field, so tapping either keeps the arrow and the panel in step.
        viewModel.getBookedCollapsibleMutableLiveData().observe(this,isBooked ->{
            if (isBooked != null && isBooked){
                bookingExpandIv.setVisibility(View.VISIBLE);
                bookingConfirmedTv.setOnClickListener(view -> {
                    isBookingExpanded = expandCollapse(isBookingExpanded, bookingDetails, bookingExpandIv, animationDuration);
                });
                bookingExpandIv.setOnClickListener(view -> {
                    isBookingExpanded = expandCollapse(isBookingExpanded, bookingDetails, bookingExpandIv, animationDuration);
                });
            }
        });
        // Same pattern as the booking step, for the lab technician panel.
        viewModel.getAssignedCollapsibleMutableLiveData().observe(this,isAssigned ->{
            if (isAssigned != null && isAssigned){
                labTechExpandIv.setVisibility(View.VISIBLE);
                phleboAssignedTv.setOnClickListener(view -> {
                    isLabDetailExpanded = expandCollapse(isLabDetailExpanded, labTechDetails, labTechExpandIv, animationDuration);
                });
                labTechExpandIv.setOnClickListener(view -> {
                    isLabDetailExpanded = expandCollapse(isLabDetailExpanded, labTechDetails, labTechExpandIv, animationDuration);
                });
            }
        });
        // Same pattern, for the sample-collected date panel.
        viewModel.getSampleCollectedCollapsibleMutableLiveData().observe(this,isCollected ->{
            if (isCollected != null && isCollected){
                sampleCollectedExpandIv.setVisibility(View.VISIBLE);
                samplecollectedTv.setOnClickListener(view -> {
                    isSampleCollectedExpanded = expandCollapse(isSampleCollectedExpanded, sampleCollectedDateContainer, sampleCollectedExpandIv, animationDuration);
                });
                sampleCollectedExpandIv.setOnClickListener(view -> {
                    isSampleCollectedExpanded = expandCollapse(isSampleCollectedExpanded, sampleCollectedDateContainer, sampleCollectedExpandIv, animationDuration);
                });
            }
        });
        // Same pattern, for the patient and results panel.
        viewModel.getReportCollapsibleMutableLiveData().observe(this,isReceived ->{
            if (isReceived != null && isReceived){
                testResultExpandIv.setVisibility(View.VISIBLE);
                resultsRecievedTv.setOnClickListener(view -> {
                    isResultReceivedExpanded = expandCollapse(isResultReceivedExpanded, userInfoContainer, testResultExpandIv, animationDuration);
                });
                testResultExpandIv.setOnClickListener(view -> {
                    isResultReceivedExpanded = expandCollapse(isResultReceivedExpanded, userInfoContainer, testResultExpandIv, animationDuration);
                });
            }
        });
        // Each status value automatically opens the matching panel and closes earlier ones.
        viewModel.getCurrentBookingStatusMutableLiveData().observe(this,this::expandViewByStatus);
        viewModel.getParamMapMutableLiveData().observe(this,paramsMap ->{
            // The tests button is shown only for a non-empty map; its dialog captures the map from
            // this emission.
            if (paramsMap != null && paramsMap.size() > 0){
                viewTests.setVisibility(View.VISIBLE);
                viewTests.setOnClickListener(view -> showParameterDialog(paramsMap));
            }else
                viewTests.setVisibility(View.GONE);
        });

        // A null or false value hides the cancel button; only true shows it and wires the
        // confirmation dialog.
        viewModel.getCanCancelMutableLiveData().observe(this,show -> {
           if (show != null && show){
               cancelAppointment.setVisibility(View.VISIBLE);
               cancelAppointment.setOnClickListener(view -> showCancelDialog());
           }else
               cancelAppointment.setVisibility(View.GONE);
        });
        viewModel.getCanRescheduleMutableLiveData().observe(this,show -> {
           if (show != null && show){
               rescheduleAppointment.setVisibility(View.VISIBLE);
               // The button only requests slots; the sheet opens later, from the slot-response
               // observer below.
               rescheduleAppointment.setOnClickListener(view -> viewModel.getRescheduleCheckupSlots());
           }else
               rescheduleAppointment.setVisibility(View.GONE);
        });

        viewModel.getRescheduleSlotResponseMutableLiveData().observe(this,rescheduleSlotResponse -> {
            if (rescheduleSlotResponse != null){
                // The current collection type comes from the order status map, keyed by the same
                // user order id. The map must hold an entry for that id.
                rescheduleBottomSheetDataModel = RescheduleBottomSheetDataModel.getInstance()
                        .setSlotResponse(rescheduleSlotResponse)
                        .setOrderId(viewModel.getCheckupDetail().getUserOrderId())
                        .setCurrentDateTme(viewModel.getCurrentDateTime())
                        .setCurrentCollectionType(viewModel.getCheckupDetail().getOrderStatusMap().get(viewModel.getCheckupDetail().getUserOrderId()).getCollectionType())
                        .setRescheduleCheckupSuccessListener(this);
                RescheduleBottomSheet.startRescheduleBottomSheet(this, 2);
            }
        });
        // All three loaders drive the one shared loading dialog; each emission shows it with its
        // own message or dismisses it.
        viewModel.getShowRescheduleSlotsLoaderMutableLiveData().observe(this,showLoader ->
        handleProgressDialog(showLoader,"Loading available slots..."));
        viewModel.getShowCancelCheckupLoaderMutableLiveData().observe(this,showLoader ->
                handleProgressDialog(showLoader,"Canceling booking..."));
        viewModel.getShowReportLoaderSheetLiveData().observe(this,showLoader ->
                handleProgressDialog(showLoader,"Fetching your report..."));
        // Any emission, including null or false, finishes this activity; the value itself is never
        // read.
        viewModel.getCheckupCanceledMutableLiveData().observe(this,canceled ->{
            finish();
        });

        // The sample date string marks step three as done and shows the date panel.
        viewModel.getSampleCollectDateMutableLiveData().observe(this, sampleCollectedData -> {
            if (sampleCollectedData != null) {
                sampleCollectedIv.setImageResource(R.drawable.status_tick_icon);
                samplecollectedTv.setTextColor(getGreenColor());
                sampleCollectedDateContainer.setVisibility(View.VISIBLE);
                sampleCollectedDateTv.setText(sampleCollectedData);
            }
        });
        viewModel.getPatientDetailMutableLiveData().observe(this, patientResponse -> {
            if (patientResponse != null) {
                updatePatientDetails(patientResponse);
            }
        });
        viewModel.getBookingCodeLiveData().observe(this, bookingCode -> {
            if (bookingCode != null)
                bookingCodeTv.setText(bookingCode);
        });
        // Each non-null error string opens a new popup, so repeated emissions stack dialogs.
        viewModel.getShowErrorMessageLiveData().observe(this, errorMessage -> {
            if (errorMessage != null)
                showPopUpErrorAlert(errorMessage);
        });
        viewModel.getShowFeedbackMessageLiveData().observe(this, feedBack -> {
                    if (feedBack != null)
                        initFeedback(feedBack);
                }
        );
    }

    /**
     * Lists test parameters in a dialog; the adapter receives the map's keys as a list plus the
     * map itself, so rows follow the map's key iteration order.
     */
    private void showParameterDialog(Map<String, List<String>> paramMap) {
        View dialogView = getLayoutInflater().inflate(R.layout.parameter_alert_dialog,null);
        RecyclerView rv = dialogView.findViewById(R.id.dialog_param_list);
        rv.setLayoutManager(new LinearLayoutManager(this,RecyclerView.VERTICAL,false));
        ParameterAdapter adapter=new ParameterAdapter(new ArrayList<>(paramMap.keySet()),paramMap);
        rv.setAdapter(adapter);
        ImageView crossButton = dialogView.findViewById(R.id.parameter_cross);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Screen size is read before showing so the layout listener below can cap the dialog
        // against it.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        dialog.show();
        crossButton.setOnClickListener(view -> dialog.dismiss());
        // The dialog content is looked up through the window after show(), once the inflated view
        // is attached.
        ConstraintLayout paramDialog = (ConstraintLayout) dialog.getWindow().
                findViewById(R.id.param_dialog);
        // Limit the dialog to 85% of the screen in each dimension
        ViewTreeObserver vto = paramDialog.getViewTreeObserver();
        // The listener is not removed, so the cap is applied again on every layout pass, and each
        // dimension takes the smaller of 85% of the screen and the content size. Example: a 1080
        // px wide screen and 1200 px wide content give a width of 918 px.
        vto.addOnGlobalLayoutListener(() -> dialog.getWindow().setLayout((int) Math.min(displayMetrics.widthPixels * 0.85, paramDialog.getWidth()), (int) Math.min(displayMetrics.heightPixels * 0.85, paramDialog.getHeight())));

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Opens the panel for the current status and closes those of earlier steps, all with duration
     * 0. Each call is guarded by its flag because expandCollapse toggles: calling it on an already
     * open panel would close it. Example: ASSIGNED with booking open expands the lab panel and
     * collapses booking. A null status or any value not listed here changes nothing.
     */
    private void expandViewByStatus(BookingStatus bookingStatus) {
        if(bookingStatus != null){
            switch (bookingStatus){
                case BOOKED:
                case RESCHEDULED:
                    if(!isBookingExpanded){
                        isBookingExpanded = expandCollapse(isBookingExpanded, bookingDetails, bookingExpandIv, 0);
                    }
                    break;
                case ASSIGNED:
                    if(!isLabDetailExpanded){
                        isLabDetailExpanded = expandCollapse(isLabDetailExpanded, labTechDetails, labTechExpandIv, 0);
                    }
                    if(isBookingExpanded){
                        isBookingExpanded = expandCollapse(isBookingExpanded, bookingDetails, bookingExpandIv, 0);
                    }
                    break;
                case SAMPLE_COLLECTED:
                    if(!isSampleCollectedExpanded){
                        isSampleCollectedExpanded = expandCollapse(isSampleCollectedExpanded, sampleCollectedDateContainer, sampleCollectedExpandIv, 0);
                    }
                    if(isLabDetailExpanded){
                        isLabDetailExpanded = expandCollapse(isLabDetailExpanded, labTechDetails, labTechExpandIv, 0);
                    }
                    if(isBookingExpanded){
                        isBookingExpanded = expandCollapse(isBookingExpanded, bookingDetails, bookingExpandIv, 0);
                    }
                    break;
                case REPORT_RECEIVED:
                    if(!isResultReceivedExpanded){
                        isResultReceivedExpanded = expandCollapse(isResultReceivedExpanded, userInfoContainer, testResultExpandIv, 0);
                    }
                    if(isSampleCollectedExpanded){
                        isSampleCollectedExpanded = expandCollapse(isSampleCollectedExpanded, sampleCollectedDateContainer, sampleCollectedExpandIv, 0);
                    }
                    if(isLabDetailExpanded){
                        isLabDetailExpanded = expandCollapse(isLabDetailExpanded, labTechDetails, labTechExpandIv, 0);
                    }
                    if(isBookingExpanded){
                        isBookingExpanded = expandCollapse(isBookingExpanded, bookingDetails, bookingExpandIv, 0);
                    }
                    break;
            }
        }

    }

    private void initFeedback(FeedbackData feedBack) {
        // The feedback view model is scoped to this activity, so the same instance is returned
        // again if feedback is emitted more than once.
        FeedbackViewModel feedbackViewModel = ViewModelProviders.of(this).get(FeedbackViewModel.class);
        feedbackViewModel.setFeedback(feedBack.getFeedBack());
        // The builder methods run in this order, and setUpDialog returns the AlertDialog that is
        // then shown.
        AlertDialog feedbackDialog = FeedbackDialog.getInstance(feedBack.getUserOrderId(), this, this, feedbackViewModel, feedBack.getEventId(), null).initViews().setupViewModel().observerViewModel().setUpDialog();
        feedbackDialog.show();
    }

    /**
     * Marks step four as done, fills in the patient's name, age and gender, wires the view-results
     * button and loads a circular profile picture.
     */
    void updatePatientDetails(PatientResponse patientResponse) {
        resultsRecievedIv.setImageResource(R.drawable.status_tick_icon);
        resultsRecievedTv.setTextColor(getGreenColor());
        userInfoContainer.setVisibility(View.VISIBLE);
        userNameTv.setText(patientResponse.getPatientName());
        // Age is derived from the date of birth, parsed with this ISO-like pattern without a time
        // zone.
        int age = CommonUtil.getAge(patientResponse.getDob(), "yyyy-MM-dd'T'HH:mm:ss");
        // Age first, then the gender text in upper case; for example age 34 and a gender whose
        // text is "Female" give "34 FEMALE". getGender must be non-null.
        String genderAgeString = String.format("%s %s", age, patientResponse.getGender().toString().toUpperCase());
        ageGenderTv.setText(genderAgeString);
        viewResultTv.setOnClickListener(view -> onClickViewResults());
        String patientImageUrl = CommonUtil.validateImageUrl(patientResponse.getImgUrl());
        // With no usable URL, the bundled default image is cropped into a circle. The cast
        // requires that drawable resource to be a bitmap.
        if (patientImageUrl == null) {
            Drawable defaultImageDrawable = ContextCompat.getDrawable(this, R.drawable.default_user_image);
            Bitmap originalIcon = ((BitmapDrawable) defaultImageDrawable).getBitmap();
            Bitmap b = AndroidUtils.getCircularBitmapWithBorder(originalIcon, 0, 0);
            employeeImage.setImageBitmap(b);
        } else {
            // Cached in memory and on disk, so reopening the screen can reuse the downloaded
            // picture.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            // Loading is asynchronous and only success is handled; on failure the image view keeps
            // whatever it showed before.
            ImageLoader.getInstance().loadImage(patientImageUrl, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Bitmap b = AndroidUtils.getCircularBitmapWithBorder(loadedImage, 0, 0);
                    employeeImage.setImageBitmap(b);
                }

            });
        }
    }

    int getGreenColor() {
        return getResources().getColor(R.color.status_completed_color);
    }


    int getGrayColor() {
        return getResources().getColor(R.color.status_not_complete_color);
    }

    /**
     * The popup has only a "Dismiss" button; null is passed for the title and the last argument.
     */
    void showPopUpErrorAlert(String message) {
        AlertDialog alertDialog = CommonUtil.getErrorPopupDialog(this, null, message, "Dismiss", null);
        alertDialog.show();
    }

    void onClickPhoneButton(String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call, so
        // no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null));
        startActivity(intent);
    }

    void handleProgressDialog(Boolean isShowProgress,String message) {
        // The Boolean is unboxed, so loader LiveData must never emit null here.
        if (isShowProgress) {
            loadingDialog.show();
            // The message view is looked up after show(), when the dialog's layout exists, and is
            // rewritten on each show because the dialog is shared.
            TextView loadingMessageTv = loadingDialog.findViewById(R.id.loading_message);
            loadingMessageTv.setText(message);
        } else
            loadingDialog.dismiss();
    }

    void onClickViewResults() {
        moveToReportScreen();
    }

    CheckUpEventResponse getResponseFromIntent() {
        CheckUpEventResponse checkUpEventResponse = null;
        Intent intent = getIntent();
        if (intent != null) {
            String jsonResponse = intent.getStringExtra("CHECKUP_DETAILS");
            // The same extra key is written by moveToReportScreen when it opens the report screen.
            checkUpEventResponse = JSONAdapter.toObjectSafe(jsonResponse, CheckUpEventResponse.class);
        }
        return checkUpEventResponse;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only an OK result from the report screen triggers a reload, by checkup event id. Both
        // null checks guard against a missing view model or checkup detail.
        if (requestCode == REPOST_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            if (viewModel != null && viewModel.getCheckupDetail() != null) {
                viewModel.loadFromServer(viewModel.getCheckupDetail().getCheckUpEventId());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Passes the current checkup detail, serialised back to JSON under the same extra key this
     * activity reads, and waits for a result under REPOST_REQUEST_CODE.
     */
    void moveToReportScreen() {
        Intent intent = new Intent(this, CheckupReportActivity.class);
        intent.putExtra("CHECKUP_DETAILS",
                JSONAdapter.toJSONSafe(viewModel.getCheckupDetail()));
        startActivityForResult(intent, REPOST_REQUEST_CODE);
    }


    /**
     * Measures the view at its parent's exact width with unbounded height to find its natural
     * height, then grows it from 1 px. Example: a 200 px target at interpolated time 0.5 is 100 px
     * tall. On the last frame the height becomes WRAP_CONTENT, so later content changes still
     * resize it. With duration 0 the first frame is already the last.
     */
    public static void expand(final View v, long duration) {
        // The parent must already be laid out; before layout its width is 0 and the measured
        // height would be wrong.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View
                .MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec
                (0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? LinearLayout.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setInterpolator( new FastOutSlowInInterpolator());
        a.setDuration(duration);
        v.startAnimation(a);
    }

    /**
     * Shrinks from the last measured height down to nothing; for example 200 px at interpolated
     * time 0.25 gives 150 px. On the final frame the view is hidden and its height is left at the
     * last small value, which expand overwrites before the view is shown again.
     */
    public static void collapse(final View v, long duration) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setInterpolator( new FastOutSlowInInterpolator());
        a.setDuration(duration);
        v.startAnimation(a);
    }

    /**
     * Observers are disposed before the activity is torn down for good; a configuration change
     * keeps the view model and its requests.
     */
    @Override
    protected void onDestroy() {
        if (isFinishing()) viewModel.disposeObservers();
        // Cleared on the same condition, so the shared reschedule model is still there after a
        // configuration change.
        if (isFinishing()) rescheduleBottomSheetDataModel = null;
        super.onDestroy();
    }

    @Override
    public void rescheduleCheckupSuccess(OrderResponse orderResponse) {
        Toast.makeText(this, "Checkup rescheduled successfully", Toast.LENGTH_SHORT).show();
        viewModel.updateOrderResponse(orderResponse);
    }

    /**
     * Static access lets other components read the model without a reference to this activity; it
     * is null before any slot response and after a finishing onDestroy.
     */
    public static RescheduleBottomSheetDataModel getRescheduleBottomSheetDataModel() {
        return rescheduleBottomSheetDataModel;
    }

    TextView bookingDetailTv;
    TextView hintTv;
}
