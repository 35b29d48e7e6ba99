/*
 * Turns a health check-up order into display state for a status screen. The order arrives through
 * setCheckupDetail, loadFromServer or updateOrderResponse, and each of these ends in processData.
 * processData picks the order's status entry, posts its booking code, address, parameter map and
 * cancel/reschedule flags, then fills in each timeline section up to the current status. The show
 * helpers read the orderStatusList field that processData sets, so they only work after it has
 * run. Cancel and slot-fetch calls act on the same checkupDetail and report through loader, error
 * and result LiveData, all updated with postValue so they can be set from any thread.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.HealthCheckUpAPIHandler;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.Address;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.AgentDetail;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.BookingStatus;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.FeedBack;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.FeedbackData;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.OrderResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.OrderStatusList;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.PatientResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.SlotResponse;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CheckupStatusViewModel extends AndroidViewModel {

    /**
     * Input pattern for every timestamp read from the order; dateTimeFormat parses with it before
     * the display formats below render the result.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * The display formats use the device locale, so month names and the AM/PM marker follow the
     * user's language settings.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    private SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
    private SimpleDateFormat dateTimeDisplayFormat = new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault());
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.getDefault());

    /**
     * Collects the subscriptions made by loadFromServer and getRescheduleCheckupSlots so that
     * disposeObservers can stop them together; once disposed, RxJava disposes anything added later
     * straight away.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    /**
     * Last order data received. processData reads it and updateOrderResponse changes it in place,
     * so it must be set before either of them runs.
     */
    private CheckUpEventResponse checkupDetail;
    /**
     * Status entry for the current user order, chosen in processData and read by every show
     * helper.
     */
    private OrderStatusList orderStatusList;

    private MutableLiveData<String> bookingCodeLiveData = new MutableLiveData<>();

    private MutableLiveData<DateObject> dateStringMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<AgentDetail> agentDetailMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<String> sampleCollectDateMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<PatientResponse> patientDetailMutableLiveData = new MutableLiveData<>();

    /**
     * One flag per timeline section. processData posts true for each section the status has
     * reached, and resetAllCollapsible signals the screen to clear them before a refreshed order
     * is applied.
     */
    private MutableLiveData<Boolean> bookedCollapsibleMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> assignedCollapsibleMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> sampleCollectedCollapsibleMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> reportCollapsibleMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> resetAllCollapsibleMutableLiveData = new MutableLiveData<>();

    private MutableLiveData<BookingStatus> currentBookingStatusMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showReportLoaderSheetLiveData = new MutableLiveData<>();
    private MutableLiveData<String> showErrorMessageLiveData = new MutableLiveData<>();
    private MutableLiveData<FeedbackData> showFeedbackMessageLiveData = new MutableLiveData<>();

    private MutableLiveData<Address> checkupAddress = new MutableLiveData<>();
    private MutableLiveData<Map<String, List<String>>> paramMapMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> canCancelMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> canRescheduleMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<SlotResponse> rescheduleSlotResponseMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showRescheduleSlotsLoaderMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showCancelCheckupLoaderMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> checkupCanceledMutableLiveData = new MutableLiveData<>();

    /**
     * Raw scheduled timestamp last read by showBookedDetails, kept unformatted; null until a
     * booked or rescheduled entry has been processed.
     */
    private String currentDateTime;

    public CheckupStatusViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Replaces the held order and recomputes all derived LiveData from it.
     */
    public void setCheckupDetail(CheckUpEventResponse checkupDetail) {
        updateCheckupDetail(checkupDetail);
    }

    private void updateCheckupDetail(CheckUpEventResponse checkupDetail) {
        this.checkupDetail = checkupDetail;
        processData();
    }

    /**
     * Disposing the composite also cancels requests still in flight, so their callbacks are no
     * longer delivered.
     */
    public void disposeObservers() {
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();
    }

    /**
     * Fetches the order by id and replaces the held detail only when the response reports success;
     * an unsuccessful response or an error leaves the current state as it was.
     */
    public void loadFromServer(String userOrderId) {
        HealthCheckUpAPIHandler.getCheckupDetailWith(userOrderId)
                .subscribe(new SingleObserver<BaseAPIResponse<CheckUpEventResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<CheckUpEventResponse> orderResponseBaseAPIResponse) {
                        if (orderResponseBaseAPIResponse.isSuccess())
                            updateCheckupDetail(orderResponseBaseAPIResponse.getData());
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    /**
     * Posts the reset signal first, so the screen collapses its sections before processData
     * re-opens the ones the updated status reaches.
     */
    public void updateOrderResponse(OrderResponse orderResponse) {
        resetAllCollapsibleMutableLiveData.postValue(true);
        checkupDetail.update(orderResponse);
        processData();
    }

    /**
     * Derives all screen state from checkupDetail. Its order status map must hold an entry for the
     * detail's own user order id, and that entry must have a non-null current status, or the
     * lookup or the switch throws.
     */
    private void processData() {
        Long currentUserOrderId = checkupDetail.getUserOrderId();

        orderStatusList = checkupDetail.getOrderStatusMap().get(currentUserOrderId);
        bookingCodeLiveData.postValue(orderStatusList.getPartnerOrderId());
        checkupAddress.postValue(orderStatusList.getAddress());
        paramMapMutableLiveData.postValue(orderStatusList.getParamMap());
        canCancelMutableLiveData.postValue(orderStatusList.getCanCancle());
        canRescheduleMutableLiveData.postValue(orderStatusList.getCanReschedule());


        // Sections are cumulative: each later status also reveals every earlier section, so
        // SAMPLE_COLLECTED shows the booked, assigned and sample rows. A status with no case here
        // reveals no section but is still posted below.
        switch (orderStatusList.getCurrentStatus()) {
            case BOOKED:
            case RESCHEDULED:
                showBookedDetails();
                bookedCollapsibleMutableLiveData.postValue(true);
                break;
            case ASSIGNED:
                showBookedDetails();
                showPhlebotomistDetails();

                bookedCollapsibleMutableLiveData.postValue(true);
                assignedCollapsibleMutableLiveData.postValue(true);
                break;
            case SAMPLE_COLLECTED:
                showBookedDetails();
                showPhlebotomistDetails();
                showSampleCollectedStatus();

                bookedCollapsibleMutableLiveData.postValue(true);
                assignedCollapsibleMutableLiveData.postValue(true);
                sampleCollectedCollapsibleMutableLiveData.postValue(true);
                break;
            case REPORT_RECEIVED:
                showBookedDetails();
                showPhlebotomistDetails();
                showSampleCollectedStatus();
                showResultStatus();

                bookedCollapsibleMutableLiveData.postValue(true);
                assignedCollapsibleMutableLiveData.postValue(true);
                sampleCollectedCollapsibleMutableLiveData.postValue(true);
                reportCollapsibleMutableLiveData.postValue(true);
                break;
        }
        currentBookingStatusMutableLiveData.postValue(orderStatusList.getCurrentStatus());
    }

    /**
     * Fills in the booking date and time. For a rescheduled order it reads the RESCHEDULED entry
     * instead of the BOOKED one, so the new slot is shown. A missing entry posts empty strings so
     * the screen drops stale values.
     */
    private void showBookedDetails() {
        OrderStatusList.OrderStatusDetail orderStatusDetail = orderStatusList.getStatusMap().get(BookingStatus.BOOKED);
        if (orderStatusList.getCurrentStatus().equals(BookingStatus.RESCHEDULED)) {
            orderStatusDetail = orderStatusList.getStatusMap().get(BookingStatus.RESCHEDULED);
        }

        if (orderStatusDetail == null) {
            dateStringMutableLiveData.postValue(new DateObject("", ""));
            return;
        }

        // currentDateTime is stored before parsing, so it keeps the raw value even when parsing
        // fails; in that case nothing is posted and the earlier date stays. A value shaped
        // yyyy-MM-ddTHH:mm:ss yields a day, short-month and year string plus a 12-hour time with
        // an AM/PM marker.
        String createdAt = currentDateTime = orderStatusDetail.getScheduledAt();

        try {
            Date date = dateTimeFormat.parse(createdAt);
            String formattedDate = dateFormat.format(date);
            String formattedTime = timeFormat.format(date);
            dateStringMutableLiveData.postValue(new DateObject(formattedDate, formattedTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * With no ASSIGNED entry an empty AgentDetail is posted to clear the view. With an entry but
     * no agent, nothing is posted, so an earlier agent stays shown.
     */
    private void showPhlebotomistDetails() {
        OrderStatusList.OrderStatusDetail orderStatusDetail = orderStatusList.getStatusMap().get(BookingStatus.ASSIGNED);

        if (orderStatusDetail == null) {
            agentDetailMutableLiveData.postValue(new AgentDetail());
            return;
        }

        AgentDetail phlebotomistDetail = orderStatusDetail.getAgentDetail();

        if (phlebotomistDetail != null)
            agentDetailMutableLiveData.postValue(phlebotomistDetail);
    }

    /**
     * Uses the entry's creation time rather than a scheduled time, and renders the date and the
     * time together in one string.
     */
    private void showSampleCollectedStatus() {
        OrderStatusList.OrderStatusDetail orderStatusDetail = orderStatusList.getStatusMap().get(BookingStatus.SAMPLE_COLLECTED);
        if (orderStatusDetail == null) {
            sampleCollectDateMutableLiveData.postValue("");
            return;
        }

        String createdAt = orderStatusDetail.getCreatedAt();
        // Feedback is posted before the date is parsed, so the prompt appears even when the
        // timestamp cannot be parsed. It carries the user order id and the check-up event id
        // together with the feedback.
        FeedBack feedback = checkupDetail.getFeedBackMap().get(BookingStatus.SAMPLE_COLLECTED);
        if (feedback != null)
            showFeedbackMessageLiveData.postValue(new FeedbackData(checkupDetail.getUserOrderId(), checkupDetail.getCheckUpEventId(), feedback));

        try {
            Date date = dateTimeFormat.parse(createdAt);
            String formattedDateTime = dateTimeDisplayFormat.format(date);
            sampleCollectDateMutableLiveData.postValue(formattedDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the slots loader, then hides it on success, on an unsuccessful response and on error
     * alike. Slots go to the result LiveData; the server or exception message goes to the shared
     * error LiveData. checkupDetail must be set first.
     */
    public void getRescheduleCheckupSlots() {
        showRescheduleSlotsLoaderMutableLiveData.postValue(true);
        HealthCheckUpAPIHandler.fetchRescheduleCheckupSlots(checkupDetail.getUserOrderId())
                .subscribe(new SingleObserver<BaseAPIResponse<SlotResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<SlotResponse> slotResponseBaseAPIResponse) {
                        showRescheduleSlotsLoaderMutableLiveData.postValue(false);
                        if (slotResponseBaseAPIResponse.isSuccess()) {
                            rescheduleSlotResponseMutableLiveData.postValue(slotResponseBaseAPIResponse.getData());
                        } else
                            showErrorMessageLiveData.postValue(slotResponseBaseAPIResponse.getErrorMessage());
                    }

                    @Override
                    public void onError(Throwable e) {
                        showRescheduleSlotsLoaderMutableLiveData.postValue(false);
                        showErrorMessageLiveData.postValue(e.getMessage());
                    }
                });
    }

    /**
     * Follows the same loader and error pattern as the slot fetch. A successful response posts
     * true to checkupCanceled, and the response body is not read.
     */
    public void cancelCheckupEvent() {
        showCancelCheckupLoaderMutableLiveData.postValue(true);
        HealthCheckUpAPIHandler.cancelCheckupOrder(checkupDetail.getUserOrderId())
                .subscribe(new SingleObserver<BaseAPIResponse<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<Object> orderResponseBaseAPIResponse) {
                        showCancelCheckupLoaderMutableLiveData.postValue(false);
                        if (orderResponseBaseAPIResponse.isSuccess()) {
                            checkupCanceledMutableLiveData.postValue(true);
                        } else
                            showErrorMessageLiveData.postValue(orderResponseBaseAPIResponse.getErrorMessage());
                    }

                    @Override
                    public void onError(Throwable e) {
                        showCancelCheckupLoaderMutableLiveData.postValue(false);
                        showErrorMessageLiveData.postValue(e.getMessage());
                    }
                });
    }

    /**
     * Reached only for REPORT_RECEIVED; posts the patient detail as it is, including null.
     */
    private void showResultStatus() {
        PatientResponse patientResponse = orderStatusList.getPatientDetail();
        patientDetailMutableLiveData.postValue(patientResponse);
    }

    public MutableLiveData<AgentDetail> getAgentDetailMutableLiveData() {
        return agentDetailMutableLiveData;
    }

    public MutableLiveData<DateObject> getDateStringMutableLiveData() {
        return dateStringMutableLiveData;
    }

    public MutableLiveData<PatientResponse> getPatientDetailMutableLiveData() {
        return patientDetailMutableLiveData;
    }

    public MutableLiveData<String> getSampleCollectDateMutableLiveData() {
        return sampleCollectDateMutableLiveData;
    }

    public MutableLiveData<String> getBookingCodeLiveData() {
        return bookingCodeLiveData;
    }

    public MutableLiveData<String> getShowErrorMessageLiveData() {
        return showErrorMessageLiveData;
    }

    public MutableLiveData<Boolean> getShowReportLoaderSheetLiveData() {
        return showReportLoaderSheetLiveData;
    }

    public MutableLiveData<FeedbackData> getShowFeedbackMessageLiveData() {
        return showFeedbackMessageLiveData;
    }

    public CheckUpEventResponse getCheckupDetail() {
        return checkupDetail;
    }

    public MutableLiveData<Address> getCheckupAddress() {
        return checkupAddress;
    }

    public MutableLiveData<Boolean> getBookedCollapsibleMutableLiveData() {
        return bookedCollapsibleMutableLiveData;
    }

    public MutableLiveData<Boolean> getAssignedCollapsibleMutableLiveData() {
        return assignedCollapsibleMutableLiveData;
    }

    public MutableLiveData<Boolean> getSampleCollectedCollapsibleMutableLiveData() {
        return sampleCollectedCollapsibleMutableLiveData;
    }

    public MutableLiveData<Boolean> getReportCollapsibleMutableLiveData() {
        return reportCollapsibleMutableLiveData;
    }

    public MutableLiveData<Boolean> getResetAllCollapsibleMutableLiveData() {
        return resetAllCollapsibleMutableLiveData;
    }

    public MutableLiveData<BookingStatus> getCurrentBookingStatusMutableLiveData() {
        return currentBookingStatusMutableLiveData;
    }

    public MutableLiveData<Map<String, List<String>>> getParamMapMutableLiveData() {
        return paramMapMutableLiveData;
    }

    public MutableLiveData<Boolean> getCanCancelMutableLiveData() {
        return canCancelMutableLiveData;
    }

    public MutableLiveData<Boolean> getCanRescheduleMutableLiveData() {
        return canRescheduleMutableLiveData;
    }

    public MutableLiveData<SlotResponse> getRescheduleSlotResponseMutableLiveData() {
        return rescheduleSlotResponseMutableLiveData;
    }

    public MutableLiveData<Boolean> getShowRescheduleSlotsLoaderMutableLiveData() {
        return showRescheduleSlotsLoaderMutableLiveData;
    }

    public MutableLiveData<Boolean> getShowCancelCheckupLoaderMutableLiveData() {
        return showCancelCheckupLoaderMutableLiveData;
    }

    public MutableLiveData<Boolean> getCheckupCanceledMutableLiveData() {
        return checkupCanceledMutableLiveData;
    }

    /**
     * Returns the raw timestamp from showBookedDetails, not the formatted display value.
     */
    public String getCurrentDateTime() {
        return currentDateTime;
    }

    /**
     * Holds the formatted booking date and time, which are posted together; both are empty strings
     * when no booked entry exists.
     */
    public class DateObject {
        String date, time;

        public DateObject(String date, String time) {
            this.date = date;
            this.time = time;
        }

        public String getDate() {
            return date;
        }

        public String getTime() {
            return time;
        }
    }
}
