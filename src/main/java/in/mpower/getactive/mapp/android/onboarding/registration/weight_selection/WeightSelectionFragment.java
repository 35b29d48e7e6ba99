/*
 * Weight step of registration. It reads UserData from the arguments and lets a radio group switch
 * the weight machine between kilograms and pounds. On proceed, it stores the machine's current
 * reading with the matching unit in UserData and passes the object on under this screen's tag. If
 * the stored weight is in pounds, the pound scale is restored when the view is built.
 */
package in.mpower.getactive.mapp.android.onboarding.registration.weight_selection;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.custom_views.WeightMachineView;
import in.mpower.getactive.mapp.android.onboarding.registration.RegistrationProceedActionListener;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;
import in.mpower.getactive.mapp.android.onboarding.registration.data.Weight;

/**
 * Last registration step: the weight, in kilograms or pounds, set with the weight machine's plus
 * and minus buttons.
 */
public class WeightSelectionFragment extends Fragment {

    /**
     * Tag sent with proceedWithUserData so the listener knows which step finished.
     */
    public static final String WEIGHT_SELECTION_SCREEN = "weight_selection_screen";

    /**
     * Shared by every instance, like the other registration steps; the latest getInstance wins.
     */
    private static RegistrationProceedActionListener registrationProceedActionListener;

    /**
     * Taken from the arguments and changed in place when the user proceeds.
     */
    private UserData userData;

    public static WeightSelectionFragment getInstance(@NonNull RegistrationProceedActionListener listener) {
        registrationProceedActionListener = listener;
        return new WeightSelectionFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_weight_selection, container, false);
        // Arguments are read before the views because initializeViews needs userData to restore
        // the unit.
        handleArguments();
        initializeViews(view);
        return view;
    }

    private void handleArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Stays null when the bundle has no "user_data" entry.
            userData = bundle.getParcelable("user_data");
        }
    }

    private void initializeViews(@NonNull View view) {
        RadioGroup choiceRadioGroup = view.findViewById(R.id.weight_selection_choice_rg);
        WeightMachineView weightMachineView = view.findViewById(R.id.weight_machine_view);
        FloatingActionButtonWithProgressBar proceedFabp = view.findViewById(R.id.proceed_fabp);

        // Registered before the stored-unit check at the end of this method, so ticking the pound
        // button there also switches the machine to pounds. Any id other than pound_rb means
        // kilograms.
        choiceRadioGroup.setOnCheckedChangeListener((group, checkedId) ->
                weightMachineView.setScaleType(R.id.pound_rb == checkedId ?
                        WeightMachineView.ScaleType.POUND : WeightMachineView.ScaleType.KILOGRAM));

        proceedFabp.setOnClickListener(v -> {
            proceedFabp.hideLoader();
            // The unit follows the machine's current scale, not the radio group, so both stay in
            // step through the listener above.
            Weight.WeightUnit unit = WeightMachineView.ScaleType.POUND.equals(weightMachineView.getScaleType()) ?
                    Weight.WeightUnit.LB : Weight.WeightUnit.KG;
            // The value text is whatever getCurrentWeight reports, stored together with LB or KG.
            userData.setWeight(new Weight(weightMachineView.getCurrentWeight(), unit));
            registrationProceedActionListener.proceedWithUserData(userData, WEIGHT_SELECTION_SCREEN);
        });

        view.findViewById(R.id.back_iv).setOnClickListener(v -> getActivity().onBackPressed());

        // A stored weight in pounds brings back the pound scale.
        if (userData != null && userData.getWeight() != null
                && Weight.WeightUnit.LB.name().equals(userData.getWeight().getUnit())) {
            ((RadioButton) view.findViewById(R.id.pound_rb)).setChecked(true);
        }
    }
}
