/*
 * Lets the user pick male, female or other during registration and stores the choice as "M", "F"
 * or "O" in the UserData passed in the "user_data" argument. It then hands that object to the
 * registration listener, tagged with this screen's name. The argument is read before the views are
 * wired, so a previously stored gender can precheck the matching radio button. getSelectedGender
 * and populateViewsIfDataExist are inverse mappings between button IDs and codes.
 */
package in.mpower.getactive.mapp.android.onboarding.registration.gender_selection;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.registration.RegistrationProceedActionListener;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

public class GenderSelectionFragment extends Fragment {
    private UserData userData;
    public static final String GENDER_SELECTION_SCREEN = "gender_selection_screen";
    /**
     * Static, so every instance uses the listener from the latest getInstance call.
     */
    private static RegistrationProceedActionListener registrationProceedActionListener;

    public static GenderSelectionFragment getInstance(@NonNull RegistrationProceedActionListener listener) {
        registrationProceedActionListener = listener;
        return new GenderSelectionFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_gender_selection, null, false);
        handleArguments();
        initializeViews(view);
        return view;
    }

    private void handleArguments() {
        Bundle args = getArguments();
        if (args != null) {
            userData = args.getParcelable("user_data");
        }
    }

    private void initializeViews(@NonNull View rootView) {
        FloatingActionButtonWithProgressBar actionButtonWithProgressBar = rootView.findViewById(R.id.proceed_fabp);
        RadioGroup radioGroup = rootView.findViewById(R.id.gender_rg);
        // The handler relies on userData from the "user_data" argument being present when the
        // button is tapped.
        actionButtonWithProgressBar.setOnClickListener(v -> {
            actionButtonWithProgressBar.hideLoader();
            userData.setGender(getSelectedGender(radioGroup.getCheckedRadioButtonId()));
            registrationProceedActionListener.proceedWithUserData(userData, GENDER_SELECTION_SCREEN);
        });

        rootView.findViewById(R.id.back_iv).setOnClickListener(v -> getActivity().onBackPressed());

        populateViewsIfDataExist(rootView);
    }

    /**
     * Any valid code other than "M" or "F" checks the other button, so "O" and unexpected values
     * alike show as other.
     */
    private void populateViewsIfDataExist(View rootView) {
        if (userData != null && Assert.isValid(userData.getGender())) {
            String gender = userData.getGender();
            RadioButton maleRb = rootView.findViewById(R.id.male_rb);
            RadioButton femaleRb = rootView.findViewById(R.id.female_rb);
            RadioButton otherRb = rootView.findViewById(R.id.other_rb);
            if (gender.equals("M")) {
                maleRb.setChecked(true);
            } else if (gender.equals("F")) {
                femaleRb.setChecked(true);
            } else {
                otherRb.setChecked(true);
            }
        }
    }

    /**
     * Starts from "O", so a group with nothing checked, or any ID other than the male and female
     * buttons, yields other.
     */
    private String getSelectedGender(int checkedId) {
        String gender = "O";
        if (R.id.male_rb == checkedId) {
            gender = "M";
        } else if (R.id.female_rb == checkedId) {
            gender = "F";
        }
        return gender;
    }
}
