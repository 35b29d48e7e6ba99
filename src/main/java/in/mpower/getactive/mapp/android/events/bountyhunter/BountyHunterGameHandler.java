/*
 * Drives the bounty hunter game's server round trips and the modal dialogs that follow them, on
 * behalf of a BountyHunterActivity. startGame, reachedDestination and submitAnswer each launch an
 * AsyncTask that POSTs to the game API and stores the parsed ActionResponse in
 * activity.actionResponse. On the UI thread, each task picks a dialog from the response status:
 * challenge, success, failure, retry or completion. Every dialog is built fresh through
 * createDialog and held in the single dialog field, and its buttons return control to
 * activity.processActionResponse, finish or the leaderboard. The state they share lives on the
 * activity: the current response and the running task references, which the later tasks read to
 * cancel a pending start.
 */
package in.mpower.getactive.mapp.android.events.bountyhunter;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.ErrorCodes;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.CustomImageLoadingListener;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.events.R;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public class BountyHunterGameHandler {

    /**
     * Tag passed to GALogger when starting the game throws.
     */
    private static final String LOG_TAG = "BHGameHandler";
    /**
     * Connect timeout in milliseconds, applied to every request the three tasks build.
     */
    private static final int SERVER_CONN_TIMEOUT = 10000; // 10 secs

    /**
     * Host activity. The handler reads and writes its actionResponse, task references and
     * continuePlay fields, and calls it for progress dialogs, alerts and finishing.
     */
    private BountyHunterActivity activity;
    /**
     * Display options handed to ImageLoader for picture items. They stay null until init is
     * called.
     */
    private DisplayImageOptions options;
    /**
     * The one dialog in use. Each createDialog call replaces it, so an earlier dialog is no longer
     * reachable through this field once a new one is built.
     */
    private AlertDialog dialog;
    /**
     * Remaining-bounty label of the open challenge. presentChallenge clears it before building and
     * sets it afterwards, so updateBountyPoints touches only the latest challenge layout.
     */
    private TextView bountyPointsView;

    public BountyHunterGameHandler(BountyHunterActivity activity) {
        this.activity = activity;
    }

    /**
     * Stores the options that createAndAddView passes to the image loader. Call this before
     * presenting any challenge that has picture items.
     */
    public void init(DisplayImageOptions imageOptions) {
        this.options = imageOptions;
    }

    /**
     * Create the game dialog
     */
    public void createDialog() {
        // Not cancelable, so a touch outside does not close it. The key listener below instead
        // treats back as quitting the whole game.
        dialog = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        // Acts only on the release of a back press that was not canceled, so the
                        // key-down and canceled events fall through. Returning true consumes the
                        // event, and false leaves every other key to the dialog's normal handling.
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                            dialogInterface.dismiss();
                            // Back closes the dialog and also finishes the activity, which ends
                            // the session rather than just hiding the dialog.
                            activity.finish();
                            return true;
                        }
                        return false;
                    }
                }).create();
    }

    /**
     * Asynchronously start bounty games session
     */
    public void startGame(boolean continuePlay) {
        // The task is kept on the activity so that the destination and answer tasks can cancel it;
        // its onPostExecute clears the field. With continuePlay false, a progress dialog is shown
        // while it runs.
        activity.startBountyHunterAsynTask = new StartBountyHunterAsyncTask(continuePlay);
        activity.startBountyHunterAsynTask.execute();
    }

    /**
     * Asynchronously reports that the destination was reached.
     * It does not do any validations. It is assumed that the caller did all the validations.
     *
     * @param location - The location where destination is reached
     */
    public void reachedDestination(Location location) {
        // update destination
        activity.destinationReachedAsyncTask = new DestinationReachedAsyncTask(location);
        // No validation happens here. The activity's actionResponse must already hold a
        // destination, because the background step reads its id; otherwise the task ends with code
        // -2.
        activity.destinationReachedAsyncTask.execute();
    }

    /**
     * Builds the challenge dialog. One view is added per item, then an answer box and a submit
     * button are appended below them, in that order, inside the container.
     */
    public void presentChallenge(final BHChallenge bhChallenge) {

        // This handles the case when no challenge items are coming.
        if (bhChallenge == null || !Assert.isNonEmpty(bhChallenge.getItems())) {
            // A null challenge or an empty item map shows nothing and leaves the current dialog
            // untouched.
            return;
        }


        // Cleared before building, so a label left from an earlier challenge is never updated
        // while this one is being set up.
        bountyPointsView = null;
        createDialog();
        View customView = activity.getLayoutInflater().inflate(R.layout.bh_challenge, null);
        LinearLayout challengeContainerLayout = (LinearLayout) customView
                .findViewById(R.id.challengeContainerLayout);
        final Map<Integer, BHChallenge.Item> challengeItemList = bhChallenge.getItems();
        int itemSize = challengeItemList.size();
        // Items are read by Integer key from 0 up to size minus one. With three items, keys 0, 1
        // and 2 appear top to bottom in that order.
        for (int itemCount = 0; itemCount < itemSize; itemCount++) {
            BHChallenge.Item item = challengeItemList.get(itemCount);
            createAndAddView(item, challengeContainerLayout);
        }
        // add the text box for answer
        final EditText answerText = new EditText(activity);
        // The solution type arrives as a string and is compared with the enum constant's name, so
        // getSoltype must not be null here.
        if (bhChallenge.getSoltype().equals(BHChallenge.SOL_TYPE.NUMERICAL.name())) {
            answerText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        answerText.setTextColor(ContextCompat.getColor(activity,R.color.white));
        answerText.setTextSize(16);
        answerText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        answerText.setBackgroundResource(R.drawable.bh_textbox);
        answerText.setHint("Type your answer");
        answerText.setHintTextColor(ContextCompat.getColor(activity,R.color.g2_grey));
        answerText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        // Full width and wrapped height, with 5dp top and bottom margins converted to pixels for
        // the device density.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, AndroidUtils.dpToPx(5, activity), 0,
                AndroidUtils.dpToPx(5, activity));
        answerText.setLayoutParams(layoutParams);
        challengeContainerLayout.addView(answerText);

        // add submit button
        Button submit = new Button(activity);
        // Height and padding are given in raw pixels, unlike the dp margins used for the other
        // views.
        submit.setHeight(72);
        submit.setPadding(5, 5, 5, 5);
        submit.setText("SUBMIT");
        submit.setTextSize(14);
        // The tag is set before changeFontsWithTags walks the layout below.
        submit.setTag("mont_b");
        submit.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        submit.setBackgroundColor(ContextCompat.getColor(activity,R.color.bounty_challenge_submit));
        submit.setTextColor(ContextCompat.getColor(activity,R.color.white));
        submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is already dismissed here, so the isShowing check in submitAnswer
                // skips a second dismiss.
                dialog.dismiss();
                String answer = answerText.getText().toString();
                // The text is sent exactly as typed; an empty box submits an empty string.
                submitAnswer(bhChallenge, answer);
            }
        });
        challengeContainerLayout.addView(submit);
        // Looked up in the inflated layout itself, not among the views added above.
        bountyPointsView = (TextView) customView.findViewById(R.id.bountyRemaining);

        // Runs after every dynamic view has been added, so the walk over customView reaches the
        // answer box and button too.
        AndroidUtils.changeFontsWithTags(activity, (ViewGroup) customView, AndroidUtils.Font.CABIN);
        dialog.setView(customView);
        dialog.show();
    }

    /**
     * Create and add view to be presented. The view can be either Text or Pic.
     *
     * @param item
     * @param challengeContainerLayout
     */
    private void createAndAddView(BHChallenge.Item item, LinearLayout challengeContainerLayout) {
        if (BHChallenge.ITEM_TYPE.STRING.name().equals(item.getType())) {
            TextView textview = new TextView(activity);

            textview.setText((String) item.getData());
            textview.setTextColor(ContextCompat.getColor(activity,R.color.white));
            textview.setTextSize(16);
            textview.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, AndroidUtils.dpToPx(5, activity), 0,
                    AndroidUtils.dpToPx(5, activity));
            textview.setLayoutParams(layoutParams);
            challengeContainerLayout.addView(textview);
        } else if (BHChallenge.ITEM_TYPE.PIC.name().equals(item.getType())) {
            // create image view
            ImageView imageview = new ImageView(activity);
            // The raw data string is kept as the view's tag and also given to the listener, while
            // the loader gets the value returned by validateImageUrl. Because loadImage works
            // asynchronously, the view is added before the image arrives.
            imageview.setTag(item.getData());
            // set imageloader
            ImageLoader.getInstance().loadImage(CommonUtil.validateImageUrl((String) item.getData()), options,
                    new CustomImageLoadingListener(imageview, (String) item.getData(), false));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, AndroidUtils.dpToPx(5, activity), 0,
                    AndroidUtils.dpToPx(5, activity));
            imageview.setLayoutParams(layoutParams);
            challengeContainerLayout.addView(imageview);
        }
    }

    /**
     * Closes any open dialog first, so the challenge does not stay on screen while the answer task
     * runs. The task reference is kept on the activity.
     */
    public void submitAnswer(BHChallenge bhChallenge, String answer) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        activity.submitAnswerAsyncTask = new SubmitAnswerAsyncTask(bhChallenge, answer);
        activity.submitAnswerAsyncTask.execute();
    }

    /**
     * With reachedDest true, shows the success layout with the last bounty earned; with false,
     * shows the failed layout with the total bounty. Both buttons hand control to
     * processActionResponse, which works from the stored response.
     */
    public void presentActionResponse(boolean reachedDest) {
        createDialog();
        if (reachedDest) {
            View view = activity.getLayoutInflater().inflate(R.layout.bh_challenge_success, null);
            // update the coins added
            if (activity.actionResponse.getUserBounty() != null) {
                ((TextView) view.findViewById(R.id.bountyAdded))
                        .setText(activity.actionResponse.getUserBounty().getLast() + "");
            }
            // apply fonts
            AndroidUtils.changeFontsWithTags(activity, (ViewGroup) view, AndroidUtils.Font.MONT_B);
            dialog.setView(view);
            // The success and failed layouts both use this button id, so each branch wires the
            // same continue action.
            Button nextButton = (Button) view.findViewById(R.id.collectNextBountyButton);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    activity.processActionResponse();
                }
            });
            dialog.show();
        } else {
            View view = activity.getLayoutInflater().inflate(R.layout.bh_challenge_failed, null);
            // update the total bounty
            if (activity.actionResponse.getUserBounty() != null) {
                ((TextView) view.findViewById(R.id.totalBounty))
                        .setText(activity.actionResponse.getUserBounty().getTotal() + "");
            }
            // apply fonts
            AndroidUtils.changeFontsWithTags(activity, (ViewGroup) view, AndroidUtils.Font.MONT_B);
            dialog.setView(view);
            Button nextButton = (Button) view.findViewById(R.id.collectNextBountyButton);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    activity.processActionResponse();
                }
            });
            dialog.show();
        }
    }

    /**
     * Retry dialog. The destination task shows it for an invalid or unreached destination, and the
     * answer task shows it for a failed answer that may be retried.
     */
    public void presentActionRetry() {
        createDialog();
        View view = activity.getLayoutInflater().inflate(R.layout.bh_game_retry, null);
        // update the coins deducted
        if (activity.actionResponse.getUserBounty() != null
                && activity.actionResponse.getUserBounty().getWrongAnswerPenalty() >= 0) {
            ((TextView) view.findViewById(R.id.coinsDeducted)).setText(activity.actionResponse
                    .getUserBounty().getWrongAnswerPenalty() + "");
        }
        // apply fonts
        AndroidUtils.changeFontsWithTags(activity, (ViewGroup) view, AndroidUtils.Font.MONT_B);
        dialog.setView(view);

        ((Button) view.findViewById(R.id.retry_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Retry goes through the same processActionResponse path as continuing, using the
                // response that is now stored.
                activity.processActionResponse();
            }
        });

        dialog.show();
    }

    /**
     * End-of-game dialog. Both buttons leave through finish or the leaderboard, with no route back
     * to processActionResponse.
     */
    public void gameCompleted() {
        createDialog();
        View view = activity.getLayoutInflater().inflate(R.layout.bh_game_completed, null);
        // update the total bounty
        if (activity.actionResponse.getUserBounty() != null) {
            ((TextView) view.findViewById(R.id.totalBounty))
                    .setText(activity.actionResponse.getUserBounty().getTotal() + "");
        }
        Button button = (Button) view.findViewById(R.id.close_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                activity.finish();
            }
        });

        ((Button) view.findViewById(R.id.viewLeaderboard)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The leaderboard is opened with a null argument after the dialog closes; the
                // activity itself is not finished here.
                activity.openLeaderboard(null);
            }
        });

        AndroidUtils.changeFontsWithTags(activity, (ViewGroup) view, AndroidUtils.Font.MONT_B);

        dialog.setView(view);
        dialog.show();

    }

    /**
     * Works like gameCompleted but with the game-over layout and a digital typeface on the time
     * label.
     */
    public void gameOver() {
        createDialog();
        View view = activity.getLayoutInflater().inflate(R.layout.bh_game_over, null);

        // update the total bounty
        if (activity.actionResponse.getUserBounty() != null) {
            ((TextView) view.findViewById(R.id.totalBounty))
                    .setText(activity.actionResponse.getUserBounty().getTotal() + "");
        }
        AndroidUtils.changeFontsWithTags(activity, (ViewGroup) view, AndroidUtils.Font.MONT_B);

        ((TextView) view.findViewById(R.id.timeText)).setTypeface(Typeface.createFromAsset
                (activity.getAssets(), "fonts/digital_regular.ttf"));

        dialog.setView(view);
        Button button = (Button) view.findViewById(R.id.close_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                activity.finish();
            }
        });

        ((Button) view.findViewById(R.id.viewLeaderboard)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.openLeaderboard(null);
            }
        });

        dialog.show();
    }

    /**
     * Only dismisses the dialog. Nothing in this class shows it again afterwards.
     */
    public void onPause() {
        // hide the dialog if any open
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Does nothing unless a challenge dialog has been built since presentChallenge last cleared
     * the label.
     */
    public void updateBountyPoints(int bountyPoints) {
        if (bountyPointsView != null) {
            bountyPointsView.setText("" + bountyPoints);
        }

    }

    /**
     * Stops the game: reports the last location as reached if there is one,
     * otherwise submits a blank answer to the current challenge.
     */
    public void stopGame(Location lastLocation) {

        activity.defaultToCurrentLocation(null);

        // With a location, stopping counts as a destination report. Without one, the current
        // challenge from actionResponse gets an empty answer through the normal answer flow, so
        // actionResponse must not be null.
        if (lastLocation != null) {
            // call destination reached rest api
            reachedDestination(lastLocation);
        } else {
            // call submit answer API with blank answer
            submitAnswer(activity.actionResponse.getChallenge(), "");
        }
    }

    /**
     * Opens a game session with a parameterless POST and keeps the returned response on the
     * activity.
     */
    public class StartBountyHunterAsyncTask extends AsyncTask<Void, Void, Integer> {

        /**
         * True when the game is being resumed, in which case no progress dialog is shown.
         */
        private boolean continuePlay = false;

        public StartBountyHunterAsyncTask(boolean continuePlay) {
            this.continuePlay = continuePlay;
        }

        @Override
        protected void onPreExecute() {
            if (!continuePlay) {
                activity.showProgressDialog("Please wait...");
            }
        }

        /**
         * Returns -1 when offline before any request is made, -2 when anything throws, and
         * otherwise the DownloadStatus response code, which may be one of the ErrorCodes network
         * values.
         */
        @Override
        protected Integer doInBackground(Void... params) {

            // -1: no internet connection
            if (!AndroidUtils.isOnline(activity)) {
                return -1;
            }

            try {

                DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder("https://www.bounty-app.example/api/m1/user/data/games/bh/s", null);
                builder.asJSON(ActionResponse.class).asUserMode().method(HTTP_METHOD.POST).connectTimeoutms(SERVER_CONN_TIMEOUT);
                DataDownloadManager.DownloadRequest request = builder.build();
                DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(request);
                // actionResponse is replaced only when the request succeeded and carried data.
                // Otherwise the previous response stays, and onPostExecute acts on the code alone.
                if (status.isSuccess()) {
                    if (status.data != null) {
                        // parse the response
                        activity.actionResponse = (ActionResponse) status.data;
                    }
                }
                return status.responseCode;

            } catch (Exception e) {
                GALogger.i(LOG_TAG, "Error occured trying to start the bounty hunter");
                return -2;
            }
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // Cleared first, so that later tasks do not try to cancel a task that has already
            // finished.
            activity.startBountyHunterAsynTask = null;
            activity.dismissProgressDialog();
            // On HTTP 200, the stored response is handed to the activity and continuePlay is set
            // to true.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // process start response
                activity.processActionResponse();
                activity.continuePlay = true;
            } else if (responseCode == -1
                    || responseCode == ErrorCodes.INET_NOT_ENABLED
                    || responseCode == ErrorCodes.INET_NOT_REACHABLE
                    || responseCode == ErrorCodes.INET_ERROR) {
                // no internet connection or network errors
                activity.showAlertMessage(
                        "Check your internet connection and try again later",
                        true);
            } else {
                // Any other code, including -2 from an exception, ends with the generic start
                // failure message.
                activity.showAlertMessage(
                        "Unable to start the game.Please try again later",
                        true);
            }
        }

    }

    /**
     * Reports an arrival. It sends the current destination id with the location's latitude and
     * longitude, then picks a dialog from the returned status.
     */
    public class DestinationReachedAsyncTask extends AsyncTask<Void, Void, Integer> {

        private Location lastLocation;

        DestinationReachedAsyncTask(Location lastLocation) {
            this.lastLocation = lastLocation;
        }

        /**
         * cancel(true) interrupts a pending start task. If that task has not reached
         * onPostExecute, its onCancelled runs instead, so its processActionResponse call is
         * skipped. Location updates are stopped before the report is sent.
         */
        @Override
        protected void onPreExecute() {
            // cancel start bounty Hunter session
            if (activity.startBountyHunterAsynTask != null) {
                activity.startBountyHunterAsynTask.cancel(true);
            }
            activity.stopLocationUpdates();
            activity.showProgressDialog("Updating your progress...");
        }

        /**
         * Runs instead of onPostExecute when this task is cancelled, so the progress dialog opened
         * in onPreExecute is still closed.
         */
        @Override
        protected void onCancelled(Integer result) {
            super.onCancelled(result);
            activity.dismissProgressDialog();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // -1: no internet connection
            if (!AndroidUtils.isOnline(activity)) {
                return -1;
            }

            try {

                // An untyped map of POST parameters. A missing response or destination throws
                // inside the try and turns into code -2.
                Map config = new HashMap();
                config.put("segid",
                        activity.actionResponse.getDestination().getId());
                config.put("lat", lastLocation.getLatitude());
                config.put("lng", lastLocation.getLongitude());
                DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder("https://www.bounty-app.example/api/m1/user/data/games/bh/d", null);
                builder.asJSON(ActionResponse.class).asUserMode().method(HTTP_METHOD.POST).postUserDataParameter(config).connectTimeoutms(SERVER_CONN_TIMEOUT);
                DataDownloadManager.DownloadRequest request = builder.build();
                DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(request);
                if (status.isSuccess()) {
                    if (status.data != null) {
                        // parse the response
                        ActionResponse actionResponse = (ActionResponse) status.data;
                        activity.actionResponse = actionResponse;
                    }
                }
                return status.responseCode;

            } catch (Exception e) {
                // Any failure returns -2 without logging, unlike the start task.
                return -2;
            }
        }

        @Override
        protected void onPostExecute(Integer responseCode) {

            activity.dismissProgressDialog();
            activity.destinationReachedAsyncTask = null;
            // COMPLETED shows the completion dialog, CONTINUE shows success,
            // CHALLENGE_FAILED_CONTINUE shows the failed dialog, and INVALID_DEST or
            // DEST_NOT_REACHED shows retry. Any other status goes straight to
            // processActionResponse with no dialog.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // process destination reached response
                if (activity.actionResponse.getStatus().equals(ActionResponse.STATUS.COMPLETED.name())) {
                    // show success message and end the game
                    gameCompleted();
                } else if (activity.actionResponse.getStatus()
                        .equals(ActionResponse.STATUS.CONTINUE.name())) {
                    // show success message
                    presentActionResponse(true);
                } else if (activity.actionResponse.getStatus().
                        equals(ActionResponse.STATUS.CHALLENGE_FAILED_CONTINUE.name())) {
                    // show challenge failed
                    presentActionResponse(false);
                } else if (activity.actionResponse.getStatus()
                        .equals(ActionResponse.STATUS.INVALID_DEST.name()) || activity.actionResponse
                        .getStatus().equals(ActionResponse.STATUS.DEST_NOT_REACHED.name())) {
                    presentActionRetry();
                } else {
                    activity.processActionResponse();
                }
            } else if (responseCode == -1
                    || responseCode == ErrorCodes.INET_NOT_ENABLED
                    || responseCode == ErrorCodes.INET_NOT_REACHABLE
                    || responseCode == ErrorCodes.INET_ERROR) {
                // no internet connection or network errors
                activity.showAlertMessage(
                        "Check your internet connection and try again later",
                        true);
            } else {
                activity.showAlertMessage(
                        "Error occured.Unable to continue,try again later.",
                        true);
            }
        }

    }

    /**
     * Sends an answer for one challenge and picks a dialog from the returned status.
     */
    public class SubmitAnswerAsyncTask extends AsyncTask<Void, Void, Integer> {
        BHChallenge bhChallenge;
        String answer;

        public SubmitAnswerAsyncTask(BHChallenge bhChallenge, String answer) {
            this.bhChallenge = bhChallenge;
            this.answer = answer;
        }

        /**
         * Cancels a pending start the same way as the destination task, but leaves location
         * updates running.
         */
        @Override
        protected void onPreExecute() {
            // cancel start bounty Hunter session
            if (activity.startBountyHunterAsynTask != null) {
                activity.startBountyHunterAsynTask.cancel(true);
            }
            activity.showProgressDialog("Submitting the answer...");
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // -1: no internet connection
            if (!AndroidUtils.isOnline(activity)) {
                return -1;
            }

            try {

                // The challenge id goes out as segid and the answer as soln. A null challenge
                // throws inside the try, giving -2 and the generic error.
                Map config = new HashMap();
                config.put("segid", bhChallenge.getId());
                config.put("soln", answer);
                DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder("https://www.bounty-app.example/api/m1/user/data/games/bh/a", null);
                builder.asJSON(ActionResponse.class).asUserMode().method(HTTP_METHOD.POST).postUserDataParameter(config).connectTimeoutms(SERVER_CONN_TIMEOUT);
                DataDownloadManager.DownloadRequest request = builder.build();
                DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(request);
                if (status.isSuccess()) {
                    if (status.data != null) {
                        // parse the response
                        activity.actionResponse = (ActionResponse) status.data;
                    }
                }
                return status.responseCode;

            } catch (Exception e) {
                return -2;
            }
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            activity.dismissProgressDialog();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // For COMPLETED, the result depends on the last bounty: 0 shows the failed layout,
                // and any other value shows success. For example, a last bounty of 25 shows
                // success with 25 added.
                if (activity.actionResponse.getStatus()
                        .equals(ActionResponse.STATUS.COMPLETED.name())) {
                    // show completed message
                    if (activity.actionResponse.getUserBounty().getLast() == 0) {
                        presentActionResponse(false);
                    } else {
                        presentActionResponse(true);
                    }
                } else if (activity.actionResponse.getStatus()
                        .equals(ActionResponse.STATUS.CONTINUE.name())) {
                    // show the correct answer message
                    presentActionResponse(true);
                } else if (activity.actionResponse.getStatus()
                        .equals(ActionResponse.STATUS.CHALLENGE_FAILED_CONTINUE.name())) {
                    // show challenge failed
                    presentActionResponse(false);
                } else if (activity.actionResponse.getStatus()
                        .equals(ActionResponse.STATUS.CHALLENGE_FAILED_RETRY.name())) {
                    // show the retry dialog
                    presentActionRetry();
                }
            } else if (responseCode == -1
                    || responseCode == ErrorCodes.INET_NOT_ENABLED
                    || responseCode == ErrorCodes.INET_NOT_REACHABLE
                    || responseCode == ErrorCodes.INET_ERROR) {
                // no internet connection or network errors
                activity.showAlertMessage(
                        "Check your internet connection and try again later",
                        true);
            } else {
                // Any other code, including -2, shows the generic error message.
                activity.showAlertMessage(
                        "Error occurred.Unable to continue,try again later.",
                        true);
            }
        }
    }

}
