// Stand-in for Google Fit (play-services-fitness): disabling Fit drops the app's recording subscriptions.
package com.google.android.gms.fitness;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class ConfigClient {
    ConfigClient() { }

    public Task<Void> disableFit() {
        synchronized (Fitness.RecordingApi) {
            Fitness.RecordingApi.subscribed.clear();
        }
        return Tasks.forResult(null);
    }
}
