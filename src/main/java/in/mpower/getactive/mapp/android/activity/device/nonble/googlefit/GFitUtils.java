/*
 * Builds Google API clients for the Fitness history and recording APIs plus Plus, connects them,
 * and starts the real work only from each client's onConnected callback. fetchActivityData hands
 * the connected client to a new GFitSyncImpl, which reads step data and reports to the
 * GFitSyncFlow. The subscribe entry points and checkForPermissions subscribe to step count deltas,
 * optionally after listing existing subscriptions, and unsubscribeGFit unsubscribes and then
 * revokes access. Each entry point stores its new client in the shared static mClient. A
 * subscription result either runs a caller-supplied Runnable, leaving the client connected for it,
 * or disconnects the client.
 */
package in.mpower.getactive.mapp.android.activity.device.nonble.googlefit;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessStatusCodes;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Subscription;
import com.google.android.gms.fitness.result.ListSubscriptionsResult;
import com.google.android.gms.plus.Plus;

import in.mpower.getactive.mapp.android.activity.device.ble.STATUS;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.util.Arrays;
import java.util.List;

/**
 * Utility class which handles the android Google Fit framework interactions
 */
public class GFitUtils {

    /**
     * This google api client handles the communication with the Google Fit framework
     */
    private static GoogleApiClient mClient;
    /**
     * Debug tag
     */
    private static final String LOG_TAG = "GFitSync";

    /**
     * Request code passed to startResolutionForResult when a failed connection offers a
     * resolution; the static block sets it to 2.
     */
    private static int REQUEST_OAUTH;

    static {
        REQUEST_OAUTH = 2;
    }

    /**
     * Entry point for the start of a Google Fit data recovery step
     *
     * @param syncFlow       The domain layer with which interaction from this class needs to happen
     * @param credential     The authentication credential with which the domain layer has logged in
     * @param lastSyncTimeMS Time stamp of the last sync which came from the server
     */
    public static void fetchActivityData(final GFitSyncFlow syncFlow, String credential,
                                         final long lastSyncTimeMS, final long endTime) {

        // Logs only whether a credential was supplied, never its value.
        GALogger.info(LOG_TAG, "GFitSync:using client token (credential) present=%s", !TextUtils.isEmpty(credential));

        // An exception thrown while building or connecting is printed and swallowed here, so in
        // that case syncFlow gets no completion call from this method.
        try {

            // The fetch, subscribe and unsubscribe flows all use these three APIs with the single
            // activity-read scope; checkForPermissions adds a second scope.
            List<Api<? extends Api.ApiOptions.NotRequiredOptions>> mApiList =
                    Arrays.asList(Fitness.HISTORY_API, Fitness.RECORDING_API, Plus.API);
            List<Scope> mScopeList = Arrays.asList(
                    new Scope(Scopes.FITNESS_ACTIVITY_READ));

            // One-element array so the anonymous callbacks, created before the client exists, can
            // read the client assigned to it below.
            final GoogleApiClient[] client = new GoogleApiClient[1];
            // Work begins only once the client connects; a suspension is just logged by cause and
            // is neither retried nor reported to syncFlow.
            GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    GALogger.debug(LOG_TAG, "GFitSync:Connected. Starting sync");
                    // Uses the client built by this call, even if another entry point has
                    // stored a new client meanwhile.
                    new GFitSyncImpl(client[0], syncFlow, lastSyncTimeMS, endTime).start();
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    GALogger.debug(LOG_TAG, "GFitSync:Connection Suspended");
                    if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {

                        GALogger.i(LOG_TAG, "Network lost");
                    } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                        GALogger.i(LOG_TAG, "Service disconnected");
                    }
                }
            };

            GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult result) {
                    // The codes listed below are reported as FAIL with time 0; any other code, for
                    // example SIGN_IN_REQUIRED, is reported as SUSPENDED with time 0.
                    int errorCode = result.getErrorCode();

                    GALogger.warning(LOG_TAG, "GFitSync:Connection Failed, errorCode=%d", errorCode);
                    if (ConnectionResult.NETWORK_ERROR == errorCode
                            || ConnectionResult.INTERNAL_ERROR == errorCode
                            || ConnectionResult.SERVICE_INVALID == errorCode
                            || ConnectionResult.DEVELOPER_ERROR == errorCode
                            || ConnectionResult.LICENSE_CHECK_FAILED == errorCode
                            || ConnectionResult.CANCELED == errorCode
                            || ConnectionResult.INTERRUPTED == errorCode
                            || ConnectionResult.TIMEOUT == errorCode
                            || ConnectionResult.API_UNAVAILABLE == errorCode) {
                        syncFlow.dataFetchComplete(null, 0, STATUS.FAIL);
                        GALogger.warning(LOG_TAG, "GFitSync:Connection Failed, Retriable");
                    } else {
                        GALogger.warning(LOG_TAG, "GFitSync:Connection Failed, User auth may have revoked");
                        syncFlow.dataFetchComplete(null, 0, STATUS.SUSPENDED);
                    }
                }
            };

            // Every entry point overwrites this static field; the callbacks use the client built
            // here. With an empty credential buildApiClient returns null, nothing connects, and
            // syncFlow is told the fetch failed.
            mClient = client[0] = buildApiClient(syncFlow.getContext(), credential, connectionCallbacks, connectionFailedListener,
                    mApiList, mScopeList);
            // connect returns at once; the outcome arrives later through connectionCallbacks or
            // connectionFailedListener.
            if (client[0] != null)
                client[0].connect();
            else
                syncFlow.dataFetchComplete(null, 0, STATUS.FAIL);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes straight away, without first listing existing subscriptions.
     */
    public static void subscribeGFit(String credential, final Activity activity) {
        subscribeGFit(credential, activity, false);
    }

    /**
     * Lists existing step subscriptions first and subscribes only when none are reported.
     */
    public static void subscribeGFitWithCheck(String credential, final Activity activity) {
        subscribeGFit(credential, activity, true);
    }

    /**
     * The Activity is used both to build the client and to start the OAuth resolution if the
     * connection fails. An invalid credential is logged and nothing connects.
     */
    private static void subscribeGFit(String credential, final Activity activity, final boolean withCheck) {
        // Invoke the Fitness API to subscribe to the desired data type

        if (!Assert.isValid(credential)) {
            GALogger.error(LOG_TAG, "subscribeGFit: credential is invalid");
            return;
        }

        List<Api<? extends Api.ApiOptions.NotRequiredOptions>> mApiList =
                Arrays.asList(Fitness.HISTORY_API, Fitness.RECORDING_API, Plus.API);
        List<Scope> mScopeList = Arrays.asList(
                new Scope(Scopes.FITNESS_ACTIVITY_READ));

        final GoogleApiClient[] client = new GoogleApiClient[1];
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                GALogger.debug(LOG_TAG, "subscribeGFit:Connected.");
                // Both paths pass a null callback, so once the subscription is found or the
                // subscribe call returns, the client is disconnected.
                if (withCheck)
                    subscribeGFitWithCheckImpl(client[0], activity, null);
                else
                    subscribeGFitInternal(client[0], null);
            }

            @Override
            public void onConnectionSuspended(int cause) {
                GALogger.debug(LOG_TAG, "subscribeGFit:Connection Suspended");
                if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                    GALogger.i(LOG_TAG, "subscribeGFit:Network lost");
                } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                    GALogger.i(LOG_TAG, "subscribeGFit:Service disconnected");
                }
            }
        };

        // A null client here is only logged inside buildApiClient; unlike the fetch flow, no
        // caller is told.
        mClient = client[0] = buildApiClient(activity, credential, connectionCallbacks,
                getGenericConnFailListener(activity),
                mApiList, mScopeList);

        if (client[0] != null)
            client[0].connect();
    }

    /**
     * Expects an already connected client. callBack runs once a subscription is found or newly
     * made, and the client then stays connected for it; if subscribing fails the client is
     * disconnected and callBack never runs.
     */
    public static void subscribeGFitWithCheck(GoogleApiClient mClient, final Runnable callBack) {

        subscribeGFitWithCheckImpl(mClient, null, callBack);
    }

    private static void subscribeGFitWithCheckImpl(final GoogleApiClient mClient, final Activity activity, final Runnable callBack) {

        // The subscription list for step count deltas arrives asynchronously in the callback
        // below.
        Fitness.RecordingApi.listSubscriptions(mClient, DataType.TYPE_STEP_COUNT_DELTA)
                .setResultCallback(new ResultCallback<ListSubscriptionsResult>() {
                    @Override
                    public void onResult(@NonNull ListSubscriptionsResult listSubscriptionsResult) {

                        List<Subscription> subscriptions = listSubscriptionsResult
                                .getSubscriptions(DataType.TYPE_STEP_COUNT_DELTA);

                        // Subscribes unless the list is reported non-empty. Otherwise callBack
                        // runs at once and the client stays connected; without a callBack the
                        // client is disconnected.
                        if (!Assert.isNonEmpty(subscriptions)) {

                            GALogger.debug(LOG_TAG, "subscribeGFitWithCheck:Not subscribed. Subscribing now");
                            subscribeGFitInternal(mClient, callBack);
                        } else {
                            GALogger.debug(LOG_TAG, "subscribeGFitWithCheck:Already subscribed");
                            if (callBack != null) {
                                callBack.run();
                            } else {
                                mClient.disconnect();
                            }
                        }
                    }
                });
    }

    /**
     * The subscribe result goes to SubscribeCallback, which decides between running callBack and
     * disconnecting.
     */
    private static void subscribeGFitInternal(GoogleApiClient mClient, final Runnable callBack) {

        Fitness.RecordingApi.subscribe(mClient, DataType.TYPE_STEP_COUNT_DELTA)
                .setResultCallback(new SubscribeCallback(mClient, callBack));
    }

    /**
     * The failure listener gets no Activity, so a failure that has a resolution is logged but no
     * resolution is started.
     */
    public static void unsubscribeGFit(Context context, String credential) {
        List<Api<? extends Api.ApiOptions.NotRequiredOptions>> mApiList =
                Arrays.asList(Fitness.HISTORY_API, Fitness.RECORDING_API, Plus.API);
        List<Scope> mScopeList = Arrays.asList(
                new Scope(Scopes.FITNESS_ACTIVITY_READ));

        // One-element array so onConnected can pass along the client built below.
        final GoogleApiClient[] client = new GoogleApiClient[1];
        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {

                // Passes this call's own client, so a later entry point replacing the static
                // mClient does not change which client is unsubscribed.
                unsubscribeGFitInternal(client[0]);
            }

            @Override
            public void onConnectionSuspended(int i) {

            }
        };

        mClient = client[0] = buildApiClient(context, credential, connectionCallbacks, getGenericConnFailListener(null), mApiList, mScopeList);
        if (client[0] != null)
            client[0].connect();
    }

    /**
     * Uses the given client, the one unsubscribeGFit connected.
     */
    private static void unsubscribeGFitInternal(final GoogleApiClient client) {
        // Access is revoked once the unsubscribe result arrives, whether it succeeded or not;
        // revokeAccessAndDisconnect also disconnects the client.
        Fitness.RecordingApi.unsubscribe(client, DataType.TYPE_STEP_COUNT_DELTA)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        Plus.AccountApi.revokeAccessAndDisconnect(client)
                                .setResultCallback(new ResultCallback<Status>() {
                                    @Override
                                    public void onResult(@NonNull Status status) {
                                        if (status.isSuccess()) {
                                            GALogger.i(LOG_TAG, "Revoked permissions for activity reading");
                                        }
                                    }
                                });

                        if (status.isSuccess()) {
                            GALogger.i(LOG_TAG, "Unsubscribed successfully");
                        } else {
                            // Subscription not removed
                            GALogger.i(LOG_TAG, "There was a problem unsubscribing.");
                        }
                    }
                });
    }

    /**
     * Shared failure listener for the subscribe, unsubscribe and permission flows; unlike the
     * fetch flow it reports nothing to a GFitSyncFlow.
     */
    private static GoogleApiClient.OnConnectionFailedListener getGenericConnFailListener(final Activity activity) {
        return new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {

                // Failures without a resolution are logged with their code and message and go no
                // further.
                if (!result.hasResolution()) {
                    final int errorCode = result.getErrorCode();
                    final String message = result.getErrorMessage();
                    GALogger.info(LOG_TAG, "Error connecting using google api for data sync : code=%d, message=%s",
                            errorCode, message);

                    return;
                }

                // With an Activity, the resolution UI is launched and its result returns to that
                // Activity tagged with REQUEST_OAUTH.
                if (activity != null) {
                    try {
                        result.startResolutionForResult(activity, REQUEST_OAUTH);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }

                // Logged for every failure that has a resolution, whether or not a resolution was
                // started.
                GALogger.e(LOG_TAG, "Connection failed. Possible cause could be that app access has been revoked.");
            }
        };
    }

    /**
     * Returns a configured but unconnected client; callers must call connect. Returns null when
     * the token is null or empty (TextUtils.isEmpty covers both) or when a list or callback is
     * null; the context is not checked.
     */
    public static GoogleApiClient buildApiClient(Context context,
                                                 String clientToken,
                                                 GoogleApiClient.ConnectionCallbacks connCb,
                                                 GoogleApiClient.OnConnectionFailedListener connFailCb,
                                                 List<Api<? extends Api.ApiOptions.NotRequiredOptions>> apiList,
                                                 List<Scope> scopeList) {

        if (TextUtils.isEmpty(clientToken)
                || null == apiList
                || null == scopeList
                || null == connCb
                || null == connFailCb) {
            GALogger.warning(LOG_TAG, "One of the many params is null or invalid. Failed to create GoogleApiClient");
            return null;
        }
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);

        // The credential string is used as the account name the client signs in with.
        builder.setAccountName(clientToken);
        for (Api<? extends Api.ApiOptions.NotRequiredOptions> api : apiList) {
            builder.addApi(api);
        }
        // Each scope in the list is requested for the client.
        for (Scope scope : scopeList) {
            builder.addScope(scope);
        }
        builder.addConnectionCallbacks(connCb)
                .addOnConnectionFailedListener(connFailCb);

        return builder.build();
    }


    /**
     * Connects with the activity-read scope plus a login scope; on connect it subscribes to step
     * count deltas with no callback, so the client is disconnected after the subscribe result.
     */
    public static void checkForPermissions(final Context context, final String credential) {

        List<Api<? extends Api.ApiOptions.NotRequiredOptions>> mApiList =
                Arrays.asList(Fitness.HISTORY_API, Fitness.RECORDING_API, Plus.API);
        List<Scope> mScopeList = Arrays.asList(
                new Scope(Scopes.FITNESS_ACTIVITY_READ), new Scope("https://www.googleapis.com/auth/plus.login"));

        GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {

                // Reads the static mClient, which is the client built in this call unless another
                // entry point has stored a newer one since.
                subscribeGFitInternal(mClient, null);
                //Step number subscription to get data even with application closed
            }

            @Override
            public void onConnectionSuspended(int cause) {

                if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {

                    GALogger.i(LOG_TAG, "Connection lost.  Cause: Network Lost.");

                } else if (cause == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {

                    GALogger.i(LOG_TAG, "Connection lost.  Reason: Service Disconnected");
                }
            }
        };

        // The context is cast to Activity so a failed connection can launch its resolution; the
        // cast needs the context to be an Activity.
        GoogleApiClient.OnConnectionFailedListener connectionFailedListener = getGenericConnFailListener((Activity) context);

        // Unlike the other entry points, the client is held only in the static field, which
        // onConnected then reads.
        mClient = buildApiClient(context, credential, connectionCallbacks, connectionFailedListener, mApiList, mScopeList);
        if (mClient != null)
            mClient.connect();
    }

    /**
     * Finishes a subscribe request. On success, including SUCCESS_ALREADY_SUBSCRIBED, it runs
     * callBack if one was given and otherwise disconnects; on failure it always disconnects and
     * callBack never runs.
     */
    private static class SubscribeCallback implements ResultCallback<Status> {
        private GoogleApiClient mClient;
        private Runnable callBack;

        public SubscribeCallback(GoogleApiClient mClient, Runnable callBack) {
            this.mClient = mClient;
            this.callBack = callBack;
        }

        @Override
        public void onResult(@NonNull Status status) {
            if (status.isSuccess()) {

                GALogger.i(LOG_TAG, "Status Code: " + status.getStatusCode());
                if (status.getStatusCode()
                        == FitnessStatusCodes.SUCCESS_ALREADY_SUBSCRIBED) {
                    GALogger.i(LOG_TAG, "Existing subscription detected.");
                } else {
                    GALogger.i(LOG_TAG, "Successfully subscribed!");
                }
                if (callBack != null) {
                    callBack.run();
                } else {
                    mClient.disconnect();
                }
            } else {
                GALogger.i(LOG_TAG, "There was a problem subscribing.");
                mClient.disconnect();
            }
        }
    }
}
