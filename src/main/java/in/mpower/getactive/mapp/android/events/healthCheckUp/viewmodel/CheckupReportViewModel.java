/*
 * Backs the checkup report screen. setCheckupDataAndReport stores the checkup event and fetches
 * its report by user order id. A successful response is turned into LiveData for a patient header
 * line, the category-to-report map, the disclaimer, a formatted booking date and an optional
 * feedback prompt. A failed response or a network error is posted as a message on a separate
 * finish-activity channel. Feedback submission results come back through the
 * FeedbackSubmitInterface callback and are republished for the screen.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.events.healthCheckUp.HealthCheckUpAPIHandler;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.BookingStatus;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.DisplayMessage;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.FeedBack;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.FeedbackData;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.PatientResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.ReportWithCategoryResp;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.TestReportResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.enums.ReportCategory;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.FeedbackSubmitInterface;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the feedback callback so a feedback component can report its outcome straight to this
 * view model.
 */
public class CheckupReportViewModel extends AndroidViewModel implements FeedbackSubmitInterface {

    private MutableLiveData<FeedbackData> showFeedbackMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> feedbackSubmitted = new MutableLiveData<>();
    private MutableLiveData<String> patientDetailMutableLiveData = new MutableLiveData<>();
    private CheckUpEventResponse checkUpEventResponse;
    private MutableLiveData<Map<ReportCategory, ReportWithCategoryResp>> reportValues = new MutableLiveData<>();
    /**
     * Filled only by a successful fetch; processData reads it and assumes it is set.
     */
    private TestReportResponse reportResponse;
    private MutableLiveData<String> bookingDate = new MutableLiveData<>();
    private MutableLiveData<Boolean> showReportLoader = new MutableLiveData<>();
    private MutableLiveData<String> finishActivityErrorMessageMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<DisplayMessage> warningTextMutableLiveData = new MutableLiveData<>();

    public CheckupReportViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<FeedbackData> getShowFeedbackMutableLiveData() {
        return showFeedbackMutableLiveData;
    }

    public MutableLiveData<Boolean> getFeedbackSubmitted() {
        return feedbackSubmitted;
    }

    public MutableLiveData<String> getPatientDetailMutableLiveData() {
        return patientDetailMutableLiveData;
    }

    public MutableLiveData<Map<ReportCategory, ReportWithCategoryResp>> getReportValues() {
        return reportValues;
    }

    public MutableLiveData<String> getBookingDate() {
        return bookingDate;
    }

    public MutableLiveData<Boolean> getShowReportLoader() {
        return showReportLoader;
    }

    public MutableLiveData<String> getFinishActivityErrorMessageMutableLiveData() {
        return finishActivityErrorMessageMutableLiveData;
    }

    public MutableLiveData<DisplayMessage> getWarningTextMutableLiveData() {
        return warningTextMutableLiveData;
    }

    /**
     * Must be called before fetchReport, which reads the user order id from the stored event.
     */
    public void setCheckupDataAndReport(CheckUpEventResponse checkUpEventResponse) {
        this.checkUpEventResponse = checkUpEventResponse;
        fetchReport();
    }

    /**
     * Builds "<name> (<Gender> <age>)". A gender whose toString is "FEMALE" becomes "Female". The
     * age is what CommonUtil.getAge returns for the date of birth parsed with the given pattern.
     * The gender string must be non-empty, or substring throws.
     */
    private String getNameHeader(PatientResponse patientResponse) {
        String gender = patientResponse.getGender().toString();
        gender = gender.substring(0, 1).toUpperCase() + gender.substring(1)
                .toLowerCase();
        return patientResponse.getPatientName().concat(" (")
                .concat(gender)
                .concat(" ")
                .concat(String.valueOf(CommonUtil.getAge(patientResponse.getDob(), "yyyy-MM-dd'T'HH:mm:ss")))
                .concat(")");
    }

    private void processData() {
        patientDetailMutableLiveData.postValue(getNameHeader(reportResponse.getPatientDetail()));
        reportValues.postValue(reportResponse.getValues());
        warningTextMutableLiveData.postValue(reportResponse.getDisclaimer());

        // The booking date is converted from the "yyyy-MM-dd'T'HH:mm:ss" form to "dd MMM yyyy" in
        // the default locale. If it is null or fails to parse, bookingDate is simply not posted,
        // and the rest of processData still runs.
        try {
            if (reportResponse.getHeader().getBookingDate() != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                Date date = format.parse(reportResponse.getHeader().getBookingDate());
                bookingDate.postValue(outputFormat.format(date));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A feedback prompt is shown only if the event holds feedback for the REPORT_RECEIVED
        // status.
        FeedBack feedBack = checkUpEventResponse.getFeedBackMap().get(BookingStatus.REPORT_RECEIVED);
        if (feedBack != null) {
            showFeedbackMutableLiveData.postValue(new FeedbackData(checkUpEventResponse.getUserOrderId(),
                    checkUpEventResponse.getCheckUpEventId(),
                    feedBack));
        } else {
            // Posting null, rather than skipping, lets observers clear a prompt posted by an
            // earlier fetch.
            showFeedbackMutableLiveData.postValue(null);
        }

    }

    /**
     * Public, so the screen can refetch. Each call shows the loader, then replaces reportResponse
     * and reposts every derived value on success.
     */
    public void fetchReport() {
        showReportLoader.postValue(true);
        //fetch report
        String userOrderId = checkUpEventResponse.getUserOrderId().toString();
        HealthCheckUpAPIHandler.getNewReport(userOrderId)
                .subscribe(new SingleObserver<BaseAPIResponse<TestReportResponse>>() {
                    // The subscription is not stored, so this request is not cancelled by anything
                    // in this class.
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<TestReportResponse> attendanceResp) {
                        showReportLoader.postValue(false);
                        if (!attendanceResp.isSuccess()) {
                            // A failed response goes to the finish-activity channel, the same
                            // channel used for network errors below.
                            finishActivityErrorMessageMutableLiveData.postValue(attendanceResp.getErrorMessage());
                            return;
                        }
                        reportResponse = attendanceResp.getData();
                        processData();

                    }

                    @Override
                    public void onError(Throwable e) {
                        finishActivityErrorMessageMutableLiveData.postValue(e.getMessage());
                    }
                });
    }

    /////////////////// FEEDBACK METHOD
    @Override
    public void feedbackSubmited(boolean isSuccessfull) {
        // Forwards the submission result unchanged to observers of feedbackSubmitted.
        feedbackSubmitted.postValue(isSuccessfull);
    }

}
