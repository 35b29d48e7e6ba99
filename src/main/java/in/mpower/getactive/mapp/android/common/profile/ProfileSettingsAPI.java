/*
 * Reads or sets the user's unit system on the server. Both public calls go through
 * fetchUnitsystem, which wraps a DataDownloadManager download in a Single: the JSON body is parsed
 * as BaseAPIResponse<UnitSystemResponse>, and the nested unit system is what subscribers receive.
 */
package in.mpower.getactive.mapp.android.common.profile;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import io.reactivex.Observer;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;

public class ProfileSettingsAPI {

    public static Single<JAppPreferences.UNIT_SYSTEM> getUnitSystem() {

        return fetchUnitsystem("https://www.server.example/api/m1/user/data/profile/data/unitsys", HTTP_METHOD.GET);

    }

    public static Single<JAppPreferences.UNIT_SYSTEM> updateUnitSystem(JAppPreferences.UNIT_SYSTEM requestedUnitSystem) {

        // The requested unit's string form becomes the last path segment and the request is a
        // POST; getUnitSystem uses the same base path with GET.
        return fetchUnitsystem(String.format("%s/%s","https://www.server.example/api/m1/user/data/profile/data/unitsys",requestedUnitSystem), HTTP_METHOD.POST);

    }


    private static Single<JAppPreferences.UNIT_SYSTEM> fetchUnitsystem(String url, HTTP_METHOD method){
        // The TypeToken captures the full generic response type for JSON parsing, which a class
        // literal could not express.
        Type type = new TypeToken<BaseAPIResponse<UnitSystemResponse>>(){}.getType();
        // Single.create bridges the download Observable to a Single, so the download starts, on
        // the io scheduler, only when the Single itself is subscribed.
        return Single.create(emitter ->
                new DataDownloadManager.DownloadRequest
                        .Builder(url, null).
                        asUserMode().
                        method(method).
                        asJSON( type).
                        asObservable(DataDownloadManager.getInstance()).
                        map(BaseAPIResponse::<UnitSystemResponse>from).
                        subscribeOn(Schedulers.io()).
                        subscribe(new Observer<BaseAPIResponse<UnitSystemResponse>>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                            }

                            @Override
                            public void onNext(BaseAPIResponse<UnitSystemResponse> response) {
                                // Only a response code of 200 emits the unit system. Other codes
                                // and errors are passed to the emitter as errors.
                                if(response.getCode()==HttpURLConnection.HTTP_OK){
                                    emitter.onSuccess(response.getData().getUnitSystem());
                                } else {
                                    emitter.onError(new IllegalStateException("Unexpected response code " + response.getCode()));
                                }

                            }

                            @Override
                            public void onError(Throwable e) {
                                // The error is logged and passed through unchanged, so callers see
                                // the original Throwable.
                                GALogger.i("METRIC_CHANGE",e.getMessage());
                                emitter.onError(e);

                            }

                            @Override
                            public void onComplete() {
                                // Completion only logs; the Single is settled by onNext or
                                // onError.
                                GALogger.i("METRIC_CHANGE","Completed");
                            }
                        }));
    }

    /**
     * Holds the unit system read from the data part of the response; its field has no setter, so
     * it keeps the value as parsed.
     */
    private static class UnitSystemResponse {
        private JAppPreferences.UNIT_SYSTEM unitSystem;

        public JAppPreferences.UNIT_SYSTEM getUnitSystem() {
            return unitSystem;
        }
    }
}
