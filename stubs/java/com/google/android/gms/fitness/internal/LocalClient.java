// Stand-in for Google Fit / Google+ (play-services-fitness, -plus): the client behind their Api constants; it connects locally, without Play services.
package com.google.android.gms.fitness.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * Never binds to Play services: connect and getRemoteService only post success callbacks on the
 * given looper, so GoogleApiClient reaches onConnected with no remote service.
 */
public final class LocalClient implements Api.Client {
    private final Context context;
    private final Handler handler;
    private final GoogleApiClient.ConnectionCallbacks callbacks;
    private final String accountName;
    private volatile boolean connected;

    private LocalClient(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks callbacks, String accountName) {
        this.context = context;
        handler = new Handler(looper);
        this.callbacks = callbacks;
        this.accountName = accountName;
    }

    public static Api<Api.ApiOptions.NoOptions> api(String name) {
        return new Api<>(name, new Api.AbstractClientBuilder<LocalClient, Api.ApiOptions.NoOptions>() {
            @Override
            public LocalClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                           GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
                return new LocalClient(context, looper, callbacks, settings == null ? null : settings.getAccountName());
            }
        }, new Api.ClientKey<LocalClient>());
    }

    /** The account the client was built for, as GoogleApiClient.Builder.setAccountName gave it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String accountName(GoogleApiClient client, Api<?> api) {
        return ((LocalClient) client.getClient((Api.AnyClientKey) api.getClientKey())).accountName;
    }

    /** The OAuth token of the client's account, as Google's auth service hands it out (null without one). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String token(GoogleApiClient client, Api<?> api) {
        LocalClient c = (LocalClient) client.getClient((Api.AnyClientKey) api.getClientKey());
        return token(c.context, c.accountName);
    }

    /** Fit reads the account's data in Google's cloud with the account's token for activity reads. */
    public static String token(Context context, String accountName) {
        try {
            return accountName == null ? null : GoogleAuthUtil.getToken(context, accountName, "oauth2:" + Scopes.FITNESS_ACTIVITY_READ);
        } catch (Exception e) {
            // Any failure of the token fetch comes back as null, not as an exception.
            return null;
        }
    }

    /** GoogleApiClient binds, then fetches the service, from a worker thread; both answers go to its own looper. */
    @Override public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks report) {
        // The client counts as connected from the moment connect is called, before any report
        // runs.
        connected = true;
        handler.post(new Runnable() {
            @Override public void run() { report.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS); }
        });
    }
    @Override public void disconnect() { connected = false; }
    @Override public boolean isConnected() { return connected; }
    @Override public boolean isConnecting() { return false; }
    @Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {
        handler.post(new Runnable() {
            // The connection hint is always null.
            @Override public void run() { callbacks.onConnected(null); }
        });
    }
    @Override public boolean requiresSignIn() { return false; }
    @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks signOut) { signOut.onSignOutComplete(); }
    @Override public boolean requiresAccount() { return false; }
    /**
     * Reports no need for Play services, so no availability check can stop the connection.
     */
    @Override public boolean requiresGooglePlayServices() { return false; }
    @Override public boolean providesSignIn() { return false; }
    @Override public Intent getSignInIntent() { return null; }
    @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
    @Override public IBinder getServiceBrokerBinder() { return null; }
    @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
    @Override public String getEndpointPackageName() { return "com.google.android.gms"; }
    @Override public int getMinApkVersion() { return 0; }
    @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
}
