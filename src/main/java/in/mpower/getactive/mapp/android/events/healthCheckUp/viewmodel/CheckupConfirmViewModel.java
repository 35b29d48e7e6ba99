/*
 * Backs the checkup confirmation screen. setChedkupData loads an order request, the checkup event
 * and the chosen additional tests. The screen then observes LiveData for the test list, whether
 * payment is needed, the ₹ total, loader visibility, error text and the move to the status screen.
 * At checkout it asks the server to initialise payment and, depending on the returned status,
 * confirms the booking at once, launches the PayUmoney flow or shows an error. confirmBooking
 * sends the same order request, merges the server's order into the checkup event and posts that
 * event for navigation. Both network calls register with one CompositeDisposable that
 * disposeObservers clears.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.viewmodel;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.events.healthCheckUp.HealthCheckUpAPIHandler;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.ConfirmCheckupData;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.GATransactionDetails;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.InitPaymentStatus;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.OrderRequest;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.OrderResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.PaymentInitResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.TestProfileDetail;
import in.mpower.getactive.mapp.android.events.healthCheckUp.payment.Payment;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class CheckupConfirmViewModel extends AndroidViewModel {

    private MutableLiveData<OrderRequest> orderRequestMutableLiveData = new MutableLiveData<>();
    /**
     * Set by setChedkupData and mutated in place by testRemoved and confirmBooking. It is the
     * object sent to both the payment-init and the confirm-booking calls.
     */
    private OrderRequest orderRequest;
    private CheckUpEventResponse checkUpEventResponse;
    /**
     * Receives the updated checkup event once a booking is confirmed. Observers use it as the
     * signal to leave this screen.
     */
    private MutableLiveData<CheckUpEventResponse> moveToStatusScreenLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showConfirmLoaderSheetLiveData = new MutableLiveData<>();
    private MutableLiveData<String> showErrorMessageLiveData = new MutableLiveData<>();
    private MutableLiveData<String> additionalChargeLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showPaymentLiveData = new MutableLiveData<>();
    /**
     * The same list the screen displays. Removals here must stay in step with the id and code
     * lists inside orderRequest.
     */
    private List<TestProfileDetail> testProfileDetails;
    private MutableLiveData<List<TestProfileDetail>> testListLiveData = new MutableLiveData<>();

    /**
     * Holds the subscriptions of both network calls so that disposeObservers can cancel them
     * together.
     */
    private CompositeDisposable disposable = new CompositeDisposable();


    public CheckupConfirmViewModel(@NonNull Application application) {
        super(application);
    }


    /**
     * Must run before testRemoved, didPressCheckout or confirmBooking, since those methods
     * dereference the fields set here without null checks.
     */
    public void setChedkupData(ConfirmCheckupData data) {
        this.orderRequest = data.getOrderRequest();
        this.checkUpEventResponse = data.getCheckUpEventResponse();
        this.testProfileDetails = data.getTestsSelected();
        orderRequestMutableLiveData.postValue(orderRequest);
        updateTestData();
    }

    /**
     * Republishes every value that depends on the test list. For tests of 300 and 450, it posts
     * the list, true if either test is chargeable, and "₹750.0". An empty list gives false and
     * "₹0.0".
     */
    private void updateTestData(){
        testListLiveData.postValue(testProfileDetails);
        showPaymentLiveData.postValue(isPaymentNeeded());
        additionalChargeLiveData.postValue("₹"+getAdditionalTestCharge().toString());
    }

    public MutableLiveData<OrderRequest> getOrderRequestMutableLiveData() {
        return orderRequestMutableLiveData;
    }

    public MutableLiveData<Boolean> getShowConfirmLoaderSheetLiveData() {
        return showConfirmLoaderSheetLiveData;
    }

    public MutableLiveData<String> getShowErrorMessageLiveData() {
        return showErrorMessageLiveData;
    }

    public MutableLiveData<CheckUpEventResponse> getMoveToStatusScreenLiveData() {
        return moveToStatusScreenLiveData;
    }

    public MutableLiveData<List<TestProfileDetail>> getTestListLiveData() {
        return testListLiveData;
    }

    public MutableLiveData<Boolean> getShowPaymentLiveData() {
        return showPaymentLiveData;
    }

    public MutableLiveData<String> getAdditionalChargeLiveData() {
        return additionalChargeLiveData;
    }

    /**
     * Removes the test from the displayed list and its id and code from the order request, so the
     * request sent at checkout matches what the screen shows. Then it republishes the list, the
     * payment flag and the total.
     */
    public void testRemoved(TestProfileDetail selectTestItem){
        testProfileDetails.remove(selectTestItem);
        orderRequest.getTestProfileIds().remove(selectTestItem.getTestId());
        orderRequest.getTestCodes().remove(selectTestItem.getCode());
        updateTestData();
    }

    /**
     * Sums the amounts of all remaining tests as a boxed Float. An empty list returns 0.0.
     */
    private Float getAdditionalTestCharge() {
        Float amount = 0.0f;
        for (TestProfileDetail testProfileDetail : testProfileDetails) {
            amount += testProfileDetail.getAmount();
        }
        return amount;
    }

    /**
     * True if at least one test is chargeable. With |= the loop visits every item rather than
     * stopping at the first match. An empty list yields false.
     */
    private boolean isPaymentNeeded(){
        boolean isPaymentNeeded = false;
        for (TestProfileDetail testProfileDetail : testProfileDetails) {
            isPaymentNeeded |= testProfileDetail.isChargeable();
        }
        return isPaymentNeeded;
    }

    /**
     * Shows the loader before the request. Results are observed on the main thread so that the
     * PayUmoney flow is started there with the given activity.
     */
    private void initPayment(Activity activity) {
        showConfirmLoaderSheetLiveData.postValue(true);

        HealthCheckUpAPIHandler.initPayment(orderRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<BaseAPIResponse<PaymentInitResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering here lets disposeObservers cancel a pending init call.
                        disposable.add(d);
                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<PaymentInitResponse> paymentInitResponse) {
                        // The loader is hidden first, so it is cleared on every success path,
                        // including a failed response or an unrecognised status.
                        showConfirmLoaderSheetLiveData.postValue(false);
                        if (!paymentInitResponse.isSuccess()) {
                            showErrorMessageLiveData.postValue(paymentInitResponse.getErrorMessage());
                            return;
                        }

                        // The order can be confirmed directly, without going through payment
                        if (paymentInitResponse.getData().getStatus().equals(InitPaymentStatus.CONTINUE_ORDER)) {
                            // build transaction details from the returned transaction id
                            GATransactionDetails gaTransactionDetails = new GATransactionDetails();
                            // The server's transaction id is wrapped in the same result shape that
                            // confirmBooking reads. This path therefore books without any payment
                            // step.
                            gaTransactionDetails.setResult(new GATransactionDetails.TransactionResult(paymentInitResponse.getData().getTransactionId()));
                            confirmBooking(gaTransactionDetails);
                        } else if (paymentInitResponse.getData().getStatus().equals(InitPaymentStatus.CONTINUE_PAYMENT)) {
                            try {
                                // Only opens the payment flow. This path never calls
                                // confirmBooking itself, so the booking needs a separate
                                // confirmBooking call once payment completes.
                                Payment.makePayment(paymentInitResponse.getData(),
                                        orderRequest.getPatientRequest().getPatientName(),
                                        orderRequest.getPatientRequest().getPatientEmail(),
                                        orderRequest.getPatientRequest().getPhone(),
                                        activity);
                            } catch (Exception e) {
                                e.printStackTrace();
                                showErrorMessageLiveData.postValue(e.getLocalizedMessage());
                            }
                        } else if (paymentInitResponse.getData().getStatus().equals(InitPaymentStatus.ERROR)) {
                            String message = paymentInitResponse.getData().getMessage();
                            // Falls back to a fixed message when the server's message fails
                            // Assert.isValid.
                            if (!Assert.isValid(message)) {
                                message = "Unable to place order, please try again later";
                            }
                            showErrorMessageLiveData.postValue(message);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showConfirmLoaderSheetLiveData.postValue(false);
                        // Network or mapping errors hide the loader and show the throwable's
                        // localised message.
                        showErrorMessageLiveData.postValue(e.getLocalizedMessage());
                    }
                });
    }

    public void didPressCheckout(Activity activity){
        initPayment(activity);
    }

    /**
     * After dispose, RxJava's CompositeDisposable also disposes anything added later. Once this
     * runs, further initPayment or confirmBooking calls are cancelled as soon as they subscribe.
     */
    public void disposeObservers(){
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * A null argument leaves whatever transaction id the order request already holds. Unlike
     * initPayment, no observeOn is applied, which is workable because every result goes out
     * through postValue, usable from any thread.
     */
    public void confirmBooking(GATransactionDetails transactionDetails) {
        if(transactionDetails!=null){
            orderRequest.setTransactionId(transactionDetails.getResult().getTxnid());
        }
        showConfirmLoaderSheetLiveData.postValue(true);
        HealthCheckUpAPIHandler.confirmBooking(orderRequest)
                .subscribe(new SingleObserver<BaseAPIResponse<OrderResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<OrderResponse> longBaseAPIResponse) {
                        showConfirmLoaderSheetLiveData.postValue(false);
                        if (!longBaseAPIResponse.isSuccess()) {
                            showErrorMessageLiveData.postValue(longBaseAPIResponse.getErrorMessage());
                            return;
                        }
                        // success
                        OrderResponse orderResponse = longBaseAPIResponse.getData();
                        // Merges the server's order into the shared checkup event, then posts that
                        // same event instance for the status screen.
                        checkUpEventResponse.update(orderResponse);
                        moveToStatusScreenLiveData.postValue(checkUpEventResponse);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failure hides the loader and posts the message. The checkup event is
                        // left unchanged.
                        showConfirmLoaderSheetLiveData.postValue(false);
                        showErrorMessageLiveData.postValue(e.getLocalizedMessage());
                    }
                });
    }

}
