/*
 * Drives a health check-up booking screen by holding the check-up event, the order being built and
 * the slot data, and by pushing every UI change through LiveData with postValue. Loading starts at
 * loadData or loadActiveHealthCheckup; processData then routes to a location confirmation, the HRA
 * survey, the status screen, or the slot form. Choosing a collection type or pin calls fetchSlots,
 * whose success path runs updateTestList and switchToLocation to refresh tests, dates and address
 * fields. The view's update* calls fill the shared OrderRequest, and didPressConfirm validates it
 * before blockSlot hands a ConfirmCheckupData to the confirm screen.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.profile.LabelInfo;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.events.healthCheckUp.HealthCheckUpAPIHandler;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CollectionType;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.ConfirmCheckupData;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.DisplayMessage;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.FetchSlotsDetail;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.HRAData;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.LabResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.LocationResponseObject;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.OrderRequest;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.OrderRequestValidation;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.SlotObject;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.SlotResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.TestProfileDetail;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.UserAutofill;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.UserCardResponseLocationUpdate;
import in.mpower.getactive.mapp.android.events.healthCheckUp.enums.TestSelectedOrRemoved;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The screen's single source of state: checkupDetails, orderRequest, slotsResponse and the two
 * test lists are read and written by both view calls and async callbacks, so methods that read
 * checkupDetails need a load to have finished first.
 */
public class SlotSelectionViewModel extends AndroidViewModel {

    /**
     * These three flags are only ever posted true, once for each collection type the event offers,
     * so a view should treat an unset value as hidden.
     */
    private MutableLiveData<Boolean> showHomeLocationLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showOfficeLocationLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showClinicLocationLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showHomeAddressLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showLandmarkLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showClinicAddressLiveData = new MutableLiveData<>();
    /**
     * Progress, bottom-sheet, loader and message channels; the two pop-up channels differ in that
     * the AndFinish one is used when loading the event fails and the screen cannot continue.
     */
    private MutableLiveData<Boolean> showProgressbarLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> dismissBottomSheetLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showConfirmLoaderSheetLiveData = new MutableLiveData<>();
    private MutableLiveData<String> showErrorMessageLiveData = new MutableLiveData<>();
    private MutableLiveData<String> showPopUpMessageLiveData = new MutableLiveData<>();
    private MutableLiveData<String> showPopUpMessageAndFinishLiveData = new MutableLiveData<>();
    /**
     * Dates from the slot response, already turned into DD-MM-YYYY display strings by
     * getDisplayDateFrom.
     */
    private MutableLiveData<List<String>> setDateListLiveData = new MutableLiveData<>();
    /**
     * First set from the event's param map, then replaced by a slot response's param map only when
     * that response carries one.
     */
    private MutableLiveData<Map<String, List<String>>> paramMapMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showTimeContainerMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> resetSlotTimeMutableLiveData = new MutableLiveData<>();
    /**
     * Posted only when the event offers exactly one collection type, so the view can preselect it.
     */
    private MutableLiveData<CollectionType> singleCollectionTypeMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<ConfirmCheckupData> moveToConfirmScreenLiveData = new MutableLiveData<>();
    private MutableLiveData<CheckUpEventResponse> moveToStatusScreenLiveData = new MutableLiveData<>();
    private MutableLiveData<HRAObject> moveToHRAScreenLiveData = new MutableLiveData<>();
    /**
     * Posted when the stored location is older than three hours; see processData.
     */
    private MutableLiveData<Boolean> moveToLocationConfirm = new MutableLiveData<>();
    private MutableLiveData<UserAutofill> userAutofillMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<CheckUpEventResponse> checkUpEventResponseMutableLiveData = new MutableLiveData<>();
    private MutableLiveData< CollectionType> selectLocationMutableLiveData = new MutableLiveData<>();
    /**
     * Set true before a server load and back to false on failures and on the slot-form branch of
     * processData.
     */
    private MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    private MutableLiveData<List<LabResponse>> labListMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<String> cityMutableLiveData = new MutableLiveData<>();
    private MutableLiveData<Integer> pincodeMutableLiveData = new MutableLiveData<>();
    /**
     * Null until setCheckupDetails runs; shouldMoveToStatusScreen, didSelect and
     * getNumberOfParameters dereference it without a check.
     */
    private CheckUpEventResponse checkupDetails;
    /**
     * The order built up across the screen; created once with the view model and mutated in place,
     * so the ConfirmCheckupData built in blockSlot holds this same object.
     */
    private OrderRequest orderRequest = new OrderRequest();
    private MutableLiveData<List<TestProfileDetail>> testsSelectedLiveData = new MutableLiveData<>();
    private MutableLiveData<List<TestProfileDetail>> testsAvailableToSelectLiveData = new MutableLiveData<>();
    /**
     * Optional tests the user added; kept disjoint from testsAvailableToSelect by
     * additionalTestsSelectedOrRemoved, and both are cleared or refilled by updateTestList.
     */
    private List<TestProfileDetail> testsSelected = new ArrayList<>();
    private List<TestProfileDetail> testsAvailableToSelect = new ArrayList<>();
    /**
     * Tests included without selection; their ids and codes seed the order request in
     * updateTestList, and they are listed before selected tests in blockSlot.
     */
    private List<TestProfileDetail> freeTestsList = new ArrayList<>();


    /**
     * Collects subscriptions from the server calls so disposeObservers can cancel them together.
     */
    private CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Last successful slot response; set to null at the start of every fetchSlots, so non-null
     * means the latest fetch succeeded, which isValidClick relies on.
     */
    private SlotResponse slotsResponse;

    public SlotSelectionViewModel(@NonNull Application application) {
        super(application);
    }


    public MutableLiveData<CollectionType> getSingleCollectionTypeMutableLiveData() {
        return singleCollectionTypeMutableLiveData;
    }

    public OrderRequest getOrderRequest() {
        return orderRequest;
    }

    /**
     * After a CompositeDisposable is disposed, any disposable added later is disposed at once, so
     * calls that subscribe after this are cancelled as soon as they start.
     */
    public void disposeObservers() {
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();
    }

    /**
     * Moves one test between the available and selected lists and keeps the order's test ids and
     * codes in step, so on SELECTED the item's id and code are appended and on REMOVED they are
     * taken out; any other enum value changes nothing but still reposts both lists.
     */
    public void additionalTestsSelectedOrRemoved(TestProfileDetail item, TestSelectedOrRemoved selectedOrRemoved) {
        if (selectedOrRemoved.equals(TestSelectedOrRemoved.SELECTED)) {
            testsSelected.add(item);
            testsAvailableToSelect.remove(item);
            orderRequest.getTestProfileIds().add(item.getTestId());
            orderRequest.getTestCodes().add(item.getCode());
        } else if (selectedOrRemoved.equals(TestSelectedOrRemoved.REMOVED)) {
            testsAvailableToSelect.add(item);
            testsSelected.remove(item);
            orderRequest.getTestProfileIds().remove(item.getTestId());
            orderRequest.getTestCodes().remove(item.getCode());

        }
        // The same list instances are posted each time, so observers receive the live lists rather
        // than snapshots.
        testsAvailableToSelectLiveData.postValue(testsAvailableToSelect);
        testsSelectedLiveData.postValue(testsSelected);
    }


    /**
     * Uses the event returned by CheckUpEventResponse.get when there is one and skips the network;
     * only a null result shows loading and fetches from the server.
     */
    public void loadData(String eventId) {
        CheckUpEventResponse response = CheckUpEventResponse.get(eventId);
        if (response == null) {
            isLoading.postValue(true);
            loadFromServer(eventId);
        } else
            setCheckupDetails(response);

    }


    /**
     * Fetches the user's active events and restarts loadData with the first event's id; an empty
     * list, a failed response or an error ends the screen through the finish pop-up.
     */
    public void loadActiveHealthCheckup() {
        HealthCheckUpAPIHandler.getActiveEvent()
                .subscribe(new SingleObserver<BaseAPIResponse<List<UserCardResponseLocationUpdate>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<List<UserCardResponseLocationUpdate>> response) {
                        // Only the first active event is used; with three events returned, the
                        // other two are ignored.
                        if (response.isSuccess() && response.getData() != null && response.getData().size() > 0) {
                            loadData(response.getData().get(0).getEventId().toString());
                        } else {
                            isLoading.postValue(false);
                            showPopUpMessageAndFinishLiveData.postValue(response.getErrorMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        isLoading.postValue(false);
                        showPopUpMessageAndFinishLiveData.postValue(e.getMessage());
                    }
                });
    }

    /**
     * Fetches one event by id; success goes to setCheckupDetails, while a 406 code falls back to
     * loadActiveHealthCheckup and any other failure ends the screen with the server's message.
     */
    private void loadFromServer(String eventId) {
        HealthCheckUpAPIHandler.getCheckupDetailWith(eventId)
                .subscribe(new SingleObserver<BaseAPIResponse<CheckUpEventResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<CheckUpEventResponse> response) {
                        if (response.isSuccess() && response.getData() != null) {
                            CheckUpEventResponse checkupResponse = response.getData();

                            setCheckupDetails(checkupResponse);
                        } else {
                            // With 406, loading stays shown because loadActiveHealthCheckup is
                            // expected to finish the load or post the failure itself.
                            if(response.getCode() == 406){
                                loadActiveHealthCheckup();
                            }else{
                                isLoading.postValue(false);
                                showPopUpMessageAndFinishLiveData.postValue(response.getErrorMessage());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        isLoading.postValue(false);
                        showPopUpMessageAndFinishLiveData.postValue(e.getMessage());
                    }
                });
    }

    /**
     * Stores the event and copies its id into the order before processData, since fetchSlots and
     * blockSlot read that id from the order or from checkupDetails.
     */
    private void setCheckupDetails(CheckUpEventResponse body) {
        checkupDetails = body;
        orderRequest.setCheckUpEventId(checkupDetails.getCheckUpEventId());
        processData();
    }

    /**
     * Validation is done against the order's current collection type, so the rules applied change
     * with the type chosen; a failure shows a pop-up and sends nothing to the server.
     */
    public void didPressConfirm() {
        OrderRequestValidation validation = orderRequest.validate(orderRequest.getCollectionType());
        if (!validation.isValid()) {
            showPopUpMessageLiveData.postValue(validation.getErrorMessage());
            return;
        } else
            blockSlot();

    }

    /**
     * True when the event already has an order id and a non-empty status map, meaning a booking
     * exists and the slot form should not be shown.
     */
    private boolean shouldMoveToStatusScreen() {
        return checkupDetails.getUserOrderId() != null && Assert.isNonEmpty(checkupDetails.getOrderStatusMap());
    }

    /**
     * Chooses one route in a fixed priority: stale location first, then an unsubmitted HRA survey,
     * then an existing order, and only otherwise fills the slot form; only that last branch clears
     * isLoading and publishes the event data.
     */
    private void processData() {

        HRAData hraData = checkupDetails.getHraData();
        LabelInfo data = ProfileDataManager.getInstance().getData(null).getCurrentLocation();
        // The stored update time comes back as an Object and is cast to long; an absent value
        // leaves the time at 0.
        Object value = DataStoreManager.getFromDefault("LOCATION_UPDATE_TIME", DataStoreManager.ObjectType.LONG).getData();
        long lastLocationUpdatedTime = 0;
        if (value != null)
            lastLocationUpdatedTime = (long) value;
        // The newer of the profile location's creation time and the stored update time wins, so
        // either source being recent avoids the prompt.
        if (data != null)
            lastLocationUpdatedTime = Math.max(data.getCreated(), lastLocationUpdatedTime);

        // 3 * 60 * 60 * 1000 is 10,800,000 ms, three hours; a location last updated four hours ago
        // gives about 14,400,000 ms and triggers the prompt, unless an order already exists, in
        // which case the status route is checked below instead.
        if (data != null && (System.currentTimeMillis() - lastLocationUpdatedTime) > (3 * 60 * 60 * 1000) && !shouldMoveToStatusScreen()) {
            moveToLocationConfirm.postValue(true);

        } else if (hraData != null && !hraData.getSubmitted()) {
            moveToHRAScreenLiveData.postValue(new HRAObject(hraData.getId().toString(), checkupDetails.getCheckUpEventId(), checkupDetails.getInstructions()));

        } else if (shouldMoveToStatusScreen()) {
            moveToStatusScreenLiveData.postValue(checkupDetails);

        } else {
            // The slot-form branch: the screen stops loading and receives the event, its params,
            // autofill data and the offered collection types.
            isLoading.postValue(false);
            checkUpEventResponseMutableLiveData.postValue(checkupDetails);

            paramMapMutableLiveData.postValue(checkupDetails.getParamMap());


            // The event's own test list is the free list until a slot response or lab selection
            // replaces it through updateTestList.
            freeTestsList = checkupDetails.getTests();


            List<UserAutofill> userAutofills = checkupDetails.getUserAutofills();
            if (Assert.isNonEmpty(userAutofills)) {
                userAutofillMutableLiveData.postValue(userAutofills.get(0));
                // Only the first autofill entry is used, both for the view and to prefill the
                // patient part of the order.
                orderRequest.getPatientRequest().update(userAutofills.get(0));
            }
            List<CollectionType> collectionTypes = checkupDetails.getCollectionTypes();

            if (collectionTypes.contains(CollectionType.office))
                showOfficeLocationLiveData.postValue(true);
            if (collectionTypes.contains(CollectionType.home))
                showHomeLocationLiveData.postValue(true);

            if (collectionTypes.contains(CollectionType.lab))
                showClinicLocationLiveData.postValue(true);

            // With one collection type, e.g. only home, the view receives home here in addition to
            // the home flag above.
            if (collectionTypes.size() == 1)
                singleCollectionTypeMutableLiveData.postValue(collectionTypes.get(0));
        }
    }

    /**
     * Whatever type is passed, this builds an office fetch from the first office location of the
     * event and copies that location's address into the order, so the event must list at least one
     * office location.
     */
    public void didSelect(CollectionType collectionType) {
        if (!isValidClick(collectionType))
            return;

        LocationResponseObject responseObject = checkupDetails.getLocations().get(CollectionType.office).get(0);
        orderRequest.setAddress(responseObject.getAddress());
        FetchSlotsDetail fetchBody = new FetchSlotsDetail();
        fetchBody.setCollectionType(CollectionType.office);
        fetchBody.setCheckUpeventid(checkupDetails.getCheckUpEventId().toString());
        fetchBody.setLocationId(responseObject.getLocationId());
        fetchSlots(fetchBody);
    }

    /**
     * A click is rejected only when it repeats the type already loaded and a slot response is
     * present; after a failed fetch slotsResponse is null, so the same type can be retried.
     */
    public Boolean isValidClick(CollectionType collectionType) {
        if (orderRequest.getCollectionType() == collectionType && slotsResponse != null) {
            return false;
        }
        return true;
    }

    /**
     * Pin-based selection for home or lab: the pin goes both into the order address and into the
     * fetch body for the server.
     */
    public void didSelect(CollectionType collectionType, String pin) {
        // Skips work only when both the type and the pin are unchanged; a new pin for the same
        // type refetches slots.
        if (!isValidClick(collectionType) && pin.equals(String.valueOf(orderRequest.getAddress().getPin())))
            return;

        // Switching type clears the previous address before the new pin is written, so a home
        // address does not carry over into a lab order.
        if (orderRequest.getCollectionType() != collectionType)
            orderRequest.resetAddress();

        // Integer.valueOf throws NumberFormatException on a pin that is not a whole number, before
        // any request is made.
        orderRequest.getAddress().setPin(Integer.valueOf(pin));

        FetchSlotsDetail fetchBody = new FetchSlotsDetail();
        fetchBody.setCheckUpeventid(checkupDetails.getCheckUpEventId().toString());
        fetchBody.setCollectionType(collectionType);
        fetchBody.setPincode(pin);
        fetchSlots(fetchBody);
    }

    /**
     * Counts all values across the event's param map, e.g. two keys holding 3 and 4 values give 7;
     * a null map gives 0.
     */
    private int getNumberOfParameters() {
        if (checkupDetails.getParamMap() == null)
            return 0;
        int size = 0;
        for (List<String> values : checkupDetails.getParamMap().values()) {
            size += values.size();
        }
        return size;
    }

    /**
     * Replaces the free and available tests and clears any selected additional tests, so the
     * order's ids and codes are rebuilt from the free list alone.
     */
    public void updateTestList(List<TestProfileDetail> tests, List<TestProfileDetail> additionalTests) {
        testsAvailableToSelect.clear();
        testsAvailableToSelect.addAll(additionalTests);
        freeTestsList = tests;
        testsSelected.clear();
        testsSelectedLiveData.postValue(testsSelected);
        testsAvailableToSelectLiveData.postValue(testsAvailableToSelect);
        // Both lists are rebuilt rather than appended to, so ids from a previous lab or location
        // do not remain in the order.
        orderRequest.setTestProfileIds(getTestProfileIds());
        orderRequest.setTestCodes(getTestCodes());
    }

    private List<Integer> getTestProfileIds() {
        List<Integer> returnList = new ArrayList<>();
        for (TestProfileDetail profile : freeTestsList) {
            returnList.add(profile.getTestId());
        }
        return returnList;
    }

    private List<String> getTestCodes() {
        List<String> returnList = new ArrayList<>();
        for (TestProfileDetail profile : freeTestsList) {
            returnList.add(profile.getCode());
        }
        return returnList;
    }

    /**
     * Runs the slot request on the io scheduler and handles the result on the main thread; success
     * refreshes labs, params and tests and then switches the form to the requested type, while
     * failure only shows an error.
     */
    private void fetchSlots(FetchSlotsDetail fetchBody) {

        showProgressbarLiveData.postValue(true);
        // Cleared before the request so isValidClick and getSlots see no response while the fetch
        // is in flight or after it fails.
        slotsResponse = null;
        HealthCheckUpAPIHandler.getSlots(fetchBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<BaseAPIResponse<SlotResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<SlotResponse> response) {
                        showProgressbarLiveData.postValue(false);
                        if (!response.isSuccess()) {
                            showErrorMessageLiveData.postValue(response.getErrorMessage());
                            return;
                        }
                        // On success the bottom sheet is dismissed and the lab list is posted
                        // here; switchToLocation posts the lab list again for lab collection.
                        slotsResponse = response.getData();
                        labListMutableLiveData.postValue(slotsResponse.getLabResponseList());
                        dismissBottomSheetLiveData.postValue(true);
                        if (slotsResponse.getParamMap() != null)
                            paramMapMutableLiveData.postValue(slotsResponse.getParamMap());

                        //dynamically update test list
                        updateTestList(slotsResponse.getTests(), slotsResponse.getAdditionalTests());

                        // Office orders keep the address taken from the office location, so the
                        // server's city is written only for home and lab.
                        if (fetchBody.getCollectionType() != CollectionType.office)
                            orderRequest.getAddress().setCity(slotsResponse.getCity());

                        // Collection type is recorded on the order only here, after a successful
                        // fetch, so a failed fetch leaves the previous type in place.
                        switchToLocation(fetchBody.getCollectionType());
                    }

                    @Override
                    public void onError(Throwable e) {
                        showProgressbarLiveData.postValue(false);
                        showErrorMessageLiveData.postValue(e.getLocalizedMessage());
                    }
                });
    }


    /**
     * Turns a DD-MM-YYYY display date into a timestamp string at midnight of that day in the
     * default locale, the form used as a lab slot time.
     */
    public String getSlotTimeForLab(String date) {
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

        try {
            return outputFormat.format(inputFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A date that does not parse yields an empty string, which is then stored as the slot time
        // by updateSelectedDate.
        return "";
    }


    /**
     * Non-office orders go straight to the confirm screen with no server call; office orders first
     * reserve the chosen slot and move on only if the server accepts.
     */
    private void blockSlot() {
        // The test list passed on is the free tests followed by the selected additional tests, in
        // that order, for both paths.
        if (orderRequest.getCollectionType() != CollectionType.office) {
            List<TestProfileDetail> testProfileDetails = new ArrayList<>();
            testProfileDetails.addAll(freeTestsList);
            testProfileDetails.addAll(testsSelected);
            moveToConfirmScreenLiveData.postValue(new ConfirmCheckupData(orderRequest, checkupDetails, testProfileDetails));


            return;
        }
        showConfirmLoaderSheetLiveData.postValue(true);
        // Reserves by the order's slot id and event id, so updateSlotTime must have set a slot id
        // before confirm.
        HealthCheckUpAPIHandler.blockSlotWith(orderRequest.getSlotId(), orderRequest.getCheckUpEventId())
                .subscribe(new SingleObserver<BaseAPIResponse<Object>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<Object> response) {
                        showConfirmLoaderSheetLiveData.postValue(false);
                        if (!response.isSuccess()) {
                            showPopUpMessageLiveData.postValue(response.getErrorMessage());
                        } else {
                            List<TestProfileDetail> testProfileDetails = new ArrayList<>();
                            testProfileDetails.addAll(freeTestsList);
                            testProfileDetails.addAll(testsSelected);
                            moveToConfirmScreenLiveData.postValue(new ConfirmCheckupData(orderRequest, checkupDetails, testProfileDetails));

                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        showConfirmLoaderSheetLiveData.postValue(false);
                        showPopUpMessageLiveData.postValue(e.getMessage());
                    }
                });
    }

    public void resetSlotTime() {
        orderRequest.resetSlot();
        resetSlotTimeMutableLiveData.postValue(true);
    }

    /**
     * Sets the order's type, shows the fields that fit it and publishes the new date list; it
     * reads slotsResponse, so it must run only after a successful fetch has stored one.
     */
    private void switchToLocation(CollectionType collectionType) {
        // Home shows address, landmark and time; office shows only time; lab shows the clinic
        // address and hides the time picker since a lab slot is a whole date.
        orderRequest.setCollectionType(collectionType);
        switch (collectionType) {
            case home:
                selectLocationMutableLiveData.postValue(CollectionType.home);

                showClinicAddressLiveData.postValue(false);
                showHomeAddressLiveData.postValue(true);
                showLandmarkLiveData.postValue(true);
                showTimeContainerMutableLiveData.postValue(true);
                break;
            // No location value is posted for office, so selectLocation observers keep the
            // previous value.
            case office:

                showHomeAddressLiveData.postValue(false);
                showClinicAddressLiveData.postValue(false);
                showLandmarkLiveData.postValue(false);
                showTimeContainerMutableLiveData.postValue(true);
                break;
            case lab:
                selectLocationMutableLiveData.postValue(CollectionType.lab);
                showClinicAddressLiveData.postValue(true);
                showHomeAddressLiveData.postValue(false);
                showLandmarkLiveData.postValue(false);
                showTimeContainerMutableLiveData.postValue(false);
                break;
        }
        showProgressbarLiveData.postValue(false);
        List<String> dateListText = new ArrayList<>();
        // Each server date in YYYY-MM-DD is reversed to DD-MM-YYYY for display.
        for (String date : slotsResponse.getDates()) {
            dateListText.add(getDisplayDateFrom(date));
        }
        setDateListLiveData.postValue(dateListText);

        // Office posts null for city and pin because its address comes from the office location
        // rather than user input.
        cityMutableLiveData.postValue(orderRequest.getCollectionType() == CollectionType.office ? null : orderRequest.getAddress().getCity());
        pincodeMutableLiveData.postValue(orderRequest.getCollectionType() == CollectionType.office ? null : orderRequest.getAddress().getPin());

        // Any slot chosen for the previous type or dates is cleared, since the slot list was
        // replaced.
        resetSlotTime();
        if (collectionType == CollectionType.lab)
            labListMutableLiveData.postValue(slotsResponse.getLabResponseList());


    }

    public MutableLiveData<Boolean> getShowTimeContainerMutableLiveData() {
        return showTimeContainerMutableLiveData;
    }

    public MutableLiveData<String> getShowPopUpMessageAndFinishLiveData() {
        return showPopUpMessageAndFinishLiveData;
    }

    public MutableLiveData<Boolean> getShowClinicAddressLiveData() {
        return showClinicAddressLiveData;
    }

    public MutableLiveData<Boolean> getShowHomeAddressLiveData() {
        return showHomeAddressLiveData;
    }

    public MutableLiveData<Boolean> getShowLandmarkLiveData() {
        return showLandmarkLiveData;
    }

    public MutableLiveData<String> getShowPopUpMessageLiveData() {
        return showPopUpMessageLiveData;
    }

    public MutableLiveData<Boolean> getShowProgressbarLiveData() {
        return showProgressbarLiveData;
    }

    public MutableLiveData<CheckUpEventResponse> getCheckUpEventResponseMutableLiveData() {
        return checkUpEventResponseMutableLiveData;
    }

    public MutableLiveData<List<String>> getSetDateListLiveData() {
        return setDateListLiveData;
    }

    public MutableLiveData<Boolean> getIsLoading() {
        return isLoading;
    }

    public MutableLiveData<UserAutofill> getUserAutofillMutableLiveData() {
        return userAutofillMutableLiveData;
    }

    public MutableLiveData<String> getShowErrorMessageLiveData() {
        return showErrorMessageLiveData;
    }

    public MutableLiveData<Boolean> getShowClinicLocationLiveData() {
        return showClinicLocationLiveData;
    }

    public MutableLiveData<Boolean> getShowHomeLocationLiveData() {
        return showHomeLocationLiveData;
    }

    public MutableLiveData<Boolean> getShowOfficeLocationLiveData() {
        return showOfficeLocationLiveData;
    }

    public MutableLiveData<Boolean> getDismissBottomSheetLiveData() {
        return dismissBottomSheetLiveData;
    }

    public MutableLiveData<CollectionType> getSelectLocationMutableLiveData() {
        return selectLocationMutableLiveData;
    }

    public MutableLiveData<ConfirmCheckupData> getMoveToConfirmScreenLiveData() {
        return moveToConfirmScreenLiveData;
    }

    /**
     * The view passes a DD-MM-YYYY display date, and the slot map is keyed by YYYY-MM-DD, so the
     * key is converted back before lookup; no response or no slots gives null.
     */
    public List<SlotObject> getSlots(String displayDate) {
        if (slotsResponse != null && Assert.isNonEmpty(slotsResponse.getSlots())) {
            return slotsResponse.getSlots().get(getKeyFrom(displayDate));
        } else {
            return null;
        }
    }

    public MutableLiveData<String> getCityMutableLiveData() {
        return cityMutableLiveData;
    }

    public MutableLiveData<Integer> getPincodeMutableLiveData() {
        return pincodeMutableLiveData;
    }

    public MutableLiveData<Boolean> getShowConfirmLoaderSheetLiveData() {
        return showConfirmLoaderSheetLiveData;
    }

    public MutableLiveData<CheckUpEventResponse> getMoveToStatusScreenLiveData() {
        return moveToStatusScreenLiveData;
    }

    public MutableLiveData<List<TestProfileDetail>> getTestsSelectedLiveData() {
        return testsSelectedLiveData;
    }

    public MutableLiveData<List<TestProfileDetail>> getTestsAvailableToSelectLiveData() {
        return testsAvailableToSelectLiveData;
    }

    public MutableLiveData<HRAObject> getMoveToHRAScreenLiveData() {
        return moveToHRAScreenLiveData;
    }

    public MutableLiveData<Boolean> getResetSlotTimeMutableLiveData() {
        return resetSlotTimeMutableLiveData;
    }

    public List<TestProfileDetail> getTestsSelected() {
        return testsSelected;
    }

    public List<TestProfileDetail> getTestsAvailableToSelect() {
        return testsAvailableToSelect;
    }

    public MutableLiveData<List<LabResponse>> getLabListMutableLiveData() {
        return labListMutableLiveData;
    }

    public MutableLiveData<Map<String, List<String>>> getParamMapMutableLiveData() {
        return paramMapMutableLiveData;
    }

    public MutableLiveData<Boolean> getMoveToLocationConfirm() {
        return moveToLocationConfirm;
    }

    public CheckUpEventResponse getCheckupDetails() {
        return checkupDetails;
    }

    /**
     * Carries what the HRA screen needs: the survey id taken from the event's HRA data, the event
     * id and the event's instructions; as a non-static inner class each instance holds a reference
     * to this view model.
     */
    public class HRAObject {
        String surveyId;
        String eventId;
        DisplayMessage instructions;

        public HRAObject(String surveyId, String eventId, DisplayMessage instructions) {
            this.surveyId = surveyId;
            this.eventId = eventId;
            this.instructions = instructions;
        }

        public String getSurveyId() {
            return surveyId;
        }

        public String getEventId() {
            return eventId;
        }

        public DisplayMessage getInstructions() {
            return instructions;
        }
    }

    // DD-MM-YYYY to YYYY-MM-DD
    private String getKeyFrom(String string) {
        // Splits on hyphens and reverses the first three tokens, so "DD-MM-YYYY" becomes
        // "YYYY-MM-DD"; input with fewer than three parts throws ArrayIndexOutOfBoundsException.
        String[] tokens = string.split("-");
        return String.format("%s-%s-%s", tokens[2], tokens[1], tokens[0]);
    }

    // YYYY-MM-DD to DD-MM-YYYY
    public String getDisplayDateFrom(String string) {
        // Same reversal as getKeyFrom, so the two are inverses for three-part input: "YYYY-MM-DD"
        // becomes "DD-MM-YYYY" and back.
        String[] tokens = string.split("-");
        return String.format("%s-%s-%s", tokens[2], tokens[1], tokens[0]);
    }

    /**
     * Routes each text field into the order: city, home address and landmark go to the address,
     * name and phone to the patient request.
     */
    public void updateText(TextType addressType, String text) {
        switch (addressType) {
            case CITY:
                orderRequest.getAddress().setCity(text);
                break;
            case HOME_ADDRESS:
                orderRequest.getAddress().setAddress(text);
                break;
            case LANDMARK:
                orderRequest.getAddress().setLandmark(text);
                break;
            case NAME:
                orderRequest.getPatientRequest().setPatientName(text);
                break;
            case PHONE_NUM:
                orderRequest.getPatientRequest().setPhone(text);
                break;
        }
    }

    /**
     * Used for home and office slots picked from the slot list; the id is what blockSlot sends to
     * reserve an office slot.
     */
    public void updateSlotTime(String slotTime, Integer slotId) {
        orderRequest.setSlotId(slotId);
        orderRequest.setSlotTime(slotTime);
    }

    /**
     * Only lab orders take their slot time from the date itself; for other types the time comes
     * from updateSlotTime instead.
     */
    public void updateSelectedDate(String newDate) {
        if (orderRequest.getCollectionType() != CollectionType.lab)
            return;
        orderRequest.setSlotTime(getSlotTimeForLab(newDate));
    }

    /**
     * Choosing a lab swaps in that lab's free and additional tests, which also clears previously
     * selected extras, and uses the lab's printable address as the order address.
     */
    public void updateLabSelected(LabResponse labItem) {
        updateTestList(labItem.getTests(), labItem.getAdditionalTests());
        orderRequest.getAddress().setAddress(labItem.getPrintableAddress());
    }

    /**
     * The picker's DD-MM-YYYY text is stored as YYYY-MM-DD.
     */
    public void updateDOB(String text) {
        orderRequest.getPatientRequest().setDob(getKeyFrom(text));
    }

    public void updateGender(String gender) {
        orderRequest.getPatientRequest().setGender(gender);
    }

    /**
     * Returns a constant 0.
     */
    public long getMin() {
        return 0;
    }

    /**
     * A show flag with an optional message; the no-argument constructor leaves show false and
     * message null, while the message constructor sets show true.
     */
    public class ProgressDialogData {
        boolean show = false;
        String message;

        public ProgressDialogData() {
        }

        ProgressDialogData(String message) {
            this.show = true;
            this.message = message;
        }

        public boolean isShow() {
            return show;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Selects which order field updateText writes; the first three and CITY go to the address,
     * NAME and PHONE_NUM to the patient.
     */
    public enum TextType {
        HOME_ADDRESS,
        LANDMARK,
        PHONE_NUM,
        NAME,
        CITY
    }
}
