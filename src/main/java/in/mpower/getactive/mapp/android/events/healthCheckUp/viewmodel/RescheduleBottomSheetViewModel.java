/*
 * Drives a reschedule sheet. The caller sets the slot response, order id and collection type; init
 * then groups the available dates by month, getTimeSlots returns the slots for a chosen date, and
 * rescheduleCheckupEvent sends the chosen request. The formatting helpers convert between
 * yyyy-MM-ddTHH:mm:ss timestamps, plain yyyy-MM-dd dates and dialog text. Results and failures
 * reach the screen through LiveData set with postValue.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.HealthCheckUpAPIHandler;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CollectionType;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.OrderResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.RescheduleRequest;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.SlotObject;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.SlotResponse;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class RescheduleBottomSheetViewModel extends AndroidViewModel {

    private SlotResponse slotResponse;
    private Long orderId;

    private CollectionType currentCollectionType;

    /**
     * Keyed by Calendar.MONTH, which counts from 0, and sorted by the TreeMap, so months come out
     * in calendar order. Each list keeps its dates in the order the response gives them.
     */
    private Map<Integer, List<String>> monthDatesMap = new TreeMap<>();

    private MutableLiveData<String> showErrorMessageLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showLoaderMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Map<Integer, List<String>>> monthDatesMapMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<OrderResponse> rescheduleSuccessfulMutableLiveData = new MutableLiveData<>();

    public void setSlotResponse(SlotResponse slotResponse) {
        this.slotResponse = slotResponse;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public void setCurrentCollectionType(CollectionType currentCollectionType) {
        this.currentCollectionType = currentCollectionType;
    }

    public RescheduleBottomSheetViewModel(@NonNull Application application) {
        super(application);
    }

    public MutableLiveData<String> getShowErrorMessageLiveData() {
        return showErrorMessageLiveData;
    }

    public MutableLiveData<Boolean> getShowLoaderMutableLiveData() {
        return showLoaderMutableLiveData;
    }

    public MutableLiveData<Map<Integer, List<String>>> getMonthDatesMapMutableLiveData() {
        return monthDatesMapMutableLiveData;
    }

    public MutableLiveData<OrderResponse> getRescheduleSuccessfulMutableLiveData() {
        return rescheduleSuccessfulMutableLiveData;
    }

    /**
     * setOrderId must be called first. A result counts as success only if the success flag is set
     * and the body is non-null; otherwise the server's error message is posted. The loader is
     * hidden on every outcome.
     */
    public void rescheduleCheckupEvent(RescheduleRequest rescheduleRequest) {
        showLoaderMutableLiveData.postValue(true);
        HealthCheckUpAPIHandler.rescheduleCheckupOrder(rescheduleRequest, orderId)
                .subscribe(new SingleObserver<BaseAPIResponse<OrderResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<OrderResponse> orderResponseBaseAPIResponse) {
                        showLoaderMutableLiveData.postValue(false);
                        if (orderResponseBaseAPIResponse.isSuccess() && orderResponseBaseAPIResponse.getData() != null) {
                            rescheduleSuccessfulMutableLiveData.postValue(orderResponseBaseAPIResponse.getData());
                        } else
                            showErrorMessageLiveData.postValue(orderResponseBaseAPIResponse.getErrorMessage());
                    }

                    @Override
                    public void onError(Throwable e) {
                        showLoaderMutableLiveData.postValue(false);
                        showErrorMessageLiveData.postValue(e.getMessage());
                    }
                });
    }

    /**
     * Lab collections show only the date. Other types, including a null type, show the day, a
     * short month, an @ and a 12-hour time. Returns null when the input does not match the
     * timestamp pattern.
     */
    public String formatDateTimeStringForDialog(String dateString) {
        String format;
        if (currentCollectionType != null && currentCollectionType.equals(CollectionType.lab)) {
            format = "dd MMM yyyy";
        } else format = "dd MMM @ hh:mm a";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.getDefault());
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        try {
            return simpleDateFormat.format(originalFormat.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Works in the opposite direction: parses a plain yyyy-MM-dd date and renders it as a full
     * timestamp, so the time part is always T00:00:00. Returns an empty string when parsing fails.
     */
    public String getSlotTimeForLab(String dateString) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            return simpleDateFormat.format(originalFormat.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * setSlotResponse must be called first, and the key must match the date string exactly as the
     * response lists it.
     */
    public List<SlotObject> getTimeSlots(String selectedDate) {
        return slotResponse.getSlots().get(selectedDate);
    }

    // Groups the available slot dates by calendar month.
    public void init() {
        // A date that cannot be parsed is logged and skipped without stopping the loop; dates in
        // the fourth and fifth months land under keys 3 and 4. Nothing is posted when no slot
        // response is set, and entries build up across calls because the map is never cleared.
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        if (slotResponse != null) {
            Calendar calendar = Calendar.getInstance();
            for (String date : slotResponse.getDates()) {
                try {
                    calendar.setTime(originalFormat.parse(date));
                    int month = calendar.get(Calendar.MONTH);
                    if (!monthDatesMap.containsKey(month)) {
                        monthDatesMap.put(month, new ArrayList<String>());
                    }
                    monthDatesMap.get(month).add(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            monthDatesMapMutableLiveData.postValue(monthDatesMap);
        }
    }
}
