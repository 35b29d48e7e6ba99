/*
 * Hosts the onboarding screens as fragments swapped into one container. After the first screen,
 * navigation is driven by LiveData events from a shared OnBoardingViewModel. Fragments get that
 * view model as their listener and call it when the user acts, and the activity's observers
 * respond by replacing the fragment, sometimes after a reveal animation from the proceed button.
 * Screen inputs travel as fragment arguments, either Parcelable or JSON, and a chosen Google
 * account is handed on to RegistrationActivity. Google sign-in and Google Fit permission results
 * return through onActivityResult and go to the account-permission fragment once it exists.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding;

import android.animation.Animator;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import in.mpower.getactive.mapp.android.common.ActivityUtils;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.GoogleSignInListener;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.account_selection.GFitPermissionListener;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.account_selection.GoogleAccountPermissionSeekerFragment;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.OTPInputData;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.RPData;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.SignInMessageData;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.forgot_password.ChangePasswordFragment;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.forgot_password.ForgotPasswordFragment;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.forgot_password.OTPVerfificationFragment;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.get_in.LogInFragment;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_in.SignInFragment;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_up.SignUpFragment;
import in.mpower.getactive.mapp.android.onboarding.registration.RegistrationActivity;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;
import in.mpower.getactive.mapp.android.onboarding.util.AnimationUtil;
import in.mpower.getactive.mapp.android.onboarding.util.Constants;

public class OnBoardingActivity extends AppCompatActivity {

    /**
     * Message paired with the ALREADY_REGISTERED type whenever a non-empty email is passed to
     * getSignInFragment.
     */
    private static final String EMAIL_ALREADY_REGISTERED = "This email ID is already registered";

    /**
     * Obtained in initViewModel. The same instance is passed to every fragment as its listener(s)
     * and is also observed here, so it is the one channel between screens.
     */
    @Nullable
    private OnBoardingViewModel onBoardingViewModel;
    /**
     * Both listeners stay null until getGoogleAccountPermissionFragment runs, and then both point
     * at the same fragment. While they are null, onActivityResult does nothing.
     */
    @Nullable
    private GoogleSignInListener googleSignInListener;
    @Nullable
    private GFitPermissionListener gFitPermissionListener;
    /**
     * Fragment container, looked up in initView. It is the target of the reveal and fade-in
     * animations and is reset to full opacity in onStart.
     */
    @Nullable
    View container;
    /**
     * Intent extra read in initView. True opens the sign-in screen with no arguments instead of
     * log-in; absent or false keeps log-in.
     */
    public static final String SHOULD_SHOW_SIGN_IN_SCREEN_IN_THE_BEGINNING_KEY = "shouldShowSignInScreenInTheBeginning";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_on_boarding);

        // Must run before initView, which passes onBoardingViewModel into the first fragment. In
        // the other order that fragment would get null listeners.
        initViewModel();

        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, for example after returning from
        // RegistrationActivity, so the container is fully opaque whenever the user sees it again.
        if (container != null) {
            container.setAlpha(1f);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Google Fit permission code goes to gFitPermissionListener only when that listener is
        // set. Every other code, and that code while the listener is null, goes to
        // googleSignInListener if present.
        if (requestCode == Constants.GOOGLE_FIT_PERMISSION_REQUEST_CODE && gFitPermissionListener != null) {
            gFitPermissionListener.onGFitPermissionResult(requestCode, resultCode);
        } else if (googleSignInListener != null) {
            googleSignInListener.googleSignInResult(requestCode, resultCode, data);
        }
    }

    private void initView() {
        // Log-in is the first screen, shown without animation; the view model serves as both of
        // its listeners. NAV_LOGIN (sign-out) asks for the sign-in screen instead.
        showFragment(getIntent().getBooleanExtra(SHOULD_SHOW_SIGN_IN_SCREEN_IN_THE_BEGINNING_KEY, false)
                ? getSignInFragment("") : LogInFragment.newInstance(onBoardingViewModel, onBoardingViewModel), false);
        // Set after the first fragment is shown. LiveData delivers to observers only once the
        // activity is started, after onCreate finishes, so container is assigned before any
        // observer animates it.
        container = findViewById(R.id.container_frame);
    }

    private void initViewModel() {
        // Scoped to this activity, so a re-created activity gets the same instance. Its newly
        // registered observers then receive each LiveData's latest stored value.
        onBoardingViewModel = ViewModelProviders.of(this).get(OnBoardingViewModel.class);

        final OnBoardingActivity activity = this;
        // A non-null email hides the proceed button's loader and plays a reveal from that button
        // over the container. Only when the animation ends does it swap in sign-in with the
        // already-registered message, then fade the container in.
        onBoardingViewModel.getExistingEmailLiveData().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable final String email) {
                if (email != null) {
                    final FloatingActionButtonWithProgressBar view = activity.findViewById(R.id.proceed_fabp);
                    view.hideLoaderAndImage();
                    AnimationUtil.showRevealAnimation(view, activity.container, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            activity.showSignInScreen(email);
                            AnimationUtil.showFadeInAnimation(activity.container);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }
            }
        });
        // Any non-null value, including "", shows sign-in. For "", getSignInFragment attaches no
        // arguments.
        onBoardingViewModel.getInvalidEmailLiveData().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String ignored) {
                if (ignored != null) {
                    activity.showSignInScreen(ignored);
                }
            }
        });
        // Follows the same reveal pattern but ends on the Google account permission screen, which
        // also becomes the receiver for activity results.
        onBoardingViewModel.getSignUpUserDataLiveData().observe(this, new Observer<UserData>() {
            @Override
            public void onChanged(@Nullable final UserData assetServiceLocation) {
                if (assetServiceLocation != null) {
                    final FloatingActionButtonWithProgressBar view = activity.findViewById(R.id.proceed_fabp);
                    view.hideLoaderAndImage();
                    AnimationUtil.showRevealAnimation(view, activity.container, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            activity.showGoogleAccountPermissionScreen(assetServiceLocation);
                            AnimationUtil.showFadeInAnimation(activity.container);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }
            }
        });
        // Only true navigates; null and false are ignored. The forgot-password observer below
        // follows the same rule.
        onBoardingViewModel.getShouldShowSignUpScreenLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean ignored) {
                if (ignored != null && ignored) {
                    activity.showSignUpScreen();
                }
            }
        });
        onBoardingViewModel.getShouldShowForgotPasswordScreenLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(@Nullable Boolean ignored) {
                if (ignored != null && ignored) {
                    activity.showForgotPasswordScreen();
                }
            }
        });

        // Two OTP events share one fragment. The overload chosen follows the LiveData's type:
        // RPData builds it with two listeners and Parcelable arguments, OTPInputData with one
        // listener and JSON arguments.
        onBoardingViewModel.getShouldShowOTPScreenLiveData().observe(this, new Observer<RPData>() {
            @Override
            public void onChanged(RPData data) {
                if (data != null) {
                    activity.showOTPFragment(data);
                }
            }
        });

        onBoardingViewModel.getShouldShowOTPVerfiryScreenLiveData().observe(this, new Observer<OTPInputData>() {
            @Override
            public void onChanged(OTPInputData data) {
                if (data != null) {
                    activity.showOTPFragment(data);
                }
            }
        });

        onBoardingViewModel.getShouldShowChangePasswordScreenLiveData().observe(this, new Observer<RPData>() {
            @Override
            public void onChanged(RPData data) {
                if (data != null) {
                    activity.showChangePasswordFragment(data);
                }
            }
        });

        // Uses the SignInMessageData overload, which clears the back stack before showing sign-in.
        onBoardingViewModel.getShouldShowSignInScreenLiveData().observe(this, new Observer<SignInMessageData>() {
            @Override
            public void onChanged(SignInMessageData data) {
                if (data != null) {
                    activity.showSignInScreen(data);
                }
            }
        });

        // After the reveal ends, RegistrationActivity is started and the proceed button's scale,
        // opacity and icon are restored, so the button looks normal if the user comes back here.
        onBoardingViewModel.getSelectedGoogleAccountLiveData().observe(this, new Observer<UserData>() {
            @Override
            public void onChanged(@Nullable final UserData data) {
                if (data != null) {
                    final FloatingActionButtonWithProgressBar view = activity.findViewById(R.id.proceed_fabp);
                    view.hideLoaderAndImage();
                    AnimationUtil.showRevealAnimation(view, activity.container, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            activity.startRegistrationActivity(data);
                            view.setScaleX(1f);
                            view.setScaleY(1f);
                            view.setAlpha(1f);
                            view.showImage();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Every screen change goes through here into container_frame. Only the first screen, in
     * initView, passes false for animation.
     */
    private void showFragment(@NonNull Fragment fragment, boolean shouldAnimate) {
        ActivityUtils.replaceFragmentInActivity(getSupportFragmentManager(), fragment, R.id.container_frame, shouldAnimate);
    }

    private void showSignInScreen(@NonNull String email) {
        showFragment(getSignInFragment(email), true);
    }

    private void showSignUpScreen() {
        showFragment(SignUpFragment.newInstance(onBoardingViewModel, onBoardingViewModel), true);
    }

    final void showGoogleAccountPermissionScreen(@NonNull UserData assetServiceLocation) {
        showFragment(getGoogleAccountPermissionFragment(assetServiceLocation), true);
    }

    private void showForgotPasswordScreen() {
        showFragment(getForgotPasswordFragment(), true);
    }

    /**
     * Attaches rpData as a Parcelable under "extra_rp_data". The keys in these bundle helpers have
     * to stay in step with whatever reads the arguments.
     */
    private void showOTPFragment(RPData rpData) {
        OTPVerfificationFragment fragment = OTPVerfificationFragment.getInstance(onBoardingViewModel, onBoardingViewModel);
        fragment.setArguments(getRPDataBundle(rpData));
        showFragment(fragment, true);
    }

    private void showChangePasswordFragment(RPData rpData) {
        ChangePasswordFragment fragment = ChangePasswordFragment.getInstance(onBoardingViewModel);
        fragment.setArguments(getRPDataBundle(rpData));
        showFragment(fragment, true);
    }

    /**
     * Shared by the RPData OTP screen and the change-password screen, so both read the same key.
     */
    private Bundle getRPDataBundle(@NonNull RPData rpData) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("extra_rp_data", rpData);
        return bundle;
    }

    /**
     * Unlike the RPData overload, the data is serialised with JSONAdapter.toJSONSafe and the
     * fragment gets only one listener.
     */
    private void showOTPFragment(OTPInputData data) {
        OTPVerfificationFragment otpVerfificationFragment = OTPVerfificationFragment.getInstance(onBoardingViewModel);
        otpVerfificationFragment.setArguments(getOTPDataBundle(data));
        showFragment(otpVerfificationFragment, true);
    }

    /**
     * popBackStack is asynchronous, so the entry count stays fixed during the loop and one pop is
     * queued per entry, ahead of the replace below. For example, 3 entries queue 3 pops, removing
     * earlier screens from history.
     */
    private void showSignInScreen(SignInMessageData data) {
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
        SignInFragment signInFragment = SignInFragment.newInstance(onBoardingViewModel, onBoardingViewModel);
        signInFragment.setArguments(getSignInDataBundle(data));
        showFragment(signInFragment, true);
    }

    private SignInFragment getSignInFragment(@NonNull String email) {
        SignInFragment signInFragment = SignInFragment.newInstance(onBoardingViewModel, onBoardingViewModel);
        if (!email.isEmpty()) {
            signInFragment.setArguments(getSignInBundle(email));
        }
        return signInFragment;
    }

    /**
     * Besides building the fragment, registers it as both activity-result listeners, so
     * onActivityResult reaches it only if it was created here. Each call replaces the earlier
     * registration.
     */
    private GoogleAccountPermissionSeekerFragment getGoogleAccountPermissionFragment(@NonNull UserData assetServiceLocation) {
        GoogleAccountPermissionSeekerFragment googleAccountPermissionSeekerFragment = GoogleAccountPermissionSeekerFragment.newInstance(onBoardingViewModel);
        googleAccountPermissionSeekerFragment.setArguments(getUserDataBundle(assetServiceLocation));
        gFitPermissionListener = googleAccountPermissionSeekerFragment;
        googleSignInListener = googleAccountPermissionSeekerFragment;
        return googleAccountPermissionSeekerFragment;
    }

    private ForgotPasswordFragment getForgotPasswordFragment() {
        return ForgotPasswordFragment.getInstance(onBoardingViewModel);
    }

    /**
     * OTP data travels as a JSON string under "extra_otp_data", not as a Parcelable.
     */
    private Bundle getOTPDataBundle(@NonNull OTPInputData data) {
        Bundle bundle = new Bundle();
        bundle.putString("extra_otp_data", JSONAdapter.toJSONSafe(data));
        return bundle;
    }


    /**
     * User data goes as JSON under "extra_reg_user_data". The no-animation flag skips the system
     * transition, since this is called right after a reveal animation ends.
     */
    final void startRegistrationActivity(UserData user) {
        Intent intent = new Intent(this, RegistrationActivity.class);
        intent.putExtra("extra_reg_user_data", JSONAdapter.toJSONSafe(user));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    /**
     * Parcels the sign-up UserData under "user_data" as the permission screen's arguments.
     */
    private Bundle getUserDataBundle(@NonNull UserData assetServiceLocation) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("user_data", assetServiceLocation);
        return bundle;
    }

    /**
     * Puts the email under the standard Intent.EXTRA_EMAIL key.
     */
    private Bundle getEmailBundle(@NonNull String email) {
        Bundle bundle = new Bundle();
        bundle.putString(Intent.EXTRA_EMAIL, email);
        return bundle;
    }

    /**
     * Always pairs the email with the already-registered text and type.
     */
    private Bundle getSignInBundle(@NonNull String email) {
        SignInMessageData data = new SignInMessageData(
                email,
                EMAIL_ALREADY_REGISTERED,
                SignInMessageData.MESSAGE_TYPE.ALREADY_REGISTERED
        );
        return getSignInDataBundle(data);
    }

    /**
     * The "signInData" key is shared by both sign-in paths, the email one and the
     * SignInMessageData one.
     */
    private Bundle getSignInDataBundle(@NonNull SignInMessageData data) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("signInData", data);
        return bundle;
    }
}
