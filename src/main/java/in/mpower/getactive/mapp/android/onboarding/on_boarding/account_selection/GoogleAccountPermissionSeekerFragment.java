/*
 * Onboarding screen that gets read access to Google Fit step, activity and calorie data, then
 * signs the user in with email so that account can be attached to the registration data. Tapping
 * proceed first checks the last signed-in account. If it already holds those scopes, the code
 * revokes access and disables Fit before asking again, so consent is requested afresh. A
 * successful permission result starts an email sign-in. A successful sign-in stores the email as
 * GFITAuthInfo on the UserData taken from the arguments and hands it to the static
 * ProceedActionListener. Results arrive through the two listener methods, and any non-OK code or
 * failed sign-in shows the error state instead.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.account_selection;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;

import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.onboarding.R;
import in.mpower.getactive.mapp.android.onboarding.device_registration.listeners.GoogleSignInListener;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.OnBoardingViewModel;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.ProceedActionListener;
import in.mpower.getactive.mapp.android.onboarding.registration.data.GFITAuthInfo;
import in.mpower.getactive.mapp.android.onboarding.registration.data.UserData;
import in.mpower.getactive.mapp.android.onboarding.util.Constants;

public class GoogleAccountPermissionSeekerFragment extends Fragment implements GFitPermissionListener,
        GoogleSignInListener {

    /**
     * Screen key sent with the UserData to proceedWithData once sign-in succeeds.
     */
    public static final String GOOGLE_ACCOUNT_PERMISSION_SEEKER_SCREEN = "permission_seeker";

    private TextView permissionErrorTitleTv;
    private TextView permissionMessageTv;
    private FloatingActionButtonWithProgressBar proceedFabp;

    /**
     * Shared by every instance. newInstance is always given the host's OnBoardingViewModel, which
     * onCreate takes again when the fragment is recreated in a new process.
     */
    private static ProceedActionListener proceedListener;

    /**
     * Registration data read from the "user_data" argument; it stays null when the fragment has no
     * arguments. It gets the GFit auth info and is passed on.
     */
    private UserData userData;

    /**
     * Overwrites the static listener, replacing any earlier one, and returns a fragment with no
     * arguments; the caller must set the "user_data" argument before proceeding can work.
     */
    public static GoogleAccountPermissionSeekerFragment newInstance(@NonNull ProceedActionListener proceedListener) {
        GoogleAccountPermissionSeekerFragment.proceedListener = proceedListener;
        return new GoogleAccountPermissionSeekerFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == proceedListener) {
            proceedListener = ViewModelProviders.of(getActivity()).get(OnBoardingViewModel.class);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_account_permission, container, false);

        // Views are bound before the arguments are read. Both run on every view creation, so
        // userData is read again whenever the view is recreated.
        initializeViews(view);
        handleData();

        return view;
    }

    private void initializeViews(@NonNull final View view) {
        permissionErrorTitleTv = view.findViewById(R.id.error_title_tv);
        permissionMessageTv = view.findViewById(R.id.permission_message_tv);

        ImageView backIv = view.findViewById(R.id.back_iv);

        proceedFabp = view.findViewById(R.id.proceed_fabp);
        // Each tap restarts the whole flow, revoking any existing Fit access first.
        proceedFabp.setOnClickListener(v -> revokePermissionIfGrantedAndAskPermissionAgain());
        backIv.setOnClickListener(v -> getActivity().onBackPressed());
    }

    @Override
    public void onGFitPermissionResult(int requestCode, int resultCode) {
        // Any result other than RESULT_OK, including a cancelled consent screen, shows the error;
        // requestCode is not examined.
        if (Activity.RESULT_OK == resultCode) {
            // Sign-in asks only for the email, which becomes the GFIT auth info.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder()
                    .requestEmail()
                    .build();
            GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(getContext(), gso);
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, 1);
        } else {
            showPermissionNotGrantedError();
        }
    }

    @Override
    public void googleSignInResult(int requestCode, int resultCode, @NonNull Intent data) {
        // Non-OK codes show the error without reading the intent.
        if (Activity.RESULT_OK == resultCode) {
            handleSignInResult(data);
        } else {
            showPermissionNotGrantedError();
        }
    }

    private void handleData() {
        Bundle bundle = getArguments();
        if (null != bundle) {
            // This key must match the one the caller used when building the arguments.
            userData = bundle.getParcelable("user_data");
        }
    }

    /**
     * Resets the screen for another tap: error title shown, the message swapped for the error text
     * and the loader hidden.
     */
    public void showPermissionNotGrantedError() {
        permissionErrorTitleTv.setVisibility(View.VISIBLE);
        permissionMessageTv.setText(getString(R.string.account_permission_error_message));
        proceedFabp.hideLoader();
    }

    /**
     * Restores the normal message; unlike showPermissionNotGrantedError it leaves the loader
     * alone.
     */
    public void hidePermissionNotGrantedError() {
        permissionErrorTitleTv.setVisibility(View.GONE);
        permissionMessageTv.setText(getString(R.string.account_permission_message));
    }

    private void revokePermissionIfGrantedAndAskPermissionAgain() {
        Context context = getContext();
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(context);
        // Checked against the same option set that askForGFitPermission requests, so only an
        // account already holding all five read scopes takes the revoke path.
        if (GoogleSignIn.hasPermissions(googleSignInAccount, getFitnessOptions())) {
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context,
                    new GoogleSignInOptions.Builder()
                            .addExtension(getFitnessOptions())
                            .build());
            // Steps are chained on completion, not on success: revoke, then disable Fit for the
            // same account, then request again. A failure in either step still leads to the new
            // request.
            googleSignInClient.revokeAccess()
                    .addOnCompleteListener(task ->
                            Fitness.getConfigClient(context, googleSignInAccount)
                                    .disableFit()
                                    .addOnCompleteListener(disableTask -> askForGFitPermission()));
        } else {
            askForGFitPermission();
        }
    }

    private void askForGFitPermission() {
        // The activity, not the fragment, is passed, so the consent result goes to the activity's
        // onActivityResult with GOOGLE_FIT_PERMISSION_REQUEST_CODE.
        GoogleSignIn.requestPermissions(getActivity(),
                Constants.GOOGLE_FIT_PERMISSION_REQUEST_CODE,
                GoogleSignIn.getLastSignedInAccount(getContext()),
                getFitnessOptions());
    }

    private FitnessOptions getFitnessOptions() {
        // Read-only access to step deltas, their aggregate, cumulative steps, activity segments
        // and calories. The set is built fresh on each call.
        return FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_ACTIVITY_SEGMENT, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                .build();
    }

    private void proceedWhenPermissionGranted(@NonNull String email) {
        hidePermissionNotGrantedError();
        // Replaces any auth info already on userData with the signed-in email.
        userData.setAuthInfo(new GFITAuthInfo(email));
        proceedListener.proceedWithData(GOOGLE_ACCOUNT_PERMISSION_SEEKER_SCREEN, userData);
        // Success hides both loader and image, while the error path hides only the loader.
        proceedFabp.hideLoaderAndImage();
    }

    private void handleSignInResult(@NonNull Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            // getResult throws ApiException when the intent carries a failed sign-in, and that
            // case shows the error instead of proceeding.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            proceedWhenPermissionGranted(account.getEmail());
        } catch (ApiException e) {
            showPermissionNotGrantedError();
        }
    }

}
