/*
 * Builds the endpoint address for each health checkup request and hands it to DDMRx, returning the
 * Single that DDMRx gives back, typed to the expected reply. All methods are static and keep no
 * state. Ids are formatted into the path or query string, and bodies are passed to DDMRx's POST
 * helper. Callers choose the threads, as FeedbackViewModel does with the io and main-thread
 * schedulers.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DDMRx;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.EncodedReport;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.FetchSlotsDetail;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.OrderRequest;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.OrderResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.PaymentInitResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.RescheduleRequest;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.SlotBlockRequest;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.SlotResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.TestReportResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.UserCardResponseLocationUpdate;
import in.mpower.getactive.mapp.android.survey.ui.model.FormReport;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySubmitRequest;

import io.reactivex.Single;

import java.util.List;

public class HealthCheckUpAPIHandler {

    /**
     * The activation code goes into the path as given, so it must already be valid URL text.
     */
    public static Single<BaseAPIResponse<CheckUpEventResponse>> getCheckupDetailWith(String activationCode) {
        String URL = String.format("https://www.wellness-portal.example/api/arogya/checkup/events/%s", activationCode);
        return DDMRx.doUserModeGetAPI(URL, CheckUpEventResponse.class);
    }

    /**
     * Wraps the raw data string in a SlotBlockRequest body and posts it to the slots path for the
     * given checkup id.
     */
    public static Single<BaseAPIResponse<Object>> blockSlotWith(Integer checkupId, String data) {
        SlotBlockRequest url = new SlotBlockRequest(data);

        String URL = String.format("%s/%s", "https://www.wellness-portal.example/api/arogya/checkup/events/slots", checkupId);

        return DDMRx.doUserModePostAPI(URL, url, Object.class);
    }


    public static Single<BaseAPIResponse<SlotResponse>> getSlots(FetchSlotsDetail detail) {
        String URL = createUrlWith(detail);

        return DDMRx.doUserModeGetAPI(URL, SlotResponse.class);
    }

    /**
     * A TypeToken carries the generic List type through to parsing, which a plain class literal
     * cannot express because of type erasure.
     */
    public static Single<BaseAPIResponse<List<UserCardResponseLocationUpdate>>> getActiveEvent() {
        String URL = "https://www.wellness-portal.example/api/arogya/checkup/events/cards";
        return DDMRx.doUserModeGetAPI(URL, new TypeToken<List<UserCardResponseLocationUpdate>>() {
        }.getType());
    }

    public static Single<BaseAPIResponse<OrderResponse>> confirmBooking(OrderRequest orderRequest) {
        String URL = "https://www.wellness-portal.example/api/arogya/checkup/events/order";
        return DDMRx.doUserModePostAPI(URL, orderRequest, OrderResponse.class);
    }

    public static Single<BaseAPIResponse<PaymentInitResponse>> initPayment(OrderRequest orderRequest) {
        String URL = "https://www.wellness-portal.example/api/arogya/checkup/events/payment";
        return DDMRx.doUserModePostAPI(URL, orderRequest, PaymentInitResponse.class);
    }

    public static Single<BaseAPIResponse<SlotResponse>> fetchRescheduleCheckupSlots(Long orderId) {
        // orderId.toString() means a null orderId throws NullPointerException before any request
        // is made; the reschedule and cancel calls behave the same way.
        String URL = String.format("https://www.wellness-portal.example/api/arogya/checkup/events/order/%s/slots", orderId.toString());
        return DDMRx.doUserModeGetAPI(URL, SlotResponse.class);

    }

    public static Single<BaseAPIResponse<OrderResponse>> rescheduleCheckupOrder(RescheduleRequest rescheduleRequest, Long orderId) {
        String URL = String.format("https://www.wellness-portal.example/api/arogya/checkup/events/order/%s/reschedule", orderId.toString());
        return DDMRx.doUserModePostAPI(URL, rescheduleRequest, OrderResponse.class);
    }

    /**
     * The order id travels in the path, and the body is a bare Object.
     */
    public static Single<BaseAPIResponse<Object>> cancelCheckupOrder(Long orderId) {
        String URL = String.format("https://www.wellness-portal.example/api/arogya/checkup/events/order/%s/cancel", orderId.toString());
        return DDMRx.doUserModePostAPI(URL, new Object(), Object.class);
    }

    /**
     * Starts from the checkup event id, adds location parameters by collection type, then always
     * appends collectionType and pincode. Example: for office with location 12, the query reads
     * checkUpEventId, then locationId=12, then collectionType, then pincode. For home, city and
     * pincode come before collectionType, and then pincode is appended again. Any other type adds
     * no location parameters.
     */
    private static String createUrlWith(FetchSlotsDetail fetchSlotsDetail) {
        String URL = String.format("%s?checkUpEventId=%s", "https://www.wellness-portal.example/api/arogya/checkup/events/slots", fetchSlotsDetail.getCheckUpeventid());

        switch (fetchSlotsDetail.getCollectionType()) {
            case office:
                URL = String.format("%s&locationId=%s", URL, fetchSlotsDetail.getLocationId());
                break;

            case home:
                URL = String.format("%s&city=%s&pincode=%s", URL, fetchSlotsDetail.getCity(), fetchSlotsDetail.getPincode());
        }

        URL = String.format("%s&collectionType=%s", URL, fetchSlotsDetail.getCollectionType().toString());
        URL = URL + "&pincode=" + fetchSlotsDetail.getPincode();
        return URL;
    }

    /**
     * Called from FeedbackViewModel.submitButtonPressed; the order id goes in the path and the
     * survey answers in the body.
     */
    public static Single<BaseAPIResponse<FormReport>> submitFeedback(Long orderId, SurveySubmitRequest surveySubmitRequest) {
        String URL = String.format("https://www.wellness-portal.example/api/arogya/checkup/order/%s/feedback", orderId.toString());
        return DDMRx.doUserModePostAPI(URL, surveySubmitRequest, FormReport.class);
    }

    /**
     * getNewReport and getOldReport use the same report path and differ only in category=true
     * versus category=false and in the type the reply is parsed into.
     */
    public static Single<BaseAPIResponse<TestReportResponse>> getNewReport(String checkupEventId) {
        String URL = String.format("%s?category=%s", String.format("https://www.wellness-portal.example/api/arogya/checkup/events/%s/report", checkupEventId), true);
        return DDMRx.doUserModeGetAPI(URL, TestReportResponse.class);
    }

    public static Single<BaseAPIResponse<EncodedReport>> getOldReport(String checkupId) {
        String URL = String.format("%s?category=%s", String.format("https://www.wellness-portal.example/api/arogya/checkup/events/%s/report", checkupId), false);
        return DDMRx.doUserModeGetAPI(URL, EncodedReport.class);
    }
}
