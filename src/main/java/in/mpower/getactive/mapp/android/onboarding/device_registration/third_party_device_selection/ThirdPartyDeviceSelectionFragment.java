/*
 * Fragment that shows a radio group of third-party device options and, when the proceed button is
 * tapped, routes the checked option to one of three argument-free listeners. getInstance stores
 * these listeners in static fields, and every instance shares those fields. When a stored listener
 * is null, the fragment falls back to the activity-scoped DeviceRegistrationViewModel if that
 * object implements the needed interface. If neither source supplies a listener, the tap has no
 * effect.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.third_party_device_selection;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.device_registration.DeviceRegistrationViewModel;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.FitBitDeviceSelectionListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.GarminDeviceSelectionListener;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.MIBandSelectionListener;

public class ThirdPartyDeviceSelectionFragment extends Fragment {

    /**
     * Static, so each getInstance call replaces the listeners for every existing instance, and the
     * listeners stay referenced after the fragment is gone.
     */
    private static MIBandSelectionListener miBandSelectionListener;
    private static FitBitDeviceSelectionListener fitBitDeviceSelectionListener;
    private static GarminDeviceSelectionListener garminDeviceSelectionListener;

    /**
     * Sets the three shared listeners, then returns a new fragment without an arguments bundle.
     */
    public static ThirdPartyDeviceSelectionFragment getInstance(@NonNull MIBandSelectionListener miBandSelectionListener,
                                                                @NonNull FitBitDeviceSelectionListener fitBitDeviceSelectionListener,
                                                                @NonNull GarminDeviceSelectionListener garminDeviceSelectionListener) {
        ThirdPartyDeviceSelectionFragment.miBandSelectionListener = miBandSelectionListener;
        ThirdPartyDeviceSelectionFragment.fitBitDeviceSelectionListener = fitBitDeviceSelectionListener;
        ThirdPartyDeviceSelectionFragment.garminDeviceSelectionListener = garminDeviceSelectionListener;
        return new ThirdPartyDeviceSelectionFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so layout_ attributes on the layout's root
        // have no parent to build LayoutParams from and are ignored.
        View rootView = inflater.inflate(R.layout.layout_third_party_device_selection, null, false);
        initializeViews(rootView);
        return rootView;
    }

    private void initializeViews(@NonNull View rootView) {
        // The back arrow delegates to the host activity's own back handling.
        rootView.findViewById(R.id.back_iv).setOnClickListener((clickedView) -> getActivity().onBackPressed());

        final RadioGroup deviceSelectionRg = rootView.findViewById(R.id.third_party_choice_rg);

        final FloatingActionButtonWithProgressBar proceedFabp = rootView.findViewById(R.id.proceed_fabp);
        // The selection is read from the radio group at tap time rather than tracked through a
        // change listener. The loader is hidden before dispatch.
        proceedFabp.setOnClickListener((clickedView) -> {
            proceedFabp.hideLoader();
            handleDeviceSelection(deviceSelectionRg.getCheckedRadioButtonId());
        });
    }

    /**
     * Compares the checked id against the three option ids. With no option checked, RadioGroup
     * reports -1, which matches none, so the tap does nothing.
     */
    private void handleDeviceSelection(int checkedId) {
        if (R.id.mi_option_rb == checkedId) {
            // Prefers the static listener from getInstance and uses the host lookup only when that
            // field is null. If both are null, the selection is dropped.
            MIBandSelectionListener listener = miBandSelectionListener != null
                    ? miBandSelectionListener : findHostListener(MIBandSelectionListener.class);
            if (listener != null) listener.onMIBandOptionSelected();
        } else if (R.id.fitbit_option_rb == checkedId) {
            FitBitDeviceSelectionListener listener = fitBitDeviceSelectionListener != null
                    ? fitBitDeviceSelectionListener : findHostListener(FitBitDeviceSelectionListener.class);
            if (listener != null) listener.onFitBitDeviceOptionSelected();
        } else if (R.id.garmin_option_rb == checkedId) {
            GarminDeviceSelectionListener listener = garminDeviceSelectionListener != null
                    ? garminDeviceSelectionListener : findHostListener(GarminDeviceSelectionListener.class);
            if (listener != null) listener.onGarminDeviceOptionSelected();
        }
    }

    /**
     * Fetches the DeviceRegistrationViewModel scoped to the host activity, the same instance other
     * fragments of that activity receive. Returns it cast to the requested interface only if it
     * implements that interface, otherwise returns null. For example, a view model that implements
     * only MIBandSelectionListener yields null for the Garmin lookup.
     */
    @Nullable
    private <T> T findHostListener(@NonNull Class<T> type) {
        Object host = ViewModelProviders.of(getActivity()).get(DeviceRegistrationViewModel.class);
        return type.isInstance(host) ? type.cast(host) : null;
    }
}
