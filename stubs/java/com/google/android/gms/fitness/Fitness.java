// Stand-in for Google Fit (play-services-fitness): entry points; history reads come from the account's Fit store, subscriptions are kept in memory.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.fitness.internal.LocalClient;

public final class Fitness {
    public static final Api<Api.ApiOptions.NoOptions> SENSORS_API = LocalClient.api("Fitness.SENSORS_API");
    public static final Api<Api.ApiOptions.NoOptions> RECORDING_API = LocalClient.api("Fitness.RECORDING_API");
    public static final Api<Api.ApiOptions.NoOptions> HISTORY_API = LocalClient.api("Fitness.HISTORY_API");
    public static final SensorsApi SensorsApi = new SensorsApi();
    public static final RecordingApi RecordingApi = new RecordingApi();
    public static final HistoryApi HistoryApi = new HistoryApi();

    private Fitness() { }

    /**
     * Context and account are ignored here, unlike Fit, whose sensors client acts for the given
     * account.
     */
    public static SensorsClient getSensorsClient(Context context, GoogleSignInAccount account) { return new SensorsClient(); }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) { return new HistoryClient(context, account); }

    public static ConfigClient getConfigClient(Context context, GoogleSignInAccount account) { return new ConfigClient(); }
}
