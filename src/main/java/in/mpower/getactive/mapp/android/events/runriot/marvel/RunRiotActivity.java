/*
 * Hosts a run event screen: a view model for the event decides which phase the user is in, and
 * this activity swaps in the fragment for that phase. onCreate builds one fragment per phase,
 * starts Google sign-in or a fitness permission request, subscribes to the view model's LiveData
 * streams, and registers a minute-tick receiver and a connectivity receiver. Each minute the
 * event's end time is checked again. Once it has passed, a user who has not finished is marked
 * timed out and the view model is told. Starting a run plays a countdown first and then tells the
 * view model to proceed.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.views.GifView;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.runriot.RunriotUtils;
import in.mpower.getactive.mapp.android.events.runriot.animation.CountDownAnimation;
import in.mpower.getactive.mapp.android.events.runriot.marvel.fragments.Finished;
import in.mpower.getactive.mapp.android.events.runriot.marvel.fragments.FragmentDatachangeListener;
import in.mpower.getactive.mapp.android.events.runriot.marvel.fragments.InProgressFragment;
import in.mpower.getactive.mapp.android.events.runriot.marvel.fragments.PreRegister;
import in.mpower.getactive.mapp.android.events.runriot.marvel.fragments.PreRegisterStarted;
import in.mpower.getactive.mapp.android.events.runriot.marvel.fragments.Register;
import in.mpower.getactive.mapp.android.events.runriot.marvel.fragments.RegisterStarted;
import in.mpower.getactive.mapp.android.events.runriot.marvel.fragments.RunGpsPermissionRequestor;
import in.mpower.getactive.mapp.android.events.runriot.marvel.fragments.TimedOut;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunData;
import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;
import in.mpower.getactive.mapp.android.events.runriot.marvel.viewmodel.RunViewModel;
import in.mpower.getactive.mapp.android.events.runriot.marvel.viewmodel.RunViewModelFactory;
import in.mpower.getactive.mapp.android.events.runriot.model.GroupRunEventDetails;
import in.mpower.getactive.mapp.android.events.runriot.model.UserRunDetails;
import in.mpower.getactive.mapp.android.events.runriot.model.UserState;
import in.mpower.getactive.mapp.android.events.runriot.ui.VIEW_TYPE;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementing CountDownAnimation.CountDownListener lets the pre-run countdown call onCountDownEnd
 * on this activity when it finishes.
 */
@SuppressWarnings("ConstantConditions")
public class RunRiotActivity extends AppCompatActivity implements CountDownAnimation.CountDownListener {
    private static final String LOG_TAG = RunRiotActivity.class.getName();
    /**
     * Request code for the runtime location permission dialog, matched in
     * onRequestPermissionsResult.
     */
    public static final int ACTIVITY_REQUEST_CODE_LOCATION_PERMISSION = 1026;
    /**
     * Null until the first fragment change. initCounter does nothing while it is null, so the
     * end-of-event check only begins after the view model has delivered data.
     */
    private GroupRunEventDetails groupRunEventDetails;
    private String eventId;
    private ProgressDialog progressDialog;
    private GifView progressBarGif;
    private RunViewModel runViewModel;

    private TimedOut timedOut;
    private PreRegisterStarted preRegisterStarted;
    private RegisterStarted registerStarted;
    private Finished finishedFragment;
    private InProgressFragment inProgressFragment;
    private Register register;
    private PreRegister preRegister;
    private CountDownAnimation countDownAnimation;
    private ImageButton back_button;
    private FrameLayout runriotFrame;
    /**
     * Set to true once the event end has timed out this user.
     */
    private AtomicBoolean isended = new AtomicBoolean(false);
    /**
     * Timer counting down to the event end. Any previous timer is cancelled before a new one
     * starts, so at most one runs.
     */
    private CounterClass counterTimerEnd;
    /**
     * Refers to this activity. It is used wherever a Context is needed and is cast back to
     * RunRiotActivity for the permission requests.
     */
    private Context context = this;

    /**
     * Most recent RunData delivered by a phase stream; the countdown-start case does not update
     * it. networkStateReceiver reads it.
     */
    private RunData runData1;
    private GoogleSignInClient mGoogleSignInClient;


    /**
     * The fitness data types, each added with access value 0. The same options are used both to
     * check for permissions and to request them.
     */
    private FitnessOptions fitnessOptions =
            FitnessOptions.builder()
                    .addDataType(DataType.TYPE_STEP_COUNT_DELTA,0)
                    .addDataType(DataType.TYPE_ACTIVITY_SEGMENT,0)
                    .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA,0)
                    .addDataType(DataType.TYPE_DISTANCE_DELTA,0)
                    .build();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); //Show over the lock screen

        // The layout must be set before initView, because initView looks up views by id and also
        // creates the view model that each fragment below receives.
        setContentView(R.layout.runriot_test_activity);
        initView();
        // Every fragment is created once here and reused; changeFragment swaps these same
        // instances into the container.
        preRegisterStarted = PreRegisterStarted.newInstance(runViewModel);
        registerStarted = RegisterStarted.newInstance(runViewModel);
        preRegister = PreRegister.newInstance(runViewModel);
        register = Register.newInstance(runViewModel);
        inProgressFragment = InProgressFragment.newInstance(runViewModel);
        finishedFragment = Finished.newInstance(runViewModel);
        timedOut = TimedOut.newInstance(runViewModel);

                        // Not signed in starts sign-in, and its result comes back as request 45.
                        // Signed in without fitness permissions asks with request code 46, which
                        // has no branch in onActivityResult.
                        if (GoogleSignIn.getLastSignedInAccount(context) == null) {
            googleSignIn();
        }
        else {
            GALogger.error("GoogleSignInStatus", "Already Signed In");
            if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(context), fitnessOptions)) {
                GoogleSignIn.requestPermissions(
                        ((RunRiotActivity) context),
                        46,
                        GoogleSignIn.getLastSignedInAccount(context),
                        fitnessOptions);
            } else {
                GALogger.error("This mail has","Gfit Permissions");
            }
        }

        // A status of "start" or "true" shows the loading gif, each with its own image; any other
        // value hides it. The status is dereferenced directly, so a null value would throw.
        runViewModel.getProgressMutableLiveData().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String status) {

                if(status.equals("true") || status.equals("start")){
                    showProgressBar(status);
                }else {
                    hideProgressBar();
                }

            }
        });


        // Each phase stream below records its RunData and shows the matching fragment. The streams
        // for started phases also ask for location access first.
        runViewModel.getPreRegisterStartedDataMutableLiveData().observe(this, new Observer<RunData>() {
            @Override
            public void onChanged(@Nullable RunData runData) {
                askForLocationPermission();
                runData1=runData;
                changeFragment(preRegisterStarted,runData);
            }
        });
        runViewModel.getRegisterStartedDataMutableLiveData().observe(this, new Observer<RunData>() {
            @Override
            public void onChanged(@Nullable RunData runData) {
                askForLocationPermission();
                runData1=runData;
                changeFragment(registerStarted,runData);
            }
        });
        runViewModel.getPreRegisterNotStartedDataMutableLiveData().observe(this, new Observer<RunData>() {
            @Override
            public void onChanged(@Nullable RunData runData) {
                runData1=runData;
                changeFragment(preRegister,runData);
            }
        });
        runViewModel.getRegisterNotStartedDataMutableLiveData().observe(this, new Observer<RunData>() {
            @Override
            public void onChanged(@Nullable RunData runData) {
                runData1=runData;
                changeFragment(register,runData);
            }
        });

        // A START status plays the countdown instead of showing a fragment and leaves runData1
        // unchanged. onCountDownEnd later calls countDownDone so the view model can move on.
        runViewModel.getStartedDataMutableLiveData().observe(this, new Observer<RunData>() {
            @Override
            public void onChanged(@Nullable RunData runData) {
                askForLocationPermission();
                if (RunStatus.START.equals(runData.getUserState().getStatus())) {
                    startCountDown();
                } else {
                    runData1=runData;
                    changeFragment(inProgressFragment, runData);
                }
            }
        });

        runViewModel.getFinishedDataMutableLiveData().observe(this, new Observer<RunData>() {
            @Override
            public void onChanged(@Nullable RunData runData) {
                runData1=runData;
                changeFragment(finishedFragment, runData);
            }
        });
        runViewModel.getTimedOutDataMutableLiveData().observe(this, new Observer<RunData>() {
            @Override
            public void onChanged(@Nullable RunData runData) {
                runData1=runData;
                changeFragment(timedOut, runData);
            }
        });
        // Both receivers are unregistered in onDestroy; by then the tick receiver may already have
        // been removed by actionEventEndCounter.
        registerReceiver(tickReceiver,new IntentFilter(Intent.ACTION_TIME_TICK));
        registerReceiver(networkStateReceiver,new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        // Also runs immediately, but it returns at once while groupRunEventDetails is still null.
        initCounter();


    }

    private void googleSignIn(){
        // Configure sign-in to request the user's ID, email address, and basic profile. ID and
        // basic profile are included in DEFAULT_SIGN_IN.
        GALogger.error(  "Google Sign In","Signing In");
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 45);
    }

    private void hideProgressBar(){
        progressBarGif.setVisibility(View.INVISIBLE);
        runriotFrame.setVisibility(View.VISIBLE);
    }
    /**
     * The gif and the fragment container are toggled as a pair, so only one of them is visible at
     * a time.
     */
    private void showProgressBar(String status){

        if(status.equals("start")){
            progressBarGif.setImageResource(R.drawable.gif1);
        }else if(status.equals("true")){
            progressBarGif.setImageResource(R.drawable.gif);
        }
        progressBarGif.setVisibility(View.VISIBLE);
        runriotFrame.setVisibility(View.INVISIBLE);
    }

    /**
     * ACTION_TIME_TICK arrives once a minute, so the end-of-event check is repeated each minute
     * and the end timer is rebuilt from the current clock.
     */
    private BroadcastReceiver tickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
              initCounter();
            }
        }
    };


    // Reloads data when back online and a finished race is not yet synced
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AndroidUtils.isOnline(getApplicationContext())
                    && runData1!=null && isUserRaceCompleted(runData1.getUserState())
                    && !runData1.getIsSynced() && runViewModel != null) {
                runViewModel.loadData();
            }
        }
    };

    /**
     * Returns false for a null state instead of throwing.
     */
    private boolean isUserRaceCompleted(@NonNull UserState userState){
        return userState != null ? RunStatusChecker.isRaceDone(userState.getStatus()) : false;
    }

    /**
     * For request 45 the resultCode is not read; the fitness permission check runs for any sign-in
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 45:
                GALogger.error("SignInSuccessful","Asking For Permission.....");
                if (!GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(context), fitnessOptions)) {
                    GoogleSignIn.requestPermissions(
                            ((RunRiotActivity) context),
                            46,
                            GoogleSignIn.getLastSignedInAccount(context),
                            fitnessOptions);
                } else {

                    GALogger.error("Gfit Permission","Already Has Permissions");
                }
                break;

            // Reached by the GPS settings result. A cancel finishes the activity.
            case 1:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        GALogger.info(LOG_TAG, "Gps turned on by User ");
                        break;
                    case Activity.RESULT_CANCELED:
                        Toast.makeText(this, "Gps required to start race ", Toast.LENGTH_LONG).show();
                        finish();
                        break;
                }
                break;

        }
    }



    /**
     * Cancelling the timer stops it from ticking into a destroyed activity. Both unregister calls
     * sit inside the try because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (counterTimerEnd != null)
            counterTimerEnd.cancel();
        try {
            if (tickReceiver != null)
                unregisterReceiver(tickReceiver);
            if(networkStateReceiver!=null)
            unregisterReceiver(networkStateReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * The first call captures the event details that all the timing code relies on. Popping the
     * whole back stack before the replace leaves only the new fragment. onDataChanged is then
     * called on it right after commit, so every fragment passed in must implement
     * FragmentDatachangeListener or the cast throws.
     */
    private void changeFragment(Fragment fragment, RunData runData) {
        if (groupRunEventDetails == null) {
            groupRunEventDetails = runData.getGroupRunEventDetails();
            Log.i("time",groupRunEventDetails.getEnd().toString());

        }
        FragmentManager fm = getSupportFragmentManager();

        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(runriotFrame.getId(), fragment);
        transaction.commit();
        ((FragmentDatachangeListener) fragment).onDataChanged(runData);
    }

    private void initView() {
        eventId = getIntent().getStringExtra("eventId");
        initViewModel();
        setupBackButton();
        initProgressDialog();
        runriotFrame = (FrameLayout) findViewById(R.id.runriotFrame);
    }

    /**
     * Worked example: an end time 90,000 ms after now gives a 90-second timer that ticks every
     * second. A result of zero or below ends the event at once.
     */
    private void initCounter() {

            if(groupRunEventDetails == null){
                return;
            }
            if (getEndsIn() > 0) {
                if (counterTimerEnd != null)
                    counterTimerEnd.cancel();
                counterTimerEnd = new CounterClass(getEndsIn(), 1000, VIEW_TYPE.STARTED,false);
                counterTimerEnd.start();
            } else {
                actionEventEndCounter();
            }

    }

    private void initProgressDialog() {
        progressBarGif = (GifView) findViewById(R.id.progressBarGif);
        progressBarGif.setImageResource(R.drawable.gif);


    }

    private void initViewModel() {
        RunViewModelFactory factory = new RunViewModelFactory(this,eventId);
        runViewModel = ViewModelProviders.of(this, factory).get(RunViewModel.class);
    }

    private void setupBackButton() {
        back_button = (ImageButton) findViewById(R.id.ibBack);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;


        }

        return true;
    }

    /**
     * Restores the views that startCountDown hid and lets the view model advance past START.
     */
    @Override
    public void onCountDownEnd(CountDownAnimation animation) {
        ((FrameLayout) findViewById(R.id.rlActivityCounter)).setVisibility(View.GONE);
        runriotFrame.setVisibility(View.VISIBLE);
        back_button.setVisibility(View.VISIBLE);
        countDownAnimation.cancel();
        runViewModel.countDownDone();

    }

        /**
         * Hides the back button and the fragment container, then shows the counter overlay
         * counting from the view model's countdown time.
         */
        public void startCountDown() {
            back_button.setVisibility(View.GONE);

            countDownAnimation = new CountDownAnimation((TextView) findViewById(R.id.tvCounterGame), runViewModel.getCountDownTime());
            countDownAnimation.setCountDownListener(this);
            countDownAnimation.setStartCount(runViewModel.getCountDownTime());
            countDownAnimation.start();

            runriotFrame.setVisibility(View.GONE);
            ((FrameLayout) findViewById(R.id.rlActivityCounter)).setVisibility(View.VISIBLE);
        }


    //    Time remaining to end the event
    public long getEndsIn() {
        // The result goes negative once the end has passed: for example, an end of 1,000,000 with
        // now at 1,060,000 gives -60,000.
        long end=groupRunEventDetails.getEnd();
        long current=System.currentTimeMillis();
        long endsin=end-current;
        Log.i("endsin",String.valueOf(endsin));
        return endsin;
    }

    /**
     * The start and end instants both count as STARTED, because both comparisons are strict.
     */
    public UserRunDetails.EventStatus getEventStatus() {
        long now = System.currentTimeMillis();
        if (now < groupRunEventDetails.getStart())
            return UserRunDetails.EventStatus.NOT_STARTED;
        else if (now > groupRunEventDetails.getEnd())
            return UserRunDetails.EventStatus.ENDED;
        else
            return UserRunDetails.EventStatus.STARTED;
    }

    /**
     * Stops the timer and the tick receiver, then times out the stored user state unless it is
     * already FINISH. The new status is saved before changeStatus is called on the view model.
     */
    private void actionEventEndCounter() {
        if (counterTimerEnd != null)
            counterTimerEnd.cancel();
        try {
            unregisterReceiver(tickReceiver);
            // Nulling the field makes the null check in onDestroy skip a second unregister.
            tickReceiver = null;
        } catch (IllegalArgumentException e) {
        }
        UserState userState = UserState.getUserStateFromEventId(eventId);
        if (!userState.getStatus().equals(RunStatus.FINISH)) {
            userState.setStatus(RunStatus.TIMED_OUT);
            userState.save();
            runViewModel.changeStatus();
            isended.set(true);

        }
    }

    /**
     * Formats the remaining milliseconds with RunriotUtils; the start-time view is written only
     * for NOT_STARTED.
     */
    private void setTimerDisplay(long timer, VIEW_TYPE type) {
        String timerDisplay = RunriotUtils.convertMillisToString(timer);

        if (type.equals(VIEW_TYPE.NOT_STARTED)) {
            ((TextView) findViewById(R.id.tvStartTime)).setText(timerDisplay);
        } else if ((type.equals(VIEW_TYPE.STARTED))) {
        }
    }


    /**
     * CountDownTimer that passes each tick's remaining time, together with its view type, to
     * setTimerDisplay every countDownInterval milliseconds.
     */
    public class CounterClass extends CountDownTimer {
        private VIEW_TYPE view_type;
        private boolean isEndsin;

        public CounterClass(long millisInFuture, long countDownInterval, VIEW_TYPE view_type, boolean isEndsin) {
            super(millisInFuture, countDownInterval);
            this.view_type = view_type;
            this.isEndsin = isEndsin;
        }

        @Override
        public void onFinish() {
            if (groupRunEventDetails == null) {
                return;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            setTimerDisplay(millisUntilFinished, view_type);

        }
    }

    /**
     * Only asks on API 23 and above, where runtime permissions exist. If coarse location is
     * missing, both coarse and fine are requested; otherwise the GPS check runs straight away.
     */
    private void askForLocationPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, ACTIVITY_REQUEST_CODE_LOCATION_PERMISSION);
            } else {
                RunGpsPermissionRequestor.checkGpsAndInvokeFunction(this, getApplicationContext(), () -> GALogger.info("RUNRIOT","gps on"));
            }
        }
    }


    /**
     * Both permissions must be granted, with indexes 0 and 1 following the order of the requested
     * array. Any other result, including an empty one, shows a toast and closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ACTIVITY_REQUEST_CODE_LOCATION_PERMISSION) {
            if (grantResults.length > 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                RunGpsPermissionRequestor.checkGpsAndInvokeFunction(this, getApplicationContext(), () -> GALogger.info("RUNRIOT","gps on"));
            } else {
                Toast.makeText(this, "permissions denied ", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
