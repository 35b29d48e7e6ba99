/*
 * Sends a unit-system change to the server on the io scheduler and observes the result on the main
 * thread. When the server answers with the requested unit, that unit is written into the cached
 * profile's app preferences and the profile is refreshed; a different answer or an error is only
 * logged.
 */
package in.mpower.getactive.mapp.android.common.profile;

import in.mpower.getactive.mapp.android.common.utils.GALogger;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ProfileSettingHandler {

    /**
     * Subscriptions are held in this shared container until they complete or fail.
     */
    private static CompositeDisposable disposable=new CompositeDisposable();
     public static void updateUnitSystemReqToServer(JAppPreferences.UNIT_SYSTEM requestedUnitSystem) {

        GALogger.i("METRIC_CHANGE","UnitSystem: " + requestedUnitSystem);

        ProfileSettingsAPI.updateUnitSystem(requestedUnitSystem)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<JAppPreferences.UNIT_SYSTEM>()
        {
            private Disposable subscription;

            @Override
            public void onSubscribe(Disposable d){
                subscription = d;
                disposable.add(d);
            }

            @Override
            public void onSuccess(JAppPreferences.UNIT_SYSTEM response){
                // delete removes the finished subscription from the container without disposing
                // it.
                disposable.delete(subscription);

                GALogger.i("METRIC_CHANGE"," update successful, UnitSystem: " + response);
                // A mismatch, e.g. the server returning a different unit than the one asked for,
                // leaves the profile untouched.
                if (requestedUnitSystem.equals(response)) {
                    updatedUnitSystem(response);
                }

            }

            @Override
            public void onError(Throwable e){
                disposable.delete(subscription);
                GALogger.i("METRIC_CHANGE"," update failed, UnitSystem: " + requestedUnitSystem + ", error: " + e);
            }
        });
    }

    private static void updatedUnitSystem(JAppPreferences.UNIT_SYSTEM response) {
        // getData(null) uses the manager's default five-minute policy; the preference change is
        // applied to that instance before refresh(null) is requested.
        UserProfile profile = ProfileDataManager.getInstance().getData(null);
        profile.getAppPreferences().setUnitSystem(response);
        profile.refresh(null);
    }
}
