/*
 * Runs the PIN step of pairing a scanned BLE device during onboarding. onCreateView builds a
 * DeviceWrapper from the static scan record and starts a DeviceConnector. The user's three digits
 * are joined and sent to that connector. When it reports ready, the device id and type go to
 * GetActiveDevicePairingViewModel together with the user data from the arguments. The view model's
 * LiveData outcomes return through observers set up in onCreate, which either show an error on
 * screen or disconnect and hand the result to the matching static listener, and the connector is
 * closed in onDestroyView.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.getactive_device_selection;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.device.ble.BLEDeviceManager;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEDeviceManagerFactory;
import in.mpower.getactive.mapp.android.activity.device.ble.BLEScanRecord;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceConnector;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceGATT;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceWrapper;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.device_registration.DeviceRegistrationViewModel;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.DeviceAlreadyInUseListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.DeviceCannotBeUsedWithEmailListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.EmailAlreadyRegisteredListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.RegistrationSuccessListener;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

import javax.annotation.Nonnull;

public class GetActiveDevicePairingFragment extends Fragment {

    /**
     * Read from the "user_data" argument in handleArguments and stays null if no arguments were
     * set; passed as is to the view model when the device is ready.
     */
    private UserData userData;

    private ImageView backIv;
    private TextView devicePairingTitle;
    private TextView devicePairingSubTitle;
    private TextView errorTv;
    private EditText digit1Et;
    private EditText digit2Et;
    private EditText digit3Et;
    private FloatingActionButtonWithProgressBar proceedFabp;

    private GetActiveDevicePairingViewModel getActiveDevicePairingViewModel;

    /**
     * These are static, so every instance shares the values from the most recent getInstance call.
     * getInstance must run before onCreateView, because startPairing reads scanRecord. A fragment
     * recreated in a new process calls it again in onCreate, with the record kept in
     * onSaveInstanceState and the host's DeviceRegistrationViewModel, which getInstance is always
     * given, as every listener.
     */
    private static BLEScanRecord scanRecord;
    private static RegistrationSuccessListener registrationSuccessListener;
    private static EmailAlreadyRegisteredListener emailAlreadyRegisteredListener;
    private static DeviceAlreadyInUseListener deviceAlreadyInUseListener;
    private static DeviceCannotBeUsedWithEmailListener deviceCannotBeUsedWithEmailListener;

    /**
     * Connector for the current view: created by startPairing, closed and cleared in
     * onDestroyView, and read by the PIN button, the ready callback and disconnectFromDevice.
     */
    private DeviceConnector bleDeviceConnector = null;

    /**
     * Only onReady acts; disconnects and bond success are ignored here, so this fragment reacts to
     * the device only once it is ready.
     */
    private DeviceConnector.Listener eventListener = new DeviceConnector.Listener() {

        @Override
        public void onReady() {

            // Reads the field at call time, so the callback works on whichever connector
            // startPairing created last.
            DeviceWrapper wrapper = bleDeviceConnector.getDeviceWrapper();

            DeviceDetails deviceDetails = wrapper.getDeviceDetails();

            // Hands the id and type to the view model; its outcome arrives later through the
            // LiveData observed in initializeViewModel.
            getActiveDevicePairingViewModel.handleDevicePairing(userData, deviceDetails.getDeviceId(), deviceDetails.getDeviceType());
        }

        @Override
        public void onDisconnect(int arg0) {
        }

        @Override
        public void onBondSuccess() {
        }
    };

    private static final String LOG_TAG = "DEVICE_PAIR";

    public GetActiveDevicePairingFragment() {
    }

    /**
     * Stores the record and listeners in the static fields before returning a bare instance; it
     * sets no arguments, so the "user_data" bundle has to be supplied separately for
     * handleArguments to find it.
     */
    public static GetActiveDevicePairingFragment getInstance(@NonNull BLEScanRecord scanRecord,
                                                             @NonNull RegistrationSuccessListener registrationSuccessListener,
                                                             @Nonnull EmailAlreadyRegisteredListener emailAlreadyRegisteredListener,
                                                             @Nonnull DeviceAlreadyInUseListener deviceAlreadyInUseListener,
                                                             @Nonnull DeviceCannotBeUsedWithEmailListener deviceCannotBeUsedWithEmailListener) {
        GetActiveDevicePairingFragment.scanRecord = scanRecord;
        GetActiveDevicePairingFragment.registrationSuccessListener = registrationSuccessListener;
        GetActiveDevicePairingFragment.emailAlreadyRegisteredListener = emailAlreadyRegisteredListener;
        GetActiveDevicePairingFragment.deviceAlreadyInUseListener = deviceAlreadyInUseListener;
        GetActiveDevicePairingFragment.deviceCannotBeUsedWithEmailListener = deviceCannotBeUsedWithEmailListener;
        return new GetActiveDevicePairingFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null static record means the class was loaded afresh, so the record is rebuilt from
        // the keys written by onSaveInstanceState and the listeners are taken from the activity's
        // view model; otherwise the values from the last getInstance call are kept.
        if (null == scanRecord) {
            // The device type was saved by its common name and is looked up again through
            // BLEDeviceManagerFactory.
            BLEScanRecord record = new BLEScanRecord(savedInstanceState.getParcelable("scan_device"),
                    BLEDeviceManagerFactory.getInstance().getDeviceType(savedInstanceState.getString("scan_device_type")),
                    savedInstanceState.getString("scan_display_name"));
            record.setRSSI(savedInstanceState.getInt("scan_rssi"));
            DeviceRegistrationViewModel host = ViewModelProviders.of(getActivity()).get(DeviceRegistrationViewModel.class);
            getInstance(record, host, host, host, host);
        }
        // Observers are registered once per fragment, so a recreated view gets no held result again.
        initializeViewModel();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the four scan record parts under the keys onCreate reads back; the type is stored
        // as its common-name string.
        outState.putParcelable("scan_device", scanRecord.getDevice());
        outState.putString("scan_device_type", scanRecord.getDevicetype().getCommmonName());
        outState.putString("scan_display_name", scanRecord.getDisplayName());
        outState.putInt("scan_rssi", scanRecord.getRSSI());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_getactive_device_pin_verfication, null, false);

        // The observers from onCreate deliver only once started, after the views they use exist.
        initializeViews(rootView);

        // Runs before startPairing, so userData is already set when the connector starts.
        handleArguments();

        // Each new view starts a fresh connection attempt, since onDestroyView closed the previous
        // connector.
        startPairing();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing here ties the BLE connection to the view's lifetime; nulling the field lets
        // startPairing and disconnectFromDevice see there is no live connector.
        if (bleDeviceConnector != null) {
            bleDeviceConnector.close();
            bleDeviceConnector = null;
        }
    }

    private void initializeViews(@NonNull View rootView) {
        backIv = rootView.findViewById(R.id.back_iv);
        proceedFabp = rootView.findViewById(R.id.proceed_fabp);

        // Navigates back first, then drops the GATT link; the connector itself is closed only in
        // onDestroyView.
        backIv.setOnClickListener(v -> {
            getActivity().onBackPressed();
            disconnectFromDevice();
        });

        digit1Et = rootView.findViewById(R.id.pin_digit_1_et);
        digit2Et = rootView.findViewById(R.id.pin_digit_2_et);
        digit3Et = rootView.findViewById(R.id.pin_digit_3_et);

        devicePairingTitle = rootView.findViewById(R.id.device_pin_entering_title_tv);
        devicePairingSubTitle = rootView.findViewById(R.id.device_pin_entering_sub_title_tv);
        errorTv = rootView.findViewById(R.id.error_tv);

        proceedFabp.setOnClickListener(v -> {

            // Joins the trimmed fields in order, e.g. "4", " 7", "2" gives "472".
            String pin = String.format("%s%s%s", digit1Et.getText().toString().trim(), digit2Et.getText().toString().trim(), digit3Et.getText().toString().trim());

            // Checking the PIN is left to the connector; the error text is cleared at once so an
            // old message does not stay up while the new PIN is checked.
            bleDeviceConnector.validatePin(pin);

            hideErrorMessage();
        });

        digit1Et.addTextChangedListener(firstInputWatcher);
        digit2Et.addTextChangedListener(secondInputWatcher);
        digit3Et.addTextChangedListener(thirdInputWatcher);

        // Sets the button's initial state from the fields' current contents.
        checkAndEnableOrDisableProceedButton();
    }

    private void initializeViewModel() {

        // Scoped to this fragment, so the view model and its LiveData outlive view recreation; the
        // observers use the fragment as owner and are added once, from onCreate.
        getActiveDevicePairingViewModel = ViewModelProviders.of(this).get(GetActiveDevicePairingViewModel.class);

        getActiveDevicePairingViewModel.getUnableToProcessRequestLiveData().observe(this, unableToProcessRequest -> {
            // Only a true value shows the message; null and false are ignored.
            if (null != unableToProcessRequest) {
                if (unableToProcessRequest) {
                    showErrorMessage("Unable to process request");
                }
            }
        });

        getActiveDevicePairingViewModel.getUnexpectedErrorLiveData().observe(this, message -> {
            if (null != message) {
                showErrorMessage(message);
            }
        });

        getActiveDevicePairingViewModel.getInternetNotAvailableLiveData().observe(this, b -> {
            if (b != null) {
                if (b) {
                    showErrorMessage(getString(R.string.no_internet_connection));
                }
            }
        });

        // Each failure outcome below disconnects the GATT link before handing the data to its
        // listener, so the device is released before the host moves on.
        getActiveDevicePairingViewModel.getDeviceAlreadyInUseLiveData().observe(this, deviceAlreadyInUseData -> {
            if (null != deviceAlreadyInUseData) {
                disconnectFromDevice();
                deviceAlreadyInUseListener.onDeviceAlreadyInUse(deviceAlreadyInUseData);
            }
        });

        getActiveDevicePairingViewModel.getDeviceCannotBeUsedWithTheEmailLiveData().observe(this, deviceAlreadyInUseData -> {
            if (null != deviceAlreadyInUseData) {
                disconnectFromDevice();
                deviceCannotBeUsedWithEmailListener.onDeviceCannotBeUsedWithEmail(deviceAlreadyInUseData);
            }
        });

        getActiveDevicePairingViewModel.getEmailAlreadyRegisteredLiveData().observe(this, emailAlreadyRegisteredData -> {
            if (null != emailAlreadyRegisteredData) {
                disconnectFromDevice();
                emailAlreadyRegisteredListener.onEmailAlreadyRegistered(emailAlreadyRegisteredData);
            }
        });

        // Success does not disconnect; the connector stays open until onDestroyView closes it.
        getActiveDevicePairingViewModel.getRegistrationSuccessfulLiveData().observe(this, registrationSuccessData -> {
            if (null != registrationSuccessData) {

                registrationSuccessListener.onSuccessfulRegistration(registrationSuccessData);
            }
        });
    }

    private void handleArguments() {
        Bundle bundle = getArguments();
        if (null != bundle) {
            userData = bundle.getParcelable("user_data");
        }
    }

    /**
     * Builds DeviceDetails from the scan record (address, display name, type name, capabilities),
     * wraps it with the device, RSSI and type, and lets the device type create its own connector;
     * any connector already held is closed first, and the listener is attached before startProcess
     * is called.
     */
    private void startPairing() {
        DeviceWrapper wrapper;

        DeviceDetails dd = new DeviceDetails();
        dd.setDeviceAddress(scanRecord.getDevice().getAddress());
        dd.setDeviceName(scanRecord.getDisplayName());
        dd.setDeviceType(scanRecord.getDevicetype().getCommmonName());
        dd.setDeviceCapabilities(scanRecord.getDevicetype().getDeviceCapabilities());

        wrapper = new DeviceWrapper(
                scanRecord.getDevice(),
                scanRecord.getRSSI(),
                scanRecord.getDevicetype(),
                dd
        );

        GALogger.info(LOG_TAG, "Adding device w/ address=" + wrapper.getDeviceDetails().getDeviceAddress());

        if (bleDeviceConnector != null) {
            GALogger.detail(LOG_TAG, "Closing previuos BLEDeviceConnector");
            bleDeviceConnector.close();

        }

        bleDeviceConnector = wrapper.getDeviceType().createDeviceConnector(getActivity(), wrapper);
        bleDeviceConnector.setEventListner(eventListener);
        bleDeviceConnector.startProcess(false);
        GALogger.debug(LOG_TAG, "Got a DeviceConnector Instance");
    }

    /**
     * Moves focus to the second field once the first has any text, then rechecks the button;
     * deleting text does not move focus back.
     */
    private TextWatcher firstInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            if (!digit1Et.getText().toString().isEmpty()) {

                looseFocus(digit1Et);
                giveFocus(digit2Et);
            }

            checkAndEnableOrDisableProceedButton();
        }
    };

    /**
     * Same pattern, moving focus on to the third field.
     */
    private TextWatcher secondInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            if (!digit2Et.getText().toString().isEmpty()) {

                giveFocus(digit3Et);
                looseFocus(digit2Et);
            }

            checkAndEnableOrDisableProceedButton();
        }
    };

    /**
     * The last field moves no focus; it only rechecks the button.
     */
    private TextWatcher thirdInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkAndEnableOrDisableProceedButton();
        }
    };

    /**
     * Swaps the title and subtitle for the error text (INVISIBLE keeps their space in the layout),
     * stops the button's loader, and through enableInputs re-enables the back button, the third
     * digit field and the proceed button.
     */
    private void showErrorMessage(@Nonnull String message) {

        errorTv.setText(message);

        errorTv.setVisibility(View.VISIBLE);

        devicePairingTitle.setVisibility(View.INVISIBLE);
        devicePairingSubTitle.setVisibility(View.INVISIBLE);

        proceedFabp.hideLoader();
        enableInputs();
    }

    /**
     * Uses GONE for the error and makes the titles visible again, the reverse of showErrorMessage;
     * the loader and input states are left alone.
     */
    private void hideErrorMessage() {
        errorTv.setVisibility(View.GONE);

        devicePairingTitle.setVisibility(View.VISIBLE);
        devicePairingSubTitle.setVisibility(View.VISIBLE);
    }

    private void enableInputs() {
        backIv.setEnabled(true);
        digit3Et.setEnabled(true);
        proceedFabp.setEnabled(true);
    }

    private void giveFocus(@NonNull EditText editText) {
        editText.requestFocus();
    }

    private void looseFocus(@NonNull EditText editText) {
        editText.clearFocus();
    }

    /**
     * Enables the button and gives it the yellow colour only when all three fields have text; any
     * empty field disables it and gives it the background colour.
     */
    private void checkAndEnableOrDisableProceedButton() {
        if (!digit1Et.getText().toString().trim().isEmpty() &&
                !digit2Et.getText().toString().trim().isEmpty() &&
                !digit3Et.getText().toString().isEmpty()) {
            proceedFabp.setEnabled(true);
            proceedFabp.setFloatingActionButtonBackgroundColor(getResources().getColor(R.color.on_boarding_yellow));
        } else {
            proceedFabp.setEnabled(false);
            proceedFabp.setFloatingActionButtonBackgroundColor(getResources().getColor(R.color.background_for_on_boarding_screens));
        }
    }

    /**
     * Walks connector, manager and GATT, stopping at the first null, and only disconnects the GATT
     * link; the connector is not closed, so onDestroyView still owns that step.
     */
    private void disconnectFromDevice() {

        if (null != bleDeviceConnector) {
            BLEDeviceManager bleDeviceManager = bleDeviceConnector.getBleDeviceManager();

            if (null != bleDeviceManager) {

                DeviceGATT deviceGATT = bleDeviceManager.getDeviceGATT();

                if (null != deviceGATT) {

                    deviceGATT.disconnect();
                }
            }
        }
    }
}
