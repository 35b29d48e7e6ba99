/*
 * Runs Google account selection and Google Fit authorization for a host activity, then reports the
 * outcome to a Callback as a STATUS and an optional Bundle of account details. The host must
 * forward its activity results to onActivityResult and its permission results to
 * onRequestPermissions, because the flow moves forward through the request codes declared here.
 * start either uses a preset account name or asks for GET_ACCOUNTS and shows an account picker.
 * The chosen account then goes through a sign-in intent in registration mode, or through a
 * directly built GoogleApiClient otherwise. Once apiCallback sees a connection, it checks for
 * step-count data sources, checks for a fixed application through the REST data-sources endpoint,
 * or returns account details. mClient, accountName, accessToken and the authInProgress,
 * isAutoEnabled and isRegistration flags are shared across these steps.
 */
package in.mpower.getactive.mapp.android.activity.device.nonble.googlefit;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.result.DataSourcesResult;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceManager;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.profile.JUserProfile;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ThreadPool;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GFitAuth {

    private static final String LOG_TAG = "GFitAuth";
    /**
     * Passed to requestServerAuthCode so the sign-in result can carry a server auth code for this
     * client ID.
     */
    private static final String SERVER_CLIENT_ID = "YOUR_SERVER_CLIENT_ID";

    /**
     * RC_SIGN_IN serves both as the account-picker result code and as the auto-manage client id in
     * enableAutoManage. REQUEST_OAUTH carries results from both the sign-in intent and connection
     * resolutions.
     */
    private static final int RC_SIGN_IN = 1;
    private static final int REQUEST_OAUTH = 2;
    private static final int REQUEST_ACCOUNTS_PERMISSION = 3;
    /**
     * The two permission codes separate a grant that should reopen the account picker from one
     * that should reconnect mClient.
     */
    private static final int REQUEST_ACCOUNTS_PERMISSION_REGISTRATION = 4;

    /**
     * Set once a connection resolution has been launched, so connFailListener does not start a
     * second one. It is cleared when a RC_SIGN_IN or REQUEST_OAUTH result arrives.
     */
    private boolean authInProgress = false;
    private GoogleApiClient mClient;

    private Callback _callback;
    private Activity _activity;

    private ProgressDialog progressDialog;
    private boolean isFirst = true;

    /**
     * Chooses between the sign-in-intent flow with a progress dialog (true) and a direct client
     * connection (false). It also gates every dialog and all post-connect work in apiCallback.
     */
    private boolean isRegistration = true;
    private boolean isGFit = true;
    private boolean isMifit = false;

    private String accountName = null;
    /**
     * Set only by checkForMiFit. It is added to the result bundle only when it holds a valid
     * value.
     */
    private String accessToken = null;

    /**
     * Marks mClient as built with enableAutoManage, so the REQUEST_OAUTH branches call
     * stopAutoManage only in that case. A connection resolution clears it.
     */
    private boolean isAutoEnabled = false;

    /**
     * A valid name set here makes start skip the picker and go straight to authentication.
     */
    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * Outcomes passed to Callback. AUTH_SUCCESS and AUTH_NO_MIFIT come with an account bundle, and
     * the others pass null.
     */
    public enum STATUS {
        AUTH_FAILED,
        AUTH_SUCCESS,
        AUTH_NO_DATASOURCE,
        NO_PLAY_SERVICES,
        AUTH_CANCEL,
        NO_ACCOUNTS_PERMISSION,
        AUTH_NO_MIFIT,
        ACCOUNT_NOT_PRESENT
    }
    public interface Callback {
        void onGFitAuthCallback(STATUS status,Bundle userInfo);
    }
    public GFitAuth(Activity activity, Callback callback) {
        this._activity = activity;
        this._callback = callback;
    }
    /**
     * Does nothing outside registration mode or once the activity is finishing, since showing a
     * dialog on a finishing window can fail. The dialog is created once, reused, and cannot be
     * cancelled by the user. An empty message falls back to "Loading...".
     */
    private void showProgressDialog(String msg) {
        if(_activity== null || _activity.isFinishing()) {
            return;
        }
        if(isRegistration) {
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(_activity);
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setCancelable(false);
            }
            if(TextUtils.isEmpty(msg))msg = "Loading...";
            this.progressDialog.setMessage(msg);
            this.progressDialog.show();
        }
    }
    private void dismissProgressDialog() {
        if(this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    public void setRegistration(boolean registration) {
        isRegistration = registration;
    }

    public void setGFit(boolean GFit) {
        isGFit = GFit;
    }

    public void setMifit(boolean mifit) {
        isMifit = mifit;
    }

    /**
     * A preset account name skips the Play Services check, the permission request and the picker.
     * The host must already forward results to this object before calling.
     */
    public void start() {
        //check if auth account name is valid
        if(Assert.isValid(this.accountName)) {
            this.authenticateGoogleAccount(this.accountName);
            return;
        }
        //check the google play services
        this.showGoogleAccountPicker();
    }

    /**
     * Play Services is checked before the permission. A missing GET_ACCOUNTS grant is requested
     * here, and onRequestPermissions calls this method again after a grant. The picker and the
     * no-account alert both use RC_SIGN_IN, so the chosen account comes back through the first
     * branch of onActivityResult.
     */
    private void showGoogleAccountPicker() {
        if (!GFitAuthUtil.hasGPlayServices(this._activity)) {
            doCallback(STATUS.NO_PLAY_SERVICES, null);
            return;
        }
        if (ContextCompat.checkSelfPermission(this._activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this._activity, new String[]{Manifest.permission.GET_ACCOUNTS},
                    REQUEST_ACCOUNTS_PERMISSION);
        }
        else {
            if(GFitAuthUtil.deviceHasGoogleAccounts(this._activity)) {
               GFitAuthUtil.startAccountPicker(this._activity, RC_SIGN_IN);
            }
            else {
                GFitAuthUtil.showNoGoogleAccountAlert(_activity, RC_SIGN_IN);
            }
        }
    }


    /**
     * Registration mode launches the sign-in intent with fitness-read scope, email, profile and a
     * server auth code. Other modes build a Sensors and Plus client that connects straight away.
     * In that mode, onConnected only dismisses the dialog.
     */
    private void authenticateGoogleAccount(String accountName) {
        if(isRegistration) {
            this.showProgressDialog("Connecting...");
            //Sign in options..
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .requestId()
                    .setAccountName(accountName)
                    .requestScopes(new Scope(Scopes.FITNESS_ACTIVITY_READ))
                    .requestServerAuthCode(SERVER_CLIENT_ID)
                    .build();

            // An earlier auto-managed client on this activity still holds the RC_SIGN_IN client
            // id. enableAutoManage throws if that id is already taken, so the id is released and
            // the old client disconnected before building a new one.
            if (mClient != null) {
                try {
                    mClient.stopAutoManage((FragmentActivity) _activity);
                } catch (IllegalStateException e) {
                    // This client is not auto-managed, so it holds no RC_SIGN_IN slot.
                }
                mClient.disconnect();
            }

            // Auto-management connects the client with the activity lifecycle, and its failures
            // reach connFailListener.
            mClient = new GoogleApiClient.Builder(_activity)
                    .enableAutoManage((FragmentActivity) _activity, RC_SIGN_IN, connFailListener)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addApi(Fitness.SENSORS_API)
                    .build();

            // The sign-in result returns as REQUEST_OAUTH. isAutoEnabled tells that handler to
            // release the auto-managed client.
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mClient);
            isAutoEnabled = true;
            _activity.startActivityForResult(signInIntent, REQUEST_OAUTH);
        }
        else {
            List<Api<? extends Api.ApiOptions.NotRequiredOptions>> apis = Arrays.asList(Fitness.SENSORS_API, Plus.API);
            List<Scope> scopes = Arrays.asList(new Scope(Scopes.FITNESS_ACTIVITY_READ), new Scope(Scopes.PLUS_LOGIN));
            mClient = GFitUtils.buildApiClient(_activity, accountName, apiCallback, connFailListener, apis, scopes);
            mClient.connect();
        }
    }

    /**
     * Runs on a pool thread because GoogleAuthUtil.getToken blocks and must not run on the main
     * thread. After getting a token, it lists the account's Fit data sources over REST. The result
     * is AUTH_SUCCESS when any source's application package name equals the fixed package,
     * AUTH_NO_MIFIT when none does, and AUTH_FAILED when the download fails.
     */
    private void checkForMiFit() {
        this.showProgressDialog("Checking if mi band is connected with your google fit account or not...");
        ThreadPool.get().postTask(()->{
            // Reset first so a token from an earlier run is not reported when getToken throws.
            accessToken = null;
            try {
                // GoogleAuthUtil.getToken expects scopes in the "oauth2:<scope>" form.
                String scope = "oauth2:"+Scopes.FITNESS_ACTIVITY_READ;
                accessToken = GoogleAuthUtil.getToken(_activity, accountName, scope);
            } catch (IOException | GoogleAuthException e) {
                e.printStackTrace();
            }
            // Logs only whether a token exists, never the token itself.
            GALogger.i(LOG_TAG,"Access token obtained : "+(accessToken != null));
            DataDownloadManager.DownloadRequest.Builder requestBuilder = new DataDownloadManager.DownloadRequest.Builder("https://www.googleapis.com/fitness/v1/users/me/dataSources",null);
            requestBuilder.asJSON(DataSourceList.class)
                    .header("Content-Type","application/json")
                    .header("Authorization","Bearer "+accessToken);
            DataDownloadManager.DownloadRequest request = requestBuilder.build();
            DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(request);
            GALogger.i(LOG_TAG,"Success : "+status.isSuccess());
            if(status.isSuccess()) {
                boolean exists = false;
                // The cast holds because the request asked asJSON(DataSourceList.class).
                DataSourceList dataSourceList = (DataSourceList)status.data;
                for(DataSourceList.DataSourceItem item : dataSourceList.getDataSource()) {
                    if(item.getApplication() != null &&
                            Assert.isValid(item.getApplication().getPackageName()) &&
                                item.getApplication().getPackageName().equals("com.xiaomi.hm.health")) {
                        exists = true;
                        break;
                    }
                }
                // Both outcomes carry the account bundle, so a caller can keep the account even
                // without the application's data source.
                if(exists) {
                    Bundle bundle = getUserAccountDetails(this.mClient);
                    doCallback(STATUS.AUTH_SUCCESS, bundle);
                    return;
                } else {
                    Bundle bundle = getUserAccountDetails(this.mClient);
                    doCallback(STATUS.AUTH_NO_MIFIT, bundle);
                    return;
                }
            }
            doCallback(STATUS.AUTH_FAILED,null);
        });
    }

    /**
     * Four branches. A successful RC_SIGN_IN stores the picked account and authenticates it. A
     * successful REQUEST_OAUTH continues in the background. A failed REQUEST_OAUTH reports
     * AUTH_CANCEL. Every other code, including a cancelled picker, also reports AUTH_CANCEL.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN && resultCode == Activity.RESULT_OK) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            this.accountName = accountName;
            this.authInProgress = false;
            this.isFirst = true;
            authenticateGoogleAccount(accountName);
        } else if(requestCode == REQUEST_OAUTH && resultCode == Activity.RESULT_OK) {
            authInProgress = false;
            // Releases the RC_SIGN_IN auto-manage slot before mClient is replaced below. This is
            // skipped after a resolution, whose client was not auto-managed.
            if(isAutoEnabled) {
                mClient.stopAutoManage((FragmentActivity) _activity);
            }
            // Moved to the thread pool because the profile download below blocks.
            ThreadPool.get().postTask(()->{
                try {
                    boolean isProfileUpdated;
                    // For a logged-in user, the account name is posted as a single "userToken"
                    // entry, serialized to JSON and URI-encoded. Only after the server accepts it
                    // does the local profile get the token and the client connect. A rejected post
                    // reports AUTH_FAILED.
                    if(AuthManager.getInstance().isLoggedIn()) {
                        Map<String, Object> body = new HashMap<>();
                        body.put("userToken", accountName);
                        DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder("https://app.example/api/0.1/user/data/profile/update", null);
                        builder.asUserMode().method(HTTP_METHOD.POST).asJSON(JUserProfile.class).postUserDataParameter(Uri.encode(JSONAdapter.toJSON((Object) body)));
                        DataDownloadManager.DownloadRequest request = builder.build();
                        DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(request);
                        isProfileUpdated = status.isSuccess();
                        if(isProfileUpdated) {
                            UserProfile jUserProfile = ProfileDataManager.getInstance().getData(null);
                            jUserProfile.setUserToken(accountName);
                            List<Api<? extends Api.ApiOptions.NotRequiredOptions>> apis = Arrays.asList(Fitness.SENSORS_API, Plus.API);
                            List<Scope> scopes = Arrays.asList(new Scope(Scopes.FITNESS_ACTIVITY_READ), new Scope(Scopes.PLUS_LOGIN));
                            // This client is not auto-managed and reports to apiCallback, which
                            // then runs the isGFit, isMifit or plain-success step.
                            mClient = GFitUtils.buildApiClient(_activity, accountName, apiCallback, connFailListener, apis, scopes);
                            mClient.connect();
                        }
                        else {
                            doCallback(STATUS.AUTH_FAILED,null);
                        }
                    }
                    else {
                        //this is not a logged in user, hence cannot save data on server
                        List<Api<? extends Api.ApiOptions.NotRequiredOptions>> apis = Arrays.asList(Fitness.SENSORS_API, Plus.API);
                        List<Scope> scopes = Arrays.asList(new Scope(Scopes.FITNESS_ACTIVITY_READ), new Scope(Scopes.PLUS_LOGIN));
                        mClient = GFitUtils.buildApiClient(_activity, accountName, apiCallback, connFailListener, apis, scopes);
                        mClient.connect();
                    }
                }
                catch (DataAdapterException e) {
                    e.printStackTrace();
                    doCallback(STATUS.AUTH_FAILED,null);
                }
            });
        }
        else if(requestCode == REQUEST_OAUTH) {
            authInProgress = false;
            if(isAutoEnabled) {
                mClient.stopAutoManage((FragmentActivity) _activity);
            }
            doCallback(STATUS.AUTH_CANCEL,null);
        }
        else {
            doCallback(STATUS.AUTH_CANCEL,null);
        }
    }


    /**
     * A failure with no resolution is reported as NO_PLAY_SERVICES. A resolvable failure launches
     * its resolution once, and the result returns as REQUEST_OAUTH. While authInProgress is set,
     * later failures are ignored and no callback is made.
     */
    GoogleApiClient.OnConnectionFailedListener connFailListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            dismissProgressDialog();
            GALogger.info(LOG_TAG ,"Connection failed. Cause: %s", result.toString());
            if (!result.hasResolution()) {
                doCallback(STATUS.NO_PLAY_SERVICES, null);
            } else {
                // The user has not authorized the app or revoked access.
                if (!authInProgress) {
                    try {
                        GALogger.info(LOG_TAG  ,"Attempting to resolve failed connection");
                        isFirst = true;
                        // Cleared so the REQUEST_OAUTH handler skips stopAutoManage for this
                        // resolution's result.
                        isAutoEnabled = false;
                        result.startResolutionForResult(_activity, REQUEST_OAUTH);
                        authInProgress = true;
                    } catch (IntentSender.SendIntentException e) {
                        GALogger.e(LOG_TAG ,"Exception while starting resolution activity");
                        // If the resolution screen cannot start, the connection is retried, and a
                        // repeated failure lands back in this listener.
                        mClient.connect();
                    }
                }
            }
        }
    };

    /**
     * In registration mode, GET_ACCOUNTS must be granted before account details are read. If it is
     * missing, a permission request is made and onRequestPermissions reconnects mClient. isGFit
     * wins over isMifit, and with neither set the result is AUTH_SUCCESS with account details.
     */
    GoogleApiClient.ConnectionCallbacks apiCallback = new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(Bundle bundle) {
            GALogger.i(LOG_TAG ,"Connected to google api client");
            dismissProgressDialog();
            if(isRegistration) {
                if (ContextCompat.checkSelfPermission(_activity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(_activity, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_ACCOUNTS_PERMISSION_REGISTRATION);
                    return;
                }
                if (isGFit) {
                    showProgressDialog("Looking for data sources...");
                    findDataSources();
                } else if (isMifit) {
                    checkForMiFit();
                } else {
                    Bundle bundle1 = getUserAccountDetails(mClient);
                    doCallback(STATUS.AUTH_SUCCESS, bundle1);
                }
            }
        }

        // Requests derived step-count-delta sources. gfit becomes true if any returned source has
        // that data type, so an empty result reports AUTH_NO_DATASOURCE.
        private void findDataSources() {
            Fitness.SensorsApi.findDataSources(mClient, new DataSourcesRequest.Builder()
                    .setDataTypes( DataType.TYPE_STEP_COUNT_DELTA )
                    .setDataSourceTypes( DataSource.TYPE_DERIVED )
                    .build())
                    .setResultCallback(new ResultCallback<DataSourcesResult>() {
                        @Override
                        public void onResult(DataSourcesResult dataSources) {
                             GALogger.i(LOG_TAG, "Result: " + dataSources.getStatus().toString());
                            boolean gfit = false;
                            for (DataSource dataSource : dataSources.getDataSources()) {
                                 GALogger.i(LOG_TAG, "Data source found: " + dataSource.toString());
                                 GALogger.i(LOG_TAG, "Data Source type: " + dataSource.getDataType().getName());
                                if(dataSource.getDataType().equals( DataType.TYPE_STEP_COUNT_DELTA )) {
                                    gfit = true;
                                }
                            }
                            dismissProgressDialog();
                            if(!gfit) {
                                doCallback(STATUS.AUTH_NO_DATASOURCE,null);
                            }
                            else {
                                Bundle bundle = getUserAccountDetails(mClient);
                                doCallback(STATUS.AUTH_SUCCESS, bundle);
                            }
                        }
                    });
        }

        // A suspension only logs and shows a toast. No STATUS reaches the Callback, and the dialog
        // is closed.
        @Override
        public void onConnectionSuspended(int i) {
            dismissProgressDialog();
            if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                GALogger.i(LOG_TAG ,"Connection lost.  Cause: Network Lost.");
            } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                GALogger.i(LOG_TAG ,"Connection lost.  Reason: Service Disconnected");
            }
            Toast.makeText(_activity, "Connection lost", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The bundle always holds "email" from accountName, and holds "access_token" only when
     * checkForMiFit got a valid one. Profile fields are added only when the client has Plus
     * connected, as clients built through GFitUtils here do, and each field only when the person
     * has it.
     */
    private Bundle getUserAccountDetails(GoogleApiClient mClient) {
        Bundle map = new Bundle();
        map.putString("email",accountName);
        if(Assert.isValid(accessToken)) {
            map.putString("access_token", accessToken);
        }
        if(!mClient.hasConnectedApi(Plus.API)) {
            return map;
        }
        try {
            // SecurityException is caught so a missing account permission does not stop the bundle
            // from being built.
            Plus.AccountApi.getAccountName(mClient);
        }
        catch (SecurityException e) {
            e.printStackTrace();
        }
        Person person = Plus.PeopleApi.getCurrentPerson(mClient);
        if(person != null) {
            if(person.hasImage()) {
                // Replaces the substring "?sz=50" in the image URL with "?sz=100". A URL without
                // that exact substring is left unchanged.
                map.putString("profile_pic", person.getImage().getUrl().replace("?sz=50", "?sz=100"));
            }
            if(person.hasDisplayName()) {
                map.putString("name", person.getDisplayName());
            }
            if(person.hasBirthday()) {
                map.putString("birthday", person.getBirthday());
            }
            if(person.hasGender()) {
                map.putInt("gender", person.getGender());
            }
            if(person.hasName()) {
                // With given name "G" and family name "F" this gives "G F". With only a family
                // name it gives " F", and with only a given name it gives "G".
                map.putString("fullname", (Assert.isValid(person.getName().getGivenName()) ? person.getName().getGivenName() : "")
                        + (Assert.isValid(person.getName().getFamilyName()) ? (" "+person.getName().getFamilyName()) : ""));
            }
        }
        return map;
    }


    /**
     * The host must forward its permission results here. A grant counts only when exactly one
     * permission, GET_ACCOUNTS, came back granted. The length check fails on an empty array before
     * grantResults is read.
     */
    public void onRequestPermissions(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_ACCOUNTS_PERMISSION) {
            if (permissions.length == 1 && Manifest.permission.GET_ACCOUNTS.equals(permissions[0]) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showGoogleAccountPicker();
            } else {
                doCallback(STATUS.NO_ACCOUNTS_PERMISSION, null);
            }
        }
        else if(requestCode == REQUEST_ACCOUNTS_PERMISSION_REGISTRATION) {
            if (permissions.length == 1 && Manifest.permission.GET_ACCOUNTS.equals(permissions[0]) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Reconnecting runs onConnected again, which now passes the permission check.
                mClient.connect();
            } else {
                doCallback(STATUS.NO_ACCOUNTS_PERMISSION, null);
            }
        }
    }

    /**
     * The dialog is dismissed before the callback runs and mClient is disconnected after it, so
     * the callback can still use a connected client. Callers can be pool threads from
     * checkForMiFit and the REQUEST_OAUTH branch, so the Callback may run off the main thread.
     */
    private void doCallback(STATUS status,Bundle object) {
        this.dismissProgressDialog();
        if(_callback != null) {
            _callback.onGFitAuthCallback(status,object);
        }
        clearMClient();
    }

    /**
     * Only a connected client is disconnected, and the mClient reference is kept.
     */
    private void clearMClient() {
        if(mClient != null && mClient.isConnected()) {
            mClient.disconnect();
        }
    }

    /**
     * Dropping the dialog means a later showProgressDialog creates a new one.
     */
    public void onDestroy() {
        this.dismissProgressDialog();
        progressDialog = null;
    }

    //all data sync ui interactions and related tasks here

    private void syncGfitDataOnActivityPage() {
        // Builds a Fit task manager around the shared device manager and starts the activity-page
        // sync with 30_000L.
        DeviceManager deviceManager = CommonUtils.getDeviceManager();
        deviceManager.getDevice();
        TaskManagerGFitImpl googleApiTaskManager = new TaskManagerGFitImpl(deviceManager);
        googleApiTaskManager.syncGfitDataOnActivityPage(30_000L);
    }


    /**
     * Separate from the auth flow. It replaces mClient with a History, Recording and Plus client
     * that uses its own callbacks and starts the sync once connected. context must be an Activity
     * because of the casts. A resolution started on failure returns to that activity as
     * REQUEST_OAUTH.
     */
    public void checkActivityDataFetchPermissions(final Context context, String accountName) {
        GALogger.i("GFIT-TM","checkActivityDataFetchPermissions");
        List<Api<? extends Api.ApiOptions.NotRequiredOptions>> apis = Arrays.asList(Fitness.HISTORY_API, Fitness.RECORDING_API, Plus.API);
        List<Scope> scopes = Arrays.asList(new Scope(Scopes.FITNESS_ACTIVITY_READ), new Scope(Scopes.PLUS_LOGIN));
        GoogleApiClient.OnConnectionFailedListener onConnFailed = getGenericConnFailListener((Activity) context);

        GoogleApiClient.ConnectionCallbacks apiCallback = new GoogleApiClient.ConnectionCallbacks() {

            @Override
            public void onConnected(Bundle bundle) {
                GFitAuth.this.syncGfitDataOnActivityPage();
            }

            @Override
            public void onConnectionSuspended(int i) {
                if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                    GALogger.i(LOG_TAG ,"Connection lost.  Cause: Network Lost.");
                } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                    GALogger.i(LOG_TAG ,"Connection lost.  Reason: Service Disconnected");
                }
            }
        };

        mClient = GFitUtils.buildApiClient((Activity) context, accountName, apiCallback, onConnFailed, apis, scopes);
        mClient.connect();
    }

    /**
     * A failure without a resolution is only logged. Otherwise the resolution is started on the
     * given activity. There is no authInProgress guard and no STATUS callback, and the error line
     * is logged whether or not the resolution started.
     */
    private GoogleApiClient.OnConnectionFailedListener getGenericConnFailListener(final Activity activity) {
        return new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {

                if (!result.hasResolution()) {
                    GALogger.info("GFitAuth" ,"Error connecting using google api for data sync : code=%d, message=%s", result.getErrorCode(), result.getErrorMessage());
                    return;
                }

                if (activity != null) {
                    try {
                        //onActivityResult of this activity with this request code will be called by system when
                        // user does something on this intent
                        result.startResolutionForResult(activity, REQUEST_OAUTH);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }

                GALogger.e("GFitAuth" ,"Connection failed. Possible cause could be that app access has been revoked.");
            }
        };
    }
}
