/*
 * Lets the user pick a height in feet and inches or in centimeters on a picker, stores it in the
 * UserData from the "user_data" argument and hands that data to the shared listener. onCreateView
 * reads the argument first and only then wires the views, because the prefill step reads userData.
 * The scaleType field is shared by the unit switch, the prefill and the proceed tap, and it
 * decides how the picker text is turned into a stored Height value.
 */
package in.mpower.getactive.mapp.android.onboarding.registration.height_selection;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.custom_views.HeightPickerView;
import in.mpower.getactive.mapp.android.onboarding.registration.RegistrationProceedActionListener;
import in.mpower.getactive.mapp.android.onboarding.registration.data.Height;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

public class HeightSelectionFragment extends Fragment {

	public static final String HEIGHT_SELECTION_SCREEN = "height_selection_screen";

	/**
	 * Static, so getInstance sets it for every instance of this fragment; it must be set before
	 * proceed is tapped.
	 */
	private static RegistrationProceedActionListener registrationProceedActionListener;

	public static HeightSelectionFragment getInstance(@NonNull RegistrationProceedActionListener registrationProceedActionListener) {
		HeightSelectionFragment.registrationProceedActionListener = registrationProceedActionListener;
		return new HeightSelectionFragment();
	}

	private UserData userData;
	/**
	 * Starts as FT_IN to match the feet default that is selected when the views are built.
	 */
	private Height.HeightUnit scaleType = Height.HeightUnit.FT_IN;

	/**
	 * These are the defaults the picker jumps to whenever the unit changes; the feet form uses the
	 * ' and " marks, as in 5'5".
	 */
	private final String SELECTED_HEIGHT_IN_FEET_AND_INCHES = "5'5\"";
	private final String SELECTED_HEIGHT_IN_CENTIMETERS = "160";

	@Override
	@Nullable
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_height_selection, container, false);
		handleArguments();
		initializeViews(view);
		return view;
	}

	private void initializeViews(@NonNull View view) {
		RadioGroup choiceRadioGroup = view.findViewById(R.id.height_selection_choice_rg);
		HeightPickerView heightPickerView = view.findViewById(R.id.height_pv);
		FloatingActionButtonWithProgressBar proceedFabp = view.findViewById(R.id.proceed_fabp);
		ImageView backIv = view.findViewById(R.id.back_iv);

		// Each unit switch resets the picker to that unit's default, so a height already chosen in
		// the other unit is not converted.
		choiceRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
			if (R.id.feet_rb == checkedId) {
				heightPickerView.setScaleType(HeightPickerView.ScaleType.FEET_INCHES);
				scaleType = Height.HeightUnit.FT_IN;
				heightPickerView.setSelection(SELECTED_HEIGHT_IN_FEET_AND_INCHES);
			} else {
				heightPickerView.setScaleType(HeightPickerView.ScaleType.CENTIMETERS);
				scaleType = Height.HeightUnit.CM;
				heightPickerView.setSelection(SELECTED_HEIGHT_IN_CENTIMETERS);
			}
		});

		proceedFabp.setOnClickListener(v -> {
			proceedFabp.hideLoader();
			if (scaleType.equals(Height.HeightUnit.FT_IN)) {
				// Turns the picker text into a space-separated pair, e.g. 5'5" becomes 5 5" and
				// then 5 5.
				String formattedHeight = heightPickerView.getSelectedHeight().replace("'", " ").replace("\"", "");
				userData.setHeight(new Height(formattedHeight, scaleType));
			} else {
				userData.setHeight(new Height(heightPickerView.getSelectedHeight(), scaleType));
			}
			registrationProceedActionListener.proceedWithUserData(userData, HEIGHT_SELECTION_SCREEN);
		});

		backIv.setOnClickListener(v -> getActivity().onBackPressed());

		// The default is set first; the prefill below overrides it when stored data exists.
		heightPickerView.setSelection(SELECTED_HEIGHT_IN_FEET_AND_INCHES);

		populateViewIfDataExist(heightPickerView);
	}

	private void handleArguments() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			userData = bundle.getParcelable("user_data");
		}
	}

	private void populateViewIfDataExist(@NonNull HeightPickerView heightPickerView) {
		if (userData != null && userData.getHeight() != null && Assert.isValid(userData.getHeight().getUnit())) {
			// The stored unit is a string compared with the enum name, so only CM selects
			// centimeters and any other valid unit is read as feet and inches.
			if (userData.getHeight().getUnit().equals(Height.HeightUnit.CM.name())) {
				heightPickerView.setScaleType(HeightPickerView.ScaleType.CENTIMETERS);
				scaleType = Height.HeightUnit.CM;
				heightPickerView.setSelection(userData.getHeight().getValue());
			} else {
				heightPickerView.setScaleType(HeightPickerView.ScaleType.FEET_INCHES);
				// Reverses the proceed format: 5 5 splits into two parts and becomes 5'5", while a
				// single part such as 6 becomes 6'.
				String[] feetInchesArray = userData.getHeight().getValue().split(" ");
				if (2 == feetInchesArray.length) {
					heightPickerView.setSelection(String.format("%s'%s\"", feetInchesArray[0], feetInchesArray[1]));
				} else {
					heightPickerView.setSelection(String.format("%s'", feetInchesArray[0]));
				}
			}
		}
	}
}
