// Stand-in for Google+ (play-services-plus): the sign-in profile API; it holds no profile, revoking disconnects the client.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.internal.LocalClient;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api<Api.ApiOptions.NoOptions> API = LocalClient.api("Plus.API");
    public static final Account AccountApi = new Account();
    public static final People PeopleApi = new People();

    private Plus() { }

    public static final class Account {
        Account() { }

        public String getAccountName(GoogleApiClient client) { return LocalClient.accountName(client, API); }

        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            // Only disconnects the client and reports success at once; the real Google+ call also
            // revoked the access the user had granted the app.
            client.disconnect();
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    }

    public static final class People {
        People() { }

        /** No Google+ profile is held locally. */
        public Person getCurrentPerson(GoogleApiClient client) { return null; }
    }
}
