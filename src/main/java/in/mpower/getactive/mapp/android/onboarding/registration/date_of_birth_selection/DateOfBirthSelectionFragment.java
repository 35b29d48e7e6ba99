/*
 * Shows an age-range picker during registration, built from code and description pairs stored as
 * JSON in shared preferences. On proceed it writes the chosen code into the UserData received as
 * the "user_data" argument and hands that object to the registration listener. onCreateView loads
 * the list first, then reads the argument, then wires the views: the picker's labels and its
 * preselection both depend on the list, and the preselection also depends on the user data. Picker
 * positions map one to one to list positions, which is how a selected index turns back into a
 * code.
 */
package in.mpower.getactive.mapp.android.onboarding.registration.date_of_birth_selection;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.dataModel.AgeRangeDisplayInfo;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.custom_views.ValuePicker;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.UserCheckResponse;
import in.mpower.getactive.mapp.android.onboarding.registration.RegistrationProceedActionListener;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

import java.util.ArrayList;
import java.util.List;

public class DateOfBirthSelectionFragment extends Fragment {
    private UserData userData;
    public static final String DATE_OF_BIRTH_SELECTION_SCREEN = "date_of_birth_screen";
    /**
     * Static, so every instance calls whichever listener was passed to the most recent getInstance
     * call.
     */
    private static RegistrationProceedActionListener registrationProceedActionListener;
    /**
     * Starts empty and stays empty if no stored JSON is found, in which case the picker gets no
     * entries.
     */
    private List<AgeRangeDisplayInfo> infoList = new ArrayList<>();

    public static DateOfBirthSelectionFragment getInstance(@NonNull RegistrationProceedActionListener listener) {
        registrationProceedActionListener = listener;
        return new DateOfBirthSelectionFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_date_of_birth_selection, null, false);
        this.loadAgeRangeList();
        this.handleArguments();
        this.initializeViews(view);
        return view;
    }

    private void handleArguments() {
        Bundle args = getArguments();
        if (args != null) {
            userData = args.getParcelable("user_data");
        }
    }

    private void initializeViews(@NonNull View rootView) {
        final ValuePicker valuePicker = rootView.findViewById(R.id.date_of_birth_dpv);
        valuePicker.setData(this.getDescList());
        FloatingActionButtonWithProgressBar actionButtonWithProgressBar = rootView.findViewById(R.id.proceed_fabp);
        // userData comes only from the "user_data" argument, so this handler needs that argument
        // to have been set before the button is tapped.
        actionButtonWithProgressBar.setOnClickListener(v -> {
            actionButtonWithProgressBar.hideLoader();
            userData.setAgeRange(getSelectedCode(valuePicker));
            registrationProceedActionListener.proceedWithUserData(userData, DATE_OF_BIRTH_SELECTION_SCREEN);
        });

        rootView.findViewById(R.id.back_iv).setOnClickListener(v -> getActivity().onBackPressed());

        populateViewsIfDataExist(valuePicker);
    }

    /**
     * Returns null for an index outside the list, for example a negative index or any index when
     * the list is empty, and the age range is then set to null.
     */
    private String getSelectedCode(ValuePicker valuePicker) {
        int index = valuePicker.getSelectedDataIndex();
        if (index < 0 || index >= this.infoList.size()) {
            return null;
        }
        return this.infoList.get(index).getCode();
    }

    @NonNull
    private String[] getDescList() {
        String[] descList = new String[this.infoList.size()];
        for (int i = 0; i < descList.length; i++) {
            descList[i] = this.infoList.get(i).getDescription();
        }
        return descList;
    }

    /**
     * Preselects the stored age range by translating its code into a description. A code that
     * matches no list entry leaves the picker at its default.
     */
    private void populateViewsIfDataExist(@NonNull ValuePicker valuePicker) {
        if (userData != null && Assert.isValid(userData.getAgeRange())) {
            String description = getSelectedDesc();
            if (description == null) {
                return;
            }
            valuePicker.setSelection(description);
        }
    }

    @Nullable
    private String getSelectedDesc() {
        for (AgeRangeDisplayInfo info : this.infoList) {
            if (info.getCode().equals(userData.getAgeRange())) {
                return info.getDescription();
            }
        }
        return null;
    }

    private void loadAgeRangeList() {
        String checkUserStringInfo = getActivity().getSharedPreferences("onboarding_preference", Context.MODE_PRIVATE)
                .getString("password_setting_string", null);
        if (checkUserStringInfo == null || checkUserStringInfo.isEmpty()) {
            return;
        }
        UserCheckResponse userCheckResponse = new Gson().fromJson(checkUserStringInfo, UserCheckResponse.class);
        infoList = userCheckResponse.getAgeRangeList();
    }
}
