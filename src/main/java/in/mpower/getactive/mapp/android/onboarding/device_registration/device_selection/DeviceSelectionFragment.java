/*
 * Lets the user pick a device type during registration and routes the choice. The GetActive and
 * third-party options call their listeners at once, while the phone option starts a registration
 * request in DeviceSelectionViewModel and waits for its LiveData. The six listeners are static
 * fields set by getInstance, so every instance shares them and they outlive any one fragment.
 * Arguments decide which of two layouts is inflated, whether the screen opens in the
 * device-already-in-use state, and which UserData goes with the phone request. Each view model
 * result either shows an error on this screen or goes to the listener for the next step.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.device_selection;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.IOUtils;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.device_registration.DeviceRegistrationViewModel;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.DeviceAlreadyInUseListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.DeviceCannotBeUsedWithEmailListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.EmailAlreadyRegisteredListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.GetActiveDeviceSelectionListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.RegistrationSuccessListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.ThirdPartyDeviceSelectionListener;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

import javax.annotation.Nonnull;

@SuppressWarnings("FieldCanBeLocal")
public class DeviceSelectionFragment extends Fragment {
    private ImageView backIv;
    private RadioGroup chooseDeviceRg;
    private TextView chooseDeviceTitleTv;
    private TextView chooseDeviceSubTitleTv;
    private TextView errorTv;
    private FloatingActionButtonWithProgressBar proceedFabp;
    private DeviceSelectionViewModel deviceSelectionViewModel;
    private UserData userData;
    /**
     * Static: a later getInstance call replaces the listeners seen by every existing instance.
     */
    private static GetActiveDeviceSelectionListener getActiveDeviceSelectionListener;
    private static ThirdPartyDeviceSelectionListener thirdPartyDeviceSelectionListener;
    private static RegistrationSuccessListener registrationSuccessListener;
    private static EmailAlreadyRegisteredListener emailAlreadyRegisteredListener;
    private static DeviceAlreadyInUseListener deviceAlreadyInUseListener;
    private static DeviceCannotBeUsedWithEmailListener deviceCannotBeUsedWithEmailListener;
    /**
     * Stays false when there are no arguments, which selects the layout without the GetActive
     * option; with arguments but no key it becomes true.
     */
    private boolean shouldShowGetActiveDeviceOption = false;
    /**
     * When true, the title and error text change at view creation and hideErrorMessage keeps the
     * sub-title hidden.
     */
    private boolean isDeviceAlreadyInUseFlow = false;

    public static DeviceSelectionFragment getInstance(@NonNull GetActiveDeviceSelectionListener getActiveDeviceSelectionListener,
                                                      @NonNull ThirdPartyDeviceSelectionListener thirdPartyDeviceSelectionListener,
                                                      @NonNull RegistrationSuccessListener registrationSuccessListener,
                                                      @Nonnull EmailAlreadyRegisteredListener emailAlreadyRegisteredListener,
                                                      @Nonnull DeviceAlreadyInUseListener deviceAlreadyInUseListener,
                                                      @Nonnull DeviceCannotBeUsedWithEmailListener deviceCannotBeUsedWithEmailListener) {
        DeviceSelectionFragment.getActiveDeviceSelectionListener = getActiveDeviceSelectionListener;
        DeviceSelectionFragment.thirdPartyDeviceSelectionListener = thirdPartyDeviceSelectionListener;
        DeviceSelectionFragment.registrationSuccessListener = registrationSuccessListener;
        DeviceSelectionFragment.emailAlreadyRegisteredListener = emailAlreadyRegisteredListener;
        DeviceSelectionFragment.deviceAlreadyInUseListener = deviceAlreadyInUseListener;
        DeviceSelectionFragment.deviceCannotBeUsedWithEmailListener = deviceCannotBeUsedWithEmailListener;
        return new DeviceSelectionFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == registrationSuccessListener) {
            // Recreated after process death: getInstance sets the host's view model as every listener.
            DeviceRegistrationViewModel host = ViewModelProviders.of(getActivity()).get(DeviceRegistrationViewModel.class);
            // The returned instance is discarded; only the static assignments inside getInstance
            // matter here.
            getInstance(host, host, host, host, host, host);
        }
        // Observers are registered once per fragment, so a recreated view gets no held result again.
        initializeViewModel();
    }

    @Override
    public
    @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must run before getLayout, which reads shouldShowGetActiveDeviceOption.
        handleArguments();
        View view = inflater.inflate(getLayout(), null, false);
        initializeViews(view);
        return view;
    }

    private void handleArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            shouldShowGetActiveDeviceOption = arguments.getBoolean("should_show_getactive_option", true);
            isDeviceAlreadyInUseFlow = arguments.getBoolean("device_already_in_use_flow", false);
            // Needed by the phone option, which reads the auth token from it.
            userData = arguments.getParcelable("user_data");
        }
    }

    @LayoutRes
    private int getLayout() {
        // chooseDeviceSubTitleTv is null-checked at every use, since findViewById returns null
        // when the inflated layout has no such view.
        return shouldShowGetActiveDeviceOption ?
                R.layout.layout_device_selection_with_getactive_option :
                R.layout.layout_device_selection_without_getactive_option;
    }

    private void initializeViews(@NonNull View view) {
        backIv = view.findViewById(R.id.back_iv);
        chooseDeviceTitleTv = view.findViewById(R.id.choose_device_title_tv);
        chooseDeviceSubTitleTv = view.findViewById(R.id.choose_device_sub_title_tv);
        errorTv = view.findViewById(R.id.error_tv);
        proceedFabp = view.findViewById(R.id.proceed_fabp);
        chooseDeviceRg = view.findViewById(R.id.choose_device_rg);
        proceedFabp.setOnClickListener(clickedView -> {
            // Clears any loader and error left from an earlier attempt before routing the new
            // choice.
            proceedFabp.hideLoader();
            hideErrorMessage();
            // RadioGroup returns -1 when nothing is checked; -1 matches no branch, so such a tap
            // only clears the error.
            int selectedDevice = chooseDeviceRg.getCheckedRadioButtonId();
            handleDeviceSelection(selectedDevice);
        });
        // Back goes through the activity, so its back handling decides which screen comes next.
        backIv.setOnClickListener(clickedView -> getActivity().onBackPressed());
        checkIfDeviceAlreadyInUseFlowAndShowMessageAccordingly();
    }

    private void initializeViewModel() {
        // Fragment-scoped; the phone request and its results belong to this screen only.
        deviceSelectionViewModel = ViewModelProviders.of(this).get(DeviceSelectionViewModel.class);
        deviceSelectionViewModel.getUnableToProcessRequestLiveData().observe(this, unableToProcessRequest -> {
            if (unableToProcessRequest != null && unableToProcessRequest) {
                showErrorMessage("Unable to process request");
            }
        });
        deviceSelectionViewModel.getUnexpectedErrorLiveData().observe(this, errorMessage -> {
            if (errorMessage != null) {
                showErrorMessage(errorMessage);
            }
        });
        deviceSelectionViewModel.getInternetNotAvailableLiveData().observe(this, internetNotAvailable -> {
            if (internetNotAvailable != null && internetNotAvailable) {
                showErrorMessage(getString(R.string.no_internet_connection));
            }
        });
        // Each non-null result goes to the matching static listener; null values are ignored.
        deviceSelectionViewModel.getDeviceAlreadyInUseLiveData().observe(this, userDataDevicePair -> {
            if (userDataDevicePair != null) {
                deviceAlreadyInUseListener.onDeviceAlreadyInUse(userDataDevicePair);
            }
        });
        deviceSelectionViewModel.getDeviceCannotBeUsedWithTheEmailLiveData().observe(this, triplet -> {
            if (triplet != null) {
                deviceCannotBeUsedWithEmailListener.onDeviceCannotBeUsedWithEmail(triplet);
            }
        });
        deviceSelectionViewModel.getEmailAlreadyRegisteredLiveData().observe(this, userDataDevicePair -> {
            if (userDataDevicePair != null) {
                emailAlreadyRegisteredListener.onEmailAlreadyRegistered(userDataDevicePair);
            }
        });
        deviceSelectionViewModel.getRegistrationSuccessfulLiveData().observe(this, genTokenResp -> {
            if (genTokenResp != null) {
                registrationSuccessListener.onSuccessfulRegistration(genTokenResp);
            }
        });
    }

    private void handleDeviceSelection(@IdRes int selectedDevice) {
        // Only the phone branch waits for a result; the other two hand over at once and leave the
        // screen's state unchanged.
        if (R.id.getactive_device_rb == selectedDevice) {
            getActiveDeviceSelectionListener.onGetActiveDeviceOptionSelected();
        } else if (R.id.third_party_rb == selectedDevice) {
            thirdPartyDeviceSelectionListener.onThirdPartyDeviceOptionSelected();
            // Stores a false flag through IOUtils after the third-party listener has already run.
            IOUtils.setIsThirdPartyDeviceRegistrationFollowiingOldFlow(false, getContext());
        } else if (R.id.phone_rb == selectedDevice) {
            // The loader and disabled inputs stay until an error observer calls showErrorMessage;
            // the success and hand-off results go to listeners without re-enabling them.
            proceedFabp.showLoader();
            disableInputs();
            // The user's auth token becomes the client token in the device details built by the
            // view model.
            deviceSelectionViewModel.handlePhoneSelection(userData, userData.getAuthInfo().getToken());
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the title's space, so other views do not move. Inputs are
     * re-enabled and the loader is hidden after a failed phone request.
     */
    private void showErrorMessage(@NonNull String errorMessage) {
        errorTv.setText(errorMessage);
        errorTv.setVisibility(View.VISIBLE);
        chooseDeviceTitleTv.setVisibility(View.INVISIBLE);
        if (chooseDeviceSubTitleTv != null) {
            chooseDeviceSubTitleTv.setVisibility(View.INVISIBLE);
        }
        proceedFabp.hideLoader();
        enableInputs();
    }

    private void hideErrorMessage() {
        errorTv.setVisibility(View.GONE);
        chooseDeviceTitleTv.setVisibility(View.VISIBLE);
        // In the device-already-in-use flow the sub-title stays hidden even after an error clears,
        // matching the state set when the view was built.
        if (chooseDeviceSubTitleTv != null && !isDeviceAlreadyInUseFlow) {
            chooseDeviceSubTitleTv.setVisibility(View.VISIBLE);
        }
        proceedFabp.hideLoader();
    }

    private void disableInputs() {
        backIv.setEnabled(false);
        chooseDeviceRg.setEnabled(false);
        proceedFabp.setEnabled(false);
    }

    private void enableInputs() {
        backIv.setEnabled(true);
        chooseDeviceRg.setEnabled(true);
        proceedFabp.setEnabled(true);
    }

    /**
     * Runs each time the view is built, so the flow's title and message come back after
     * recreation; here the error shows without hiding the title.
     */
    private void checkIfDeviceAlreadyInUseFlowAndShowMessageAccordingly() {
        if (isDeviceAlreadyInUseFlow) {
            chooseDeviceTitleTv.setText(getString(R.string.choose_another_device_title));
            errorTv.setText(getString(R.string.device_already_registered_message));
            errorTv.setVisibility(View.VISIBLE);
            if (chooseDeviceSubTitleTv != null) {
                chooseDeviceSubTitleTv.setVisibility(View.INVISIBLE);
            }
        }
    }
}
