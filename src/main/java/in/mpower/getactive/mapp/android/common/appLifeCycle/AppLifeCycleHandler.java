/*
 * Tells the server the app has resumed with a user-mode GET; both the response and any error are
 * ignored.
 */
package in.mpower.getactive.mapp.android.common.appLifeCycle;

import in.mpower.getactive.mapp.android.common.data.DDMRx;

public class AppLifeCycleHandler {

    public static void registerOnLaunch() {
        DDMRx.doUserModeGet("https://api.fitness-app.example/api/m1/user/app/lifecycle/resume", Object.class)
                .subscribe(response -> { }, throwable -> { });
    }
}
