/*
 * Sets the order of registration steps. proceedWithUserData maps the finished screen's key to a
 * move method. Each move method may fill a field from stored suggestions and, when the suggestion
 * action is SKIP, chain to the next move without showing that screen. The first screen that is not
 * skipped gets its data posted to the LiveData named for the screen before it, which the activity
 * observes. Until setUserCheckResponse is called, suggestions stay null and no step is skipped.
 */
package in.mpower.getactive.mapp.android.onboarding.registration;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.RegFieldSuggestions;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.UserCheckResponse;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;

public class RegistrationViewModel extends ViewModel
        implements RegistrationProceedActionListener {

    /**
     * Each stream carries the user data once a step finishes; setValue must be called on the main
     * thread.
     */
    private MutableLiveData<UserData> registrationFormScreenLiveData = new MutableLiveData<>();

    private MutableLiveData<UserData> dateOfBirthScreenLiveData = new MutableLiveData<>();

    private MutableLiveData<UserData> genderScreenLiveData = new MutableLiveData<>();

    private MutableLiveData<UserData> heightSelectionScreenLiveData = new MutableLiveData<>();

    private MutableLiveData<UserData> weightSelectionScreenLiveData = new MutableLiveData<>();

    /**
     * Stored as given; only its suggestions are read in this class.
     */
    private UserCheckResponse userCheckResponse;

    private RegFieldSuggestions suggestions;

    @Override
    public void proceedWithUserData(@NonNull UserData userData,
                                    @NonNull String currentScreen) {
        switch (currentScreen) {
            case "registration_form_screen":
                moveToDOBScreen(userData);
                break;

            case "date_of_birth_screen":
                moveToGenderScreen(userData);
                break;

            case "gender_selection_screen":
                moveToHeightScreen(userData);
                break;

            case "height_selection_screen":
                moveToWeightScreen(userData);
                break;

            case "weight_selection_screen":
                moveToDeviceSelectionScreen(userData);
                break;

            // An unknown key publishes nothing, so the flow stays on its current screen.
            default:
                break;
        }
    }

    public MutableLiveData<UserData> getRegistrationFormScreenLiveData() {
        return registrationFormScreenLiveData;
    }

    public MutableLiveData<UserData> getDateOfBirthScreenLiveData() {
        return dateOfBirthScreenLiveData;
    }

    public MutableLiveData<UserData> getGenderScreenLiveData() {
        return genderScreenLiveData;
    }

    public MutableLiveData<UserData> getHeightSelectionScreenLiveData() {
        return heightSelectionScreenLiveData;
    }

    public MutableLiveData<UserData> getWeightSelectionScreenLiveData() {
        return weightSelectionScreenLiveData;
    }

    /**
     * Callers must pass a non-null response, since its suggestions are read at once. If
     * getRegFieldSuggestions gives null, every step is shown.
     */
    public void setUserCheckResponse(UserCheckResponse userCheckResponse) {
        this.userCheckResponse = userCheckResponse;
        this.suggestions = userCheckResponse.getRegFieldSuggestions();

    }

    /**
     * Example: suggestions hold an age range and a gender with action SKIP, and no height. From
     * the form, this sets the age range and skips to moveToGenderScreen. That sets gender and
     * skips to moveToHeightScreen. Height is null, so genderScreenLiveData fires and the height
     * screen shows. With any action other than SKIP, the value is only prefilled and the screen
     * still shows.
     */
    private void moveToDOBScreen(UserData data) {
        if (suggestions != null && suggestions.getData().getAgeRange() != null) {
            data.setAgeRange(suggestions.getData().getAgeRange());
            if (suggestions.getAction().equals(RegFieldSuggestions.REG_SUGGESTION_ACTION.SKIP)) {
                moveToGenderScreen(data);
                return;
            }
        }
        // Named for the form because it signals the form is done; the activity answers by showing
        // date of birth.
        registrationFormScreenLiveData.setValue(data);
    }

    private void moveToGenderScreen(UserData data) {
        if (suggestions != null && suggestions.getData().getGender() != null) {
            data.setGender(suggestions.getData().getGender());
            if (suggestions.getAction().equals(RegFieldSuggestions.REG_SUGGESTION_ACTION.SKIP)) {
                moveToHeightScreen(data);
                return;
            }
        }
        dateOfBirthScreenLiveData.setValue(data);
    }

    private void moveToHeightScreen(UserData data) {
        if (suggestions != null && suggestions.getData().getHeight() != null) {
            data.setHeight(suggestions.getData().getHeight());
            if (suggestions.getAction().equals(RegFieldSuggestions.REG_SUGGESTION_ACTION.SKIP)) {
                moveToWeightScreen(data);
                return;
            }
        }
        genderScreenLiveData.setValue(data);
    }

    private void moveToWeightScreen(UserData data) {
        if (suggestions != null && suggestions.getData().getWeight() != null) {
            data.setWeight(suggestions.getData().getWeight());
            if (suggestions.getAction().equals(RegFieldSuggestions.REG_SUGGESTION_ACTION.SKIP)) {
                moveToDeviceSelectionScreen(data);
                return;
            }
        }
        heightSelectionScreenLiveData.setValue(data);
    }

    /**
     * No suggestion check here: after weight, the data always goes to the activity's device
     * registration hand-off.
     */
    private void moveToDeviceSelectionScreen(UserData data) {
        weightSelectionScreenLiveData.setValue(data);
    }

}
