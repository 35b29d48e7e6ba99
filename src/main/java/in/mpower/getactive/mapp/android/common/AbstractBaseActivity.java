package in.mpower.getactive.mapp.android.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.auth.AuthState;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.profile.JAppRating;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.GASpinner;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.json.GenericMap;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * BaseActivity which contains methods and required variables common to all the activities of the application.
 */
public abstract class AbstractBaseActivity extends AppCompatActivity {
    /**
     * Kept so onDestroy can cancel a pending post; onPostExecute clears it once the task finishes.
     */
    private RequestRatingUpdateAsyncTask requestRatingUpdateAsyncTask;
    private AlertDialog.Builder builder;

    /**
     * Null whenever no dialog is held; hideProgress always resets it to null.
     */
    protected ProgressDialog _dataFetchProgressDialog = null;
    /**
     * Cancelled and cleared in onPause.
     */
    private WeightPopupAsyncTask _asyncWeightTask;
    private GASpinner gaSpinner;

    /**
     * Broadcast receiver to handle low battery notifications.
     */
    private BroadcastReceiver _lowBatteryBroadcastReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Ignores every action except the low-battery one, including intents with no
                // action.
                if (action == null || !action.equals("in.mpower.ga.action.SYSTEM_NOTIFY_LOW_BATTERY")) {
                    return;
                }
                final String emailID = intent.getStringExtra("in.mpower.ga.extra.USER_EMAIL_ID");
                if (emailID == null)    {
                    return;
                }
                final AuthState authState = AuthManager.getInstance().getAuthState();
                // Only acts when the extra's email equals the logged-in user, so broadcasts for
                // another account or with no login are dropped.
                if (authState == null || !emailID.equals(authState.getUser()))  {
                    return;
                }
                handleLowBatteryNotification();
            }
        };

    private BroadcastReceiver _dataRefreshBroadcastReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null || !action.equals("in.mpower.ga.action.SYSTEM_NOTIFY_DATA_REFRESH")) {
                    return;
                }
                final String emailID = intent.getStringExtra("in.mpower.ga.extra.USER_EMAIL_ID");
                if (emailID == null)    {
                    return;
                }
                final AuthState authState = AuthManager.getInstance().getAuthState();
                if (authState == null || !emailID.equals(authState.getUser()))  {
                    return;
                }
                // The subclass handler runs first; the offline-notify extra is read only
                // afterwards.
                handleDataRefresh();

                // An absent extra counts as false.
                boolean showNotification = intent.getBooleanExtra("in.mpower.ga.extra.OFFLINE_DATA_NOTIFY", false);
                if (showNotification) {
                    AndroidUtils.isOnline(getApplicationContext());
                }
            }
        };

protected void showProgress(String message) {
        // A dialog that is already showing is reused and only its message changes; otherwise a
        // fresh, non-cancellable dialog replaces any dismissed one.
        if (_dataFetchProgressDialog == null || !_dataFetchProgressDialog.isShowing()) {
            // Create a progress dialog.
            _dataFetchProgressDialog = new ProgressDialog(this);

            // Disable the back button for progress dialog.
            _dataFetchProgressDialog.setCancelable(false);

            // Progress dialog on touch outside will not be cancelled.
            _dataFetchProgressDialog.setCanceledOnTouchOutside(false);

            // Indeterminate progress - We don't know how long it will take.
            _dataFetchProgressDialog.setIndeterminate(true);

            // Sets the spinner style.
            _dataFetchProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            // Sets the message.
            _dataFetchProgressDialog.setMessage(message);

            // Show the dialog which is in the action of fetching data.
            _dataFetchProgressDialog.show();
        } else {
            _dataFetchProgressDialog.setMessage(message);
        }
    }

    /**
     * The spinner is created once and reused. A message that fails Assert.isValid leaves the
     * earlier text in place.
     */
    protected void showSpinner(String message) {
        if (gaSpinner == null) {
            gaSpinner = new GASpinner(this);
        }
        if (Assert.isValid(message)){
            gaSpinner.setMessage(message);
        }
        gaSpinner.show(true);
    }

    protected void hideSpinner() {
        if (gaSpinner != null) {
           gaSpinner.show(false);
        }
    }

    /**
     * Clearing the reference even when nothing was showing forces the next showProgress to build a
     * new dialog.
     */
    protected void hideProgress() {
        if (_dataFetchProgressDialog != null && _dataFetchProgressDialog.isShowing()) {
            _dataFetchProgressDialog.dismiss();
        }

        _dataFetchProgressDialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
    }

    /**
     * Method which is called whenever an Activity comes to foreground.
     */
    @Override
    protected void onResume()   {
        super.onResume();
        registerReceiver(_lowBatteryBroadcastReceiver, new IntentFilter("in.mpower.ga.action.SYSTEM_NOTIFY_LOW_BATTERY"));
        registerReceiver(_dataRefreshBroadcastReceiver, new IntentFilter("in.mpower.ga.action.SYSTEM_NOTIFY_DATA_REFRESH"));
        // All of these steps run on every resume of every subclass while logged in. They are
        // skipped entirely when logged out.
        if (AuthManager.getInstance().isLoggedIn()) {
            // Register device with FCM.
            CommunicationHandler.getInstance().performAction("FCM_REGISTER");


            // Register device with the server.
            CommunicationHandler.getInstance().performAction("REGISTER_ON_LAUNCH");

            // Request ratings if available
            requestRating();
            //Weight asking popup
            handleWeightPopup();

            // Notification handling when the application
            // goes to foreground from background.
            CommunicationHandler.getInstance().performAction("NOTIFICATION_ONRESUME");


        }
    }

    /**
     * Method which is called whenever an Activity comes to active area / foreground.
     */
    @Override
    protected void onStart()    {
        super.onStart();
    }

    /**
     * Method which is called whenever an Activity goes to background / non-active area.
     * This method unregisters the receivers registered in onResume and cancels the pending weight
     * update task. The rating post goes on, as Rate Now pauses this activity at once by opening the
     * store.
     */
    @Override
    protected void onPause()    {
        super.onPause();
        unregisterReceiver(_lowBatteryBroadcastReceiver);
        unregisterReceiver(_dataRefreshBroadcastReceiver);
        if (_asyncWeightTask != null) {
            _asyncWeightTask.cancel(true);
            _asyncWeightTask = null;
        }

    }

    /**
     * Method which is called whenever an Activity goes to background.
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Method which is called whenever an Activity will be destroyed.
     */
    @Override
    protected void onDestroy() {
        // A task cancelled here gets onCancelled instead of onPostExecute, so its result is never
        // written to the local rating record.
        if (requestRatingUpdateAsyncTask != null) {
            // Stop the async task.
            requestRatingUpdateAsyncTask.cancel(true);
            requestRatingUpdateAsyncTask = null;
        }

        super.onDestroy();
    }

    /**
     * Method which is called whenever intent is received when it is there in the stack.
     *
     * @param intent The pending intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This is to avoid the slide animation for proper panel transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Method which will handle the Low battery notification.
     * Derived classes can override this method to handle this notification.
     */
    protected void handleLowBatteryNotification()   {
        // Default handler. The OK button only dismisses the dialog; subclasses may override it.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle("Critical Battery Alert!!!").
                setMessage(R.string.system_notification_low_battery).
                setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                }).create().show();
    }

    /**
     * Method which will handle the data refresh notification.
     * Derived classes implement this method to handle this notification.
     */
    abstract protected void handleDataRefresh();


    /**
     * Subclasses need to invoke this event for logging an opened screen.
     *
     * @param category Name of the opened screen
     */
    protected void analyticsScreenOpened(String category) {
        AndroidUtils.analyticsScreenOpened(category);
    }

    /**
     * Subclasses need to invoke this event for triggering analytics event.
     *
     * @param category Category for the analytics event
     * @param action Action for the analytics event
     * @param label Label for the analytics event
     */
    protected void analyticsEventTriggered(String category, String action, String label) {
        AndroidUtils.analyticsEventTriggered(category, action, label);
    }

    protected void analyticsEventTriggered(String category, String action, String label, long val) {
        AndroidUtils.analyticsEventTriggered(category, action, label, val);
    }

    /**
     * Receive rating
     */
    private void requestRating()    {
        // The local copy is preferred. Otherwise the profile's rating is cached locally, and
        // without one there is nothing to ask. Any exception is logged and the resume continues
        // with no prompt.
        try {
            JAppRating appRating = AndroidUtils.getLocalAppRating();
            if (appRating == null)  {
                // data not received
                appRating = ProfileDataManager.getInstance().getData(null).getAppRating();
                if (appRating == null)  {
                    // Data itself is not there. So no option to request app review.
                    return;
                } else  {
                    AndroidUtils.setLocalAppRating(appRating);
                }
            }

            // AppRating data is already there. So process the data.
            if (appRating.getServerUpdateResponse() == -1)    {
                // Server is not updated by response.
                captureRequestRatingResponse(null, appRating.getResp());
            } else {
                // The prompt is shown only while online, so an answer can normally be posted at
                // once.
                if (appRating.shouldAskForRating()) {
                    // Ask for app review only when the application is online.
                    if (AndroidUtils.isOnline(getApplicationContext())) {
                        showRatingPopup();
                    }
                }
            }

        } catch (Exception e)   {
            GALogger.i("GAAB", "Unable to fetch apprating object from datamanager");
        }
    }

    /**
     * Every way out of the dialog records a response, including cancelling with no choice (NONE).
     * Rate Now opens the store page before recording OK.
     */
    void showRatingPopup()    {
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        // set dialog message
        alertDialogBuilder
                .setTitle("Rate us")
                .setMessage("Having fun ! How about rating us in play store and help us serve you better ?")
                .setPositiveButton("Rate Now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Open the store page of the application
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=" + getPackageName()));
                        startActivity(intent);
                        captureRequestRatingResponse(dialog, JAppRating.RESPONSE.OK);
                    }
                })
                .setNeutralButton("Never Ask", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Close the dialog and record that the user never wants to be asked
                        captureRequestRatingResponse(dialog, JAppRating.RESPONSE.ASK_NEVER);
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Close the dialog and record that the user wants to be asked later
                        captureRequestRatingResponse(dialog, JAppRating.RESPONSE.ASK_LATER);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dialog dismissed without a choice.
                        captureRequestRatingResponse(dialog, JAppRating.RESPONSE.NONE);
                    }
                })
                .create().show();
    }

    /**
     * A null dialog marks a retry of a stored response. Each call starts a new post task and
     * overwrites the field.
     */
    private void captureRequestRatingResponse(DialogInterface dialog, JAppRating.RESPONSE response) {
        if (dialog != null) {
            dialog.dismiss();
            // Log the analytics notification for the user response
            analyticsEventTriggered("APP_REQUEST_RATING", response.name(), "NORMAL");
        } else {
            // Here this is the retry attempt so we need to capture this
            analyticsEventTriggered("APP_REQUEST_RATING", response.name(), "RETRY");
        }

        // Post the server update response
        requestRatingUpdateAsyncTask = new RequestRatingUpdateAsyncTask(response);
        requestRatingUpdateAsyncTask.execute();
    }



   /**
    * No popup when there are no health details or the stored weight is zero or negative. The field
    * is prefilled with the current weight.
    */
   private void showWeightPopup() {

       UserProfile data = ProfileDataManager.getInstance().getData(null);
       if (data.getHealthDetails() == null)  {
           return;
       }
       final float weight = data.getHealthDetails().getWeight();
       if (weight <= 0) {
           return;
       }
        View view = getLayoutInflater().inflate(R.layout.weight_popup, null);
        final EditText et = (EditText) view.findViewById(R.id.weight_popup_value);
        et.setText(String.valueOf(weight));

        builder = new AlertDialog.Builder(this);
        builder.setTitle("Update Your Weight");
        builder.setView(view);
        final Dialog dialog = builder.create();
        Button updateButton = (Button) view.findViewById(R.id.weightUpdateBtn);
        Button remndButton = (Button) view.findViewById(R.id.weightRemindBtn);
        Button cancelButton = (Button) view.findViewById(R.id.weightCancelBtn);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float weightUpdate;
                try {
                    // Unparsable input, such as an empty field, gets the same message as an
                    // out-of-range value.
                    weightUpdate = Float.parseFloat(et.getText().toString().trim());
                } catch (NumberFormatException e) {
                    Toast.makeText(AbstractBaseActivity.this,"Out of range. Valid range (20-200)", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The bounds are inclusive: 20 and 200 are accepted, 19.9 and 200.1 are rejected.
                if (weightUpdate < 20 || weightUpdate > 200) {
                    Toast.makeText(AbstractBaseActivity.this,"Out of range. Valid range (20-200)", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                analyticsEventTriggered("WEIGHT_UPDATE", "UPDATE", "");
                _asyncWeightTask = new WeightPopupAsyncTask(weightUpdate, true);
                _asyncWeightTask.execute();

            }
        });

        // Remind Later sends nothing to the server; only the local day gate affects the next ask.
        remndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                analyticsEventTriggered("WEIGHT_UPDATE", "REMIND_LATER", "");
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel posts without a weight key (isUpdate is false) so the server still
                // records the ask.
                _asyncWeightTask = new WeightPopupAsyncTask(0,false);
                _asyncWeightTask.execute();
                analyticsEventTriggered("WEIGHT_UPDATE", "CANCEL", "");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Example: the server's last ask was in the previous month and the last local ask was 30 hours
     * ago, so the popup shows. A local value of 0 (no earlier local ask) never shows it. The local
     * time is saved on every logged-in resume, so the popup appears only after a gap of more than
     * a day between resumes.
     */
    private void handleWeightPopup() {
        UserProfile profile = ProfileDataManager.getInstance().getData(null);
        long ts = profile.getLastWeightAskTime();
        DataStoreManager.StoredItem asktime = DataStoreManager.getFromDefault("gaweight_lastask", DataStoreManager.ObjectType.LONG);
        long localSave = (long) asktime.getData();
        // Ask when the month changed since the last server-side ask and the last local ask is older than a day
        boolean askWeightPopup = !isSameMonth(ts, System.currentTimeMillis()) && localSave > 0
                && (System.currentTimeMillis() - localSave) > DateUtils.DAY_IN_MILLIS;

        if (askWeightPopup) {
            showWeightPopup();
        }
        saveLocalAsk();
    }

    /**
     * Month and year are both compared in the device's default time zone, so January of two
     * different years does not match. A timestamp of 0 falls in the epoch month and never matches
     * the present.
     */
    private boolean isSameMonth(long ts1, long ts2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(ts1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(ts2);
        return cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    private void saveLocalAsk() {
        DataStoreManager.saveToDefault("gaweight_lastask", System.currentTimeMillis(), DataStoreManager.ObjectType.LONG);
    }

    /**
     * Posts the chosen rating response. The result is an HTTP status from the download, or -1 when
     * offline, and is stored as the server update response.
     */
    private class RequestRatingUpdateAsyncTask extends AsyncTask<Void, Void, Integer> {
        private RequestRatingResponse requestJSON;

        public RequestRatingUpdateAsyncTask(JAppRating.RESPONSE resp)  {
            requestJSON = new RequestRatingResponse(resp);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (AndroidUtils.isOnline(getApplicationContext()))    {
                DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder("https://www.fitness-app.example/api/m1/user/data/apprating/ur", null);
                builder.asUserMode().method(HTTP_METHOD.POST).postUserDataParameter(requestJSON);
                DataDownloadManager.DownloadRequest request = builder.build();
                DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(request);
                return new Integer(status.responseCode);
            } else  {
                return new Integer(-1);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cleared first so onDestroy does not try to cancel a task that has already finished.
            requestRatingUpdateAsyncTask = null;
            // These codes are only logged; the local record below is updated for every result.
            if (result == HttpURLConnection.HTTP_OK)   {
                GALogger.i("UPDATE_RATING", "Rating updated successfully");

            } else if (result == 701)    {
                GALogger.i("UPDATE_RATING", "Invalid or missing parameter");
            } else if (result == 601 || result == 603)   {
                GALogger.i("UPDATE_RATING", "User is not logged in");
            } else if (result == 606)    {
                GALogger.i("UPDATE_RATING", "User does not exist");
            }

            // Any result other than -1 ends the retry loop in requestRating, even a failure code.
            JAppRating appRating = AndroidUtils.getLocalAppRating();
            if (appRating != null) {
                // Set data, server update response, local update response.
                appRating.setWhenAsked(requestJSON.getTime());
                appRating.setResp(JAppRating.RESPONSE.valueOf(requestJSON.getResp()));
                appRating.setAppVer(AndroidUtils.getAppVersion(getApplicationContext()));
                appRating.setServerUpdateResponse(result);
                AndroidUtils.setLocalAppRating(appRating);
            }
        }
    }

    /**
     * doInBackground returns 0 for a failed request or empty body, 2 for negative points, and 1
     * otherwise.
     */
    private class WeightPopupAsyncTask extends AsyncTask<Void, Void, Integer> {

        private static final String REQUEST_MAP_KEY_DATATYPE = "weight";
        private static final String REQUEST_URL_PARAM_USERDATA = "userdata";

        private static final String RESPONSE_PARAM_ADDED_POINTS = "addedpoints";
        private static final String RESPONSE_PARAM_TOTAL_POINTS = "totalpoints";

        private float weight;
        private int addedPoints;
        private int totalPoints;
        private boolean isUpdate;
        public WeightPopupAsyncTask(float weight, boolean update)  {
            this.weight = weight;
            isUpdate = update;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Post the weight update to the server.
            Map<String , Object> param = new HashMap<String, Object>();
            // Only the update path sends a weight; the cancel path posts an empty map.
            if (isUpdate) {
                param.put(REQUEST_MAP_KEY_DATATYPE, weight);
            }
            DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder("https://www.fitness-app.example/api/0.1/user/data/profile/wtupdate", null);
            builder.asUserMode().method(HTTP_METHOD.POST).postUserDataParameter(param).asJSON(GenericMap.class);
            DataDownloadManager.DownloadRequest request = builder.build();
            DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(request);
            if (!status.isSuccess() || status.data == null)    {
                return new Integer(0);
            }
            if (isUpdate) {
                GenericMap map = (GenericMap) status.data;
                totalPoints = (int) map.getInt(RESPONSE_PARAM_TOTAL_POINTS);
                addedPoints = (int) map.getInt(RESPONSE_PARAM_ADDED_POINTS);
                // Negative point values are reported to the user as a weight already updated
                // earlier.
                if (addedPoints < 0 || totalPoints < 0)    {
                    return new Integer(2);
                }
            }

            return new Integer(1);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // For 0 the message depends on whether this was an update or a cancel. Result 2 leaves
            // the local profile untouched.
            if (result.intValue() == 0) {
                // Show the error message to the user.
                if (isUpdate) {
                    Toast.makeText(AbstractBaseActivity.this, "Failed to update weight due to an internal error. Please logout and login", Toast.LENGTH_SHORT).show();
                } else  {
                    Toast.makeText(AbstractBaseActivity.this, "Unable to process the request. Please try later.", Toast.LENGTH_SHORT).show();
                }
                return;
            } else if(result == 2){
                Toast.makeText(AbstractBaseActivity.this, "Your weight has been updated earlier", Toast.LENGTH_SHORT).show();
                return;
            } else if (result == 1) {
                UserProfile profile = ProfileDataManager.getInstance().getData(null);
                if (profile != null && isUpdate) {
                    // The profile is marked dirty before the new weight is set on its health
                    // details. A cancel sent no weight, so the profile keeps its own.
                    profile.markDirty();
                    profile.getHealthDetails().setWeight(weight);
                }
                if (isUpdate) {
                    Toast.makeText(AbstractBaseActivity.this, "Your weight has been successully updated.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * Does nothing when no view has this id. Hiding uses GONE, so the bar also gives up its layout
     * space.
     */
    protected void toggleLoadingProgress(boolean show, int pbId)   {
        ProgressBar _progressBar = (ProgressBar) findViewById(pbId);
        if (_progressBar != null) {
            if (show) {
                _progressBar.setVisibility(View.VISIBLE);
            } else {
                _progressBar.setVisibility(View.GONE);
            }
        }
    }
}
