/*
 * Runs a multi-step registration: a form, then date of birth, gender, height and weight screens,
 * each a fragment swapped into one container frame. Every step fragment gets the shared
 * RegistrationViewModel, and the UserData gathered so far in its arguments. When the view model
 * publishes UserData on one of its five LiveData streams, the matching observer here shows the
 * next fragment. Steps after the form are revealed from the proceed button and added to the back
 * stack. After weight, the data goes on to DeviceRegistrationActivity.
 */
package in.mpower.getactive.mapp.android.onboarding.registration;

import android.animation.Animator;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.ActivityUtils;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.device_registration.DeviceRegistrationActivity;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.UserCheckResponse;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;
import in.mpower.getactive.mapp.android.onboarding.registration.date_of_birth_selection.DateOfBirthSelectionFragment;
import in.mpower.getactive.mapp.android.onboarding.registration.gender_selection.GenderSelectionFragment;
import in.mpower.getactive.mapp.android.onboarding.registration.height_selection.HeightSelectionFragment;
import in.mpower.getactive.mapp.android.onboarding.registration.registration_form.RegistrationFormFragment;
import in.mpower.getactive.mapp.android.onboarding.registration.weight_selection.WeightSelectionFragment;
import in.mpower.getactive.mapp.android.onboarding.util.AnimationUtil;

public class RegistrationActivity extends AppCompatActivity {

    /**
     * Sent as the "gfit_email" extra to device registration; starts as an empty string.
     */
    private String gFitEmail = "";

    /**
     * Frame that hosts the step fragments and is the target of the reveal and fade-in animations;
     * assigned in initView.
     */
    private View container;

    private RegistrationViewModel registrationViewModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // The view model must exist before initView, because the first fragment is built with it.
        initializeViewModel();

        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Puts the container back to full opacity each time the activity becomes visible, whatever
        // alpha an earlier animation left it at.
        if (container != null)
            container.setAlpha(1f);
    }

    /**
     * Gets the activity-scoped view model, which survives configuration changes, and loads stored
     * suggestions into it. It then subscribes to each step's stream. Each stream is named for the
     * screen just finished and shows the screen after it; null values are ignored.
     */
    private void initializeViewModel() {
        registrationViewModel = ViewModelProviders.of(this).get(RegistrationViewModel.class);
        // Runs before any fragment exists, so skip suggestions are in place by the first proceed
        // call.
        loadUserCheckData();
        registrationViewModel.getRegistrationFormScreenLiveData().observe(this, userData -> {
            if (userData != null) {
                showDateOfBirthFragment(userData);
            }
        });

        registrationViewModel.getDateOfBirthScreenLiveData().observe(this, userData -> {
            if (userData != null) {
                showGenderSelectionFragment(userData);
            }
        });

        registrationViewModel.getGenderScreenLiveData().observe(this, userData -> {
            if (userData != null) {
                showHeightSelectionFragment(userData);
            }
        });

        registrationViewModel.getHeightSelectionScreenLiveData().observe(this, userData -> {
            if (userData != null) {
                showWeightSelectionFragment(userData);
            }
        });

        registrationViewModel.getWeightSelectionScreenLiveData().observe(this, userData -> {
            if (userData != null) {
                // Last step: instead of a fragment, the reveal leads out of this activity.
                FloatingActionButtonWithProgressBar fabp
                        = findViewById(R.id.proceed_fabp);
                fabp.hideLoaderAndImage();
                AnimationUtil.showRevealAnimation(fabp, container, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        startDeviceRegistrationActivity(userData);
                        // After launching, returns the button to normal size, opacity and icon so
                        // it looks right if the user comes back.
                        fabp.setScaleX(1f);
                        fabp.setScaleY(1f);
                        fabp.setAlpha(1f);
                        fabp.showImage();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        });
    }

    /**
     * Restores the user check response saved as JSON in private preferences. If the key is missing
     * or empty, the view model keeps null suggestions and every step is shown.
     */
    private void loadUserCheckData() {
        SharedPreferences sharedPreferences =
                this.getSharedPreferences("onboarding_preference", Context.MODE_PRIVATE);
        String userCheckResponseString =
                sharedPreferences.getString("password_setting_string", null);
        if (userCheckResponseString == null || userCheckResponseString.isEmpty())
            return;
        UserCheckResponse userCheckResponse =
                new Gson().fromJson(userCheckResponseString, UserCheckResponse.class);
        registrationViewModel.setUserCheckResponse(userCheckResponse);
    }

    /**
     * Reads optional prefilled user data passed as JSON in the "extra_reg_user_data" extra; with
     * no intent the value stays null.
     */
    private void initView() {
        Intent intent = getIntent();
        UserData registeredUserData = null;
        if (intent != null) {
            String registeredUserDataString = intent.getStringExtra("extra_reg_user_data");
            registeredUserData = JSONAdapter.toObjectSafe(registeredUserDataString, UserData.class);
        }
        // The form is the first screen. It is shown without animation and kept off the back stack,
        // so Back from it leaves the activity.
        showRegistrationFormFragment(registeredUserData);

        container = findViewById(R.id.container_frame);
        AnimationUtil.showFadeInAnimation(container);
    }

    private void showRegistrationFormFragment(@NonNull UserData userData) {
        RegistrationFormFragment fragment = getRegistrationFormFragment(userData);
        showFragment(fragment, false, false);
    }

    private void showDateOfBirthFragment(@NonNull UserData userData) {
        DateOfBirthSelectionFragment fragment = getDateOfBirthSelectionFragment(userData);
        showFragment(fragment, true, true);
    }

    private void showGenderSelectionFragment(@NonNull UserData userData) {
        GenderSelectionFragment fragment = getGenderSelectionFragment(userData);
        showFragment(fragment, true, true);
    }

    private void showHeightSelectionFragment(@NonNull UserData userData) {
        HeightSelectionFragment fragment = getHeightSelectionFragment(userData);
        showFragment(fragment, true, true);
    }

    private void showWeightSelectionFragment(@NonNull UserData userData) {
        WeightSelectionFragment fragment = getWeightSelectionFragment(userData);
        showFragment(fragment, true, true);
    }

    /**
     * Swaps a step fragment into the container. With animation, the proceed button's loader and
     * icon are hidden and a reveal runs from the button over the container. Only when the reveal
     * ends is the fragment replaced and the container faded in. Without animation the replacement
     * happens at once. Later steps pass true for the back stack, so Back returns to the previous
     * step.
     */
    private void showFragment(@NonNull final Fragment fragment,
                              final boolean addToBackStack,
                              boolean showAnimation) {
        if (showAnimation) {
            FloatingActionButtonWithProgressBar fabp
                    = findViewById(R.id.proceed_fabp);
            fabp.hideLoaderAndImage();

            AnimationUtil.showRevealAnimation(fabp, container, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    ActivityUtils.replaceFragmentInActivity(getSupportFragmentManager(), fragment,
                            R.id.container_frame, addToBackStack);
                    AnimationUtil.showFadeInAnimation(container);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        } else {
            ActivityUtils.replaceFragmentInActivity(getSupportFragmentManager(), fragment,
                    R.id.container_frame, addToBackStack);
        }
    }

    /**
     * Each factory hands the fragment the shared view model and puts the user data in its
     * arguments, so the fragment starts from the values gathered so far.
     */
    private RegistrationFormFragment getRegistrationFormFragment(@NonNull UserData userData) {
        RegistrationFormFragment fragment =
                RegistrationFormFragment.getInstance(registrationViewModel);
        fragment.setArguments(getUserDataBundle(userData));
        return fragment;
    }

    private DateOfBirthSelectionFragment getDateOfBirthSelectionFragment(@NonNull UserData userData) {
        DateOfBirthSelectionFragment fragment =
                DateOfBirthSelectionFragment.getInstance(registrationViewModel);
        fragment.setArguments(getUserDataBundle(userData));
        return fragment;
    }

    private GenderSelectionFragment getGenderSelectionFragment(@NonNull UserData userData) {
        GenderSelectionFragment fragment =
                GenderSelectionFragment.getInstance(registrationViewModel);
        fragment.setArguments(getUserDataBundle(userData));
        return fragment;
    }

    private HeightSelectionFragment getHeightSelectionFragment(@NonNull UserData userData) {
        HeightSelectionFragment fragment =
                HeightSelectionFragment.getInstance(registrationViewModel);
        fragment.setArguments(getUserDataBundle(userData));
        return fragment;
    }

    private WeightSelectionFragment getWeightSelectionFragment(@NonNull UserData userData) {
        WeightSelectionFragment fragment =
                WeightSelectionFragment.getInstance(registrationViewModel);
        fragment.setArguments(getUserDataBundle(userData));
        return fragment;
    }

    /**
     * Wraps one email address under Intent.EXTRA_EMAIL in a new bundle.
     */
    private Bundle getEmailBundle(@NonNull String email) {
        Bundle bundle = new Bundle();
        bundle.putString(Intent.EXTRA_EMAIL, email);
        return bundle;
    }

    /**
     * Every step fragment receives its data under the key "user_data", so UserData must be
     * Parcelable.
     */
    private Bundle getUserDataBundle(@NonNull UserData userData) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("user_data", userData);
        return bundle;
    }

    /**
     * Opens device registration with the collected data, a flag marking it as part of
     * registration, and the email field. FLAG_ACTIVITY_NO_ANIMATION keeps the system transition
     * from playing after the reveal.
     */
    final void startDeviceRegistrationActivity(@NonNull UserData userData) {
        Intent intent = new Intent(this, DeviceRegistrationActivity.class);
        intent.putExtra("user_data", userData);
        intent.putExtra("isRegistrationFlow", true);
        intent.putExtra("gfit_email", gFitEmail);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }
}
