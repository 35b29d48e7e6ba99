/*
 * Drives the health check-up booking screen by wiring every view to SlotSelectionViewModel and
 * reacting only to what its LiveData publishes. Input flows one way: clicks, spinner choices, text
 * edits, date picks and bottom-sheet callbacks go into view-model update methods. Results come
 * back through observers that show or hide fields, fill spinners and lists, and open other
 * screens. Office collection is chosen directly, while home and lab first pass through a pin-code
 * bottom sheet whose answer returns through updateWith. Views must be bound before the observers
 * are registered, and both must be done before loading starts, because an observer can fire as
 * soon as it is registered.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.activity;

import android.app.DatePickerDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.common.profile.CurrentCampusLocationActivity;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.adapters.AddAdditionalTestsAdapter;
import in.mpower.getactive.mapp.android.events.healthCheckUp.adapters.AdditionalTestsAdapter;
import in.mpower.getactive.mapp.android.events.healthCheckUp.adapters.DateSpinnerAdapter;
import in.mpower.getactive.mapp.android.events.healthCheckUp.adapters.ParameterExpandableAdapter;
import in.mpower.getactive.mapp.android.events.healthCheckUp.bottomsheet.LocationPinBottomSheet;
import in.mpower.getactive.mapp.android.events.healthCheckUp.bottomsheet.TimeSelectionBottomSheetUpdate;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CollectionType;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.Gender;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.LabResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.PinCodeBottomSheetInterface;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.SlotObject;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.TestProfileDetail;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.TimeSelectionBottomSheetDataModel;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.UserAutofill;
import in.mpower.getactive.mapp.android.events.healthCheckUp.enums.TestSelectedOrRemoved;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.AdditionalTestInterface;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.HealthCheckupTimeSelectInterface;
import in.mpower.getactive.mapp.android.events.healthCheckUp.viewmodel.SlotSelectionViewModel;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.SurveyActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Health check-up booking: the event from the "HEALTH_CHECKUP" extra (or the user's active one),
 * the collection type (office, home or lab by pin code), date and time slot, the patient and the
 * additional tests. SlotSelectionViewModel holds the logic; confirming opens CheckupConfirmActivity.
 * A booked event goes to CheckupStatusActivity, an unanswered HRA to SurveyActivity and a stale
 * campus location to CurrentCampusLocationActivity first.
 */
public class HealthCheckupActivity extends AppCompatActivity implements PinCodeBottomSheetInterface,
        HealthCheckupTimeSelectInterface, AdditionalTestInterface {

    /**
     * Read by TimeSelectionBottomSheetUpdate when it opens.
     */
    public static TimeSelectionBottomSheetDataModel timeSelectionBottomSheetDataModel;

    /**
     * Request code for CurrentCampusLocationActivity; onActivityResult reloads the data on
     * RESULT_OK and closes this screen on any other result.
     */
    private static final int LOCATION_REQUEST_CODE = 102;

    TextView nameTv, descriptionTv, paramsTv, pincodeTv, timeTv, dobTv;
    Button officeBtn, homeBtn, labBtn, confirmBtn;
    EditText cityEt, homeAddressEt, landmarkEt, patientNameEt, phoneEt;
    Spinner labSpinner, dateSpinner;
    View locationContainer;
    ProgressBar slotProgressBar, confirmProgressBar;
    RadioGroup genderRg;
    RecyclerView selectedTestsRv, availableTestsRv;
    AlertDialog loadingDialog;
    LocationPinBottomSheet pinBottomSheet;
    SlotSelectionViewModel viewModel;
    String eventId;
    /**
     * Kept in the same order as the lab spinner's entries, so a spinner position indexes straight
     * into this list; it is replaced whole each time the lab list LiveData emits.
     */
    List<LabResponse> labs = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.health_checkup_booking_activity);
        // Null when the screen is opened without the extra, in which case loadData falls back to
        // the user's active check-up.
        eventId = getIntent().getStringExtra("HEALTH_CHECKUP");
        initialiseViews();
        initialiseViewModel();
        loadData();
    }

    /**
     * Also runs again after the campus location is confirmed, so it must be safe to call more than
     * once.
     */
    private void loadData() {
        if (Assert.isValid(eventId)) {
            viewModel.loadData(eventId);
        } else {
            // Raises the loading flag here so the isLoading observer shows the dialog while the
            // active check-up is looked up.
            viewModel.getIsLoading().postValue(true);
            viewModel.loadActiveHealthCheckup();
        }
    }

    /**
     * The listeners read the viewModel field only when they fire, so they can be attached before
     * initialiseViewModel assigns it.
     */
    void initialiseViews() {
        findViewById(R.id.back_iv).setOnClickListener(v -> onBackPressed());
        nameTv = findViewById(R.id.checkup_name_tv);
        descriptionTv = findViewById(R.id.checkup_description_tv);
        paramsTv = findViewById(R.id.params_tv);
        officeBtn = findViewById(R.id.office_btn);
        homeBtn = findViewById(R.id.home_btn);
        labBtn = findViewById(R.id.lab_btn);
        slotProgressBar = findViewById(R.id.slot_progress_bar);
        locationContainer = findViewById(R.id.location_container);
        pincodeTv = findViewById(R.id.pincode_tv);
        cityEt = findViewById(R.id.city_et);
        homeAddressEt = findViewById(R.id.home_address_et);
        landmarkEt = findViewById(R.id.landmark_et);
        labSpinner = findViewById(R.id.lab_spinner);
        dateSpinner = findViewById(R.id.date_spinner);
        timeTv = findViewById(R.id.time_tv);
        patientNameEt = findViewById(R.id.name_et);
        phoneEt = findViewById(R.id.phone_et);
        dobTv = findViewById(R.id.dob_tv);
        genderRg = findViewById(R.id.gender_rg);
        selectedTestsRv = findViewById(R.id.selected_tests_rv);
        selectedTestsRv.setLayoutManager(new LinearLayoutManager(this));
        availableTestsRv = findViewById(R.id.available_tests_rv);
        availableTestsRv.setLayoutManager(new LinearLayoutManager(this));
        confirmBtn = findViewById(R.id.confirm_btn);
        confirmProgressBar = findViewById(R.id.confirm_pb);
        // Created once here, then shown and dismissed by the isLoading observer and dismissed
        // again in onDestroy.
        loadingDialog = CommonUtil.getBarLoaderLayoutDialog(this, "Loading...");

        // All three buttons go through didSelect, which decides whether a pin code must be asked
        // for first.
        officeBtn.setOnClickListener(v -> didSelect(CollectionType.office));
        homeBtn.setOnClickListener(v -> didSelect(CollectionType.home));
        labBtn.setOnClickListener(v -> didSelect(CollectionType.lab));
        timeTv.setOnClickListener(v -> showTimeSlots());
        dobTv.setOnClickListener(v -> showDatePicker());
        // The button only signals the view model; the outcome comes back as a popup message, the
        // confirm loader or the move-to-confirm LiveData.
        confirmBtn.setOnClickListener(v -> viewModel.didPressConfirm());

        // Each field reports its full text after every change under its TextType, so the view
        // model always holds the latest value.
        addTextWatcher(cityEt, SlotSelectionViewModel.TextType.CITY);
        addTextWatcher(homeAddressEt, SlotSelectionViewModel.TextType.HOME_ADDRESS);
        addTextWatcher(landmarkEt, SlotSelectionViewModel.TextType.LANDMARK);
        addTextWatcher(patientNameEt, SlotSelectionViewModel.TextType.NAME);
        addTextWatcher(phoneEt, SlotSelectionViewModel.TextType.PHONE_NUM);

        genderRg.setOnCheckedChangeListener((group, checkedId) -> {
            // Any checked id other than the male or female button maps to others, and the enum's
            // name is what the view model receives.
            Gender gender = checkedId == R.id.male_rb ? Gender.male : checkedId == R.id.female_rb ? Gender.female : Gender.others;
            viewModel.updateGender(gender.name());
        });

        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A new date drops the time picked for the previous one; a lab order takes the date as its slot.
                viewModel.resetSlotTime();
                // The items are the date strings handed to the spinner's adapter by the date-list
                // observer, so the cast holds.
                viewModel.updateSelectedDate((String) parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        labSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position can index labs directly because the spinner's names were built from
                // labs in the same order.
                viewModel.updateLabSelected(labs.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Only afterTextChanged reports, sending the whole text once per edit; a setText from code
     * also passes through here.
     */
    private void addTextWatcher(EditText editText, SlotSelectionViewModel.TextType type) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                viewModel.updateText(type, s.toString());
            }
        });
    }

    /**
     * ViewModelProviders scopes the view model to this activity, so the same instance and its
     * state survive a configuration change; every observer is tied to this activity's lifecycle.
     */
    void initialiseViewModel() {
        viewModel = ViewModelProviders.of(this).get(SlotSelectionViewModel.class);

        viewModel.getIsLoading().observe(this, isLoading -> {
            // A null emission leaves the dialog as it is.
            if (isLoading == null) return;
            if (isLoading) loadingDialog.show();
            else loadingDialog.dismiss();
        });
        // Dismissing this popup closes the whole screen, unlike showPopUp.
        viewModel.getShowPopUpMessageAndFinishLiveData().observe(this, message -> {
            if (message != null)
                CommonUtil.getErrorPopupDialog(this, null, message, "Dismiss", (dialog, which) -> finish()).show();
        });
        viewModel.getShowPopUpMessageLiveData().observe(this, message -> {
            if (message != null) showPopUp(message);
        });
        // Before the popup appears, an error closes any open pin sheet and hides the slot progress
        // bar, so neither is left on screen behind it.
        viewModel.getShowErrorMessageLiveData().observe(this, message -> {
            if (message == null) return;
            dismissPinSheet();
            slotProgressBar.setVisibility(View.GONE);
            showPopUp(message);
        });
        // The answer from the location screen arrives in onActivityResult under
        // LOCATION_REQUEST_CODE.
        viewModel.getMoveToLocationConfirm().observe(this, confirm -> {
            if (confirm != null && confirm)
                startActivityForResult(new Intent(this, CurrentCampusLocationActivity.class), LOCATION_REQUEST_CODE);
        });
        viewModel.getMoveToHRAScreenLiveData().observe(this, hra -> {
            if (hra != null) moveToHRAScreen(hra);
        });
        // The check-up is passed as JSON under CHECKUP_DETAILS, and this screen closes so that
        // Back does not return to booking.
        viewModel.getMoveToStatusScreenLiveData().observe(this, checkup -> {
            if (checkup != null) {
                Intent intent = new Intent(this, CheckupStatusActivity.class);
                intent.putExtra("CHECKUP_DETAILS", JSONAdapter.toJSONSafe(checkup));
                startActivity(intent);
                finish();
            }
        });
        // Started for a result; a RESULT_OK under CheckupConfirmActivity.REQUEST_CODE then closes
        // this screen as well.
        viewModel.getMoveToConfirmScreenLiveData().observe(this, data -> {
            if (data != null) {
                Intent intent = new Intent(this, CheckupConfirmActivity.class);
                intent.putExtra("CONFIRM_CHECKUP", JSONAdapter.toJSONSafe(data));
                startActivityForResult(intent, CheckupConfirmActivity.REQUEST_CODE);
            }
        });
        // showCheckup ignores a null value.
        viewModel.getCheckUpEventResponseMutableLiveData().observe(this, this::showCheckup);
        viewModel.getParamMapMutableLiveData().observe(this, paramMap -> {
            // The click listener is replaced on each emission, so the dialog always shows the
            // newest map.
            if (paramMap != null) paramsTv.setOnClickListener(v -> showParameters(paramMap));
        });
        viewModel.getUserAutofillMutableLiveData().observe(this, this::showAutofill);

        // Each collection button is visible only when its own LiveData says so; through showIf, a
        // null leaves its visibility unchanged.
        viewModel.getShowOfficeLocationLiveData().observe(this, show -> showIf(officeBtn, show));
        viewModel.getShowHomeLocationLiveData().observe(this, show -> showIf(homeBtn, show));
        viewModel.getShowClinicLocationLiveData().observe(this, show -> showIf(labBtn, show));
        // Takes the same path as a tap, so for home or lab the pin sheet still opens when
        // isValidClick allows it.
        viewModel.getSingleCollectionTypeMutableLiveData().observe(this, type -> {
            if (type != null) didSelect(type);
        });
        // Home and lab are highlighted only when the view model publishes the selection here, not
        // when tapped.
        viewModel.getSelectLocationMutableLiveData().observe(this, this::highlight);
        viewModel.getShowProgressbarLiveData().observe(this, show -> showIf(slotProgressBar, show));
        // Lets the view model close the pin sheet once it has finished with the pin code.
        viewModel.getDismissBottomSheetLiveData().observe(this, dismiss -> {
            if (dismiss != null && dismiss) dismissPinSheet();
        });

        // The home address and city fields appear and disappear together.
        viewModel.getShowHomeAddressLiveData().observe(this, show -> {
            showIf(homeAddressEt, show);
            showIf(cityEt, show);
            if (show != null && show) {
                // The order's address was reset for the new type, so it takes what the fields hold.
                viewModel.updateText(SlotSelectionViewModel.TextType.HOME_ADDRESS, homeAddressEt.getText().toString());
                viewModel.updateText(SlotSelectionViewModel.TextType.LANDMARK, landmarkEt.getText().toString());
            }
        });
        viewModel.getShowLandmarkLiveData().observe(this, show -> showIf(landmarkEt, show));
        // The lab spinner is the clinic address picker.
        viewModel.getShowClinicAddressLiveData().observe(this, show -> showIf(labSpinner, show));
        viewModel.getShowTimeContainerMutableLiveData().observe(this, show -> showIf(timeTv, show));
        viewModel.getCityMutableLiveData().observe(this, city -> {
            // setText triggers the city TextWatcher, so the view model also receives the city as
            // though it had been typed.
            if (city != null) cityEt.setText(city);
        });
        viewModel.getPincodeMutableLiveData().observe(this, pin -> {
            // With no pin code the label is hidden.
            pincodeTv.setVisibility(pin == null ? View.GONE : View.VISIBLE);
            pincodeTv.setText(String.format("Pin code: %s", pin));
        });
        viewModel.getLabListMutableLiveData().observe(this, labList -> {
            if (labList == null) return;
            // labs is replaced before the adapter is set, so spinner positions and list indices
            // always match.
            labs = labList;
            List<String> names = new ArrayList<>();
            for (LabResponse lab : labList) {
                // The spinner shows each lab by its printable address, in list order.
                names.add(lab.getPrintableAddress());
            }
            labSpinner.setAdapter(new DateSpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, names));
        });
        viewModel.getSetDateListLiveData().observe(this, dates -> {
            if (dates == null) return;
            // The location section becomes visible only once a list of dates has arrived.
            locationContainer.setVisibility(View.VISIBLE);
            dateSpinner.setAdapter(new DateSpinnerAdapter(this, android.R.layout.simple_spinner_dropdown_item, dates));
        });
        // The emitted value is ignored; any emission puts the time prompt back.
        viewModel.getResetSlotTimeMutableLiveData().observe(this, reset -> timeTv.setText("Select time"));

        viewModel.getTestsSelectedLiveData().observe(this, tests -> {
            if (tests == null) return;
            // The adapter is built once from the first emitted list; later emissions only call
            // notifyDataSetChanged, so it keeps showing that first list object.
            if (selectedTestsRv.getAdapter() == null)
                selectedTestsRv.setAdapter(new AdditionalTestsAdapter(tests, this));
            else
                selectedTestsRv.getAdapter().notifyDataSetChanged();
        });
        viewModel.getTestsAvailableToSelectLiveData().observe(this, tests -> {
            if (tests == null) return;
            // Same pattern as the selected-tests list: one adapter, later emissions only notify
            // it.
            if (availableTestsRv.getAdapter() == null)
                availableTestsRv.setAdapter(new AddAdditionalTestsAdapter(tests, this));
            else
                availableTestsRv.getAdapter().notifyDataSetChanged();
        });
        // While the confirm request runs, the button is INVISIBLE (it keeps its space) and the
        // progress bar takes its place, so it cannot be pressed again.
        viewModel.getShowConfirmLoaderSheetLiveData().observe(this, loading -> {
            if (loading == null) return;
            confirmProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            confirmBtn.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        });
    }

    /**
     * Null leaves the view untouched; true makes it VISIBLE and false makes it GONE.
     */
    private void showIf(View view, Boolean show) {
        if (show != null) view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Dismissing only closes the dialog; the screen stays open.
     */
    private void showPopUp(String message) {
        CommonUtil.getErrorPopupDialog(this, null, message, "Dismiss", null).show();
    }

    private void showCheckup(CheckUpEventResponse checkup) {
        if (checkup == null) return;
        nameTv.setText(checkup.getName());
        descriptionTv.setText(checkup.getDescription());
        // For example, 3 tests and 45 parameters give "3 tests, 45 parameters included"; a null
        // test list counts as 0.
        paramsTv.setText(String.format("%s tests, %s parameters included", checkup.getTests() == null ? 0 : checkup.getTests().size(), checkup.getTotalParams()));
    }

    private void showAutofill(UserAutofill autofill) {
        if (autofill == null) return;
        // Both this setText and the genderRg.check calls below fire their listeners, so the
        // autofilled name and gender also reach the view model.
        patientNameEt.setText(autofill.getName());
        // dob is yyyy-MM-dd (possibly followed by a time); the screen shows dd-MM-yyyy.
        if (Assert.isValid(autofill.getDob()) && autofill.getDob().length() >= 10)
            dobTv.setText(viewModel.getDisplayDateFrom(autofill.getDob().substring(0, 10)));
        // Gender is matched against the enum names without regard to case; an unmatched value
        // leaves the radio group as it was.
        if (Gender.male.name().equalsIgnoreCase(autofill.getGender()))
            genderRg.check(R.id.male_rb);
        else if (Gender.female.name().equalsIgnoreCase(autofill.getGender()))
            genderRg.check(R.id.female_rb);
        else if (Gender.others.name().equalsIgnoreCase(autofill.getGender()))
            genderRg.check(R.id.others_rb);
    }

    /**
     * The map's keys become the expandable groups, each key's list becomes its children, and a new
     * list view is built on every tap.
     */
    private void showParameters(Map<String, List<String>> paramMap) {
        ExpandableListView listView = new ExpandableListView(this);
        listView.setAdapter(new ParameterExpandableAdapter(new ArrayList<>(paramMap.keySet()), paramMap, this));
        new AlertDialog.Builder(this).setTitle("Parameters").setView(listView).setPositiveButton("Close", null).show();
    }

    /**
     * Office is highlighted and sent right away; home and lab open the pin sheet only when
     * isValidClick allows it, and are highlighted later through the select-location LiveData.
     */
    private void didSelect(CollectionType collectionType) {
        if (collectionType == CollectionType.office) {
            highlight(collectionType);
            viewModel.didSelect(collectionType);
            return;
        }
        if (!viewModel.isValidClick(collectionType)) return;
        // Home and lab slots depend on where the user is, so the pin code is asked first.
        pinBottomSheet = LocationPinBottomSheet.getInstance(this, collectionType);
        pinBottomSheet.show(getSupportFragmentManager(), "PIN_CODE");
    }

    /**
     * The chosen type is drawn at full opacity and the other two at half; a null leaves all three
     * unchanged.
     */
    private void highlight(CollectionType collectionType) {
        if (collectionType == null) return;
        officeBtn.setAlpha(collectionType == CollectionType.office ? 1f : 0.5f);
        homeBtn.setAlpha(collectionType == CollectionType.home ? 1f : 0.5f);
        labBtn.setAlpha(collectionType == CollectionType.lab ? 1f : 0.5f);
    }

    /**
     * dismissAllowingStateLoss avoids an exception if this runs after the activity has saved its
     * state; clearing the field makes later calls do nothing.
     */
    private void dismissPinSheet() {
        if (pinBottomSheet != null && pinBottomSheet.isAdded()) pinBottomSheet.dismissAllowingStateLoss();
        pinBottomSheet = null;
    }

    /**
     * Callback from the pin sheet: passes on the entered pin code together with the type that
     * opened it.
     */
    @Override
    public void updateWith(String pinCode, CollectionType collectionType) {
        viewModel.didSelect(collectionType, pinCode);
    }

    /**
     * Needs a selected date that has slots; otherwise a toast appears and no sheet opens.
     */
    private void showTimeSlots() {
        Object date = dateSpinner.getSelectedItem();
        List<SlotObject> slots = date == null ? null : viewModel.getSlots((String) date);
        if (!Assert.isNonEmpty(slots)) {
            Toast.makeText(this, "No slots available on this date", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the sheet starts, because TimeSelectionBottomSheetUpdate reads this static
        // field when it opens.
        timeSelectionBottomSheetDataModel = TimeSelectionBottomSheetDataModel.getInstance()
                .setSlotList(slots)
                .setAnInterface(this);
        TimeSelectionBottomSheetUpdate.startTimeBottomSheet(this);
    }

    /**
     * The view model receives the slot's value and id, while the label shows the readable time.
     */
    @Override
    public void timeSelected(String time, String timeValue, Integer id) {
        viewModel.updateSlotTime(timeValue, id);
        timeTv.setText(time);
    }

    /**
     * The picker opens 30 years before today's date.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            // DatePicker months start at zero, so one is added; for example, 5 March 1994 arrives
            // as month 2 and becomes "05-03-1994".
            String date = String.format("%02d-%02d-%04d", dayOfMonth, month + 1, year);
            dobTv.setText(date);
            viewModel.updateDOB(date);
        }, calendar.get(Calendar.YEAR) - 30, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void moveToHRAScreen(SlotSelectionViewModel.HRAObject hra) {
        // The HRA comes first; once submitted, SurveyActivity reopens this screen for the same event.
        Intent intent = new Intent(this, SurveyActivity.class);
        // The survey id, event id and a flag to skip the result screen are passed to
        // SurveyActivity.
        intent.putExtra("ID", hra.getSurveyId());
        intent.putExtra("EVENT_ID", hra.getEventId());
        intent.putExtra("RESULT_TO_BE_SHOWN", false);
        // With no instructions, or with empty instruction text, the survey starts at once and this
        // screen closes.
        if (hra.getInstructions() == null || !Assert.isValid(hra.getInstructions().getText())) {
            startActivity(intent);
            finish();
            return;
        }
        String text = hra.getInstructions().getText();
        // The dialog cannot be cancelled, so the user must choose Start or Later, and either one
        // closes this screen.
        new AlertDialog.Builder(this)
                .setMessage(hra.getInstructions().isHtml() ? Html.fromHtml(text) : text)
                .setCancelable(false)
                .setPositiveButton("Start", (dialog, which) -> {
                    startActivity(intent);
                    finish();
                })
                .setNegativeButton("Later", (dialog, which) -> finish())
                .show();
    }

    /**
     * Forwards add and remove events from both test adapters to the view model, which republishes
     * the two lists.
     */
    @Override
    public void didAdditionalTestAddedOrRemoved(TestProfileDetail testProfileDetail, TestSelectedOrRemoved selectedOrRemoved) {
        viewModel.additionalTestsSelectedOrRemoved(testProfileDetail, selectedOrRemoved);
    }

    /**
     * Results with other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CheckupConfirmActivity.REQUEST_CODE && resultCode == RESULT_OK) {
            // Booked: the confirm screen has opened the status screen.
            finish();
        } else if (requestCode == LOCATION_REQUEST_CODE) {
            if (resultCode == RESULT_OK) loadData();
            else finish();
        }
    }

    /**
     * The loading dialog is always dismissed so its window does not outlive the activity.
     * Observers are disposed and the static sheet model cleared only when finishing, because after
     * a configuration change the view model is reused.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingDialog != null) loadingDialog.dismiss();
        if (isFinishing()) viewModel.disposeObservers();
        if (isFinishing()) timeSelectionBottomSheetDataModel = null;
    }
}
