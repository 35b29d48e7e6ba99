// Stand-in for Google Fit (play-services-fitness): task-based history reads, answered as HistoryApi answers them for the account.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.internal.LocalClient;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class HistoryClient {
    private final Context context;
    private final GoogleSignInAccount account;

    HistoryClient(Context context, GoogleSignInAccount account) {
        this.context = context;
        this.account = account;
    }

    public Task<DataReadResponse> readData(DataReadRequest request) {
        // The task is already complete on return, while Fit's client reads from the Fit service
        // asynchronously.
        return Tasks.forResult(new DataReadResponse(HistoryApi.read(LocalClient.token(context, account == null ? null : account.getEmail()), request)));
    }
}
