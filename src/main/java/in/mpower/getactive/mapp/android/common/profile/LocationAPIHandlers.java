/*
 * Exposes three location label endpoints under one base URL as Singles from DDMRx in user mode:
 * list all locations, read the current one, and set it by label code.
 */
package in.mpower.getactive.mapp.android.common.profile;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DDMRx;

import io.reactivex.Single;

import java.util.List;

public class LocationAPIHandlers {

    private static final String BASE_API_URL = "https://www.server.example/api/m1/user/data/label";

    private static final String GET_ALL_LOCATION_URL  = BASE_API_URL+"/all/location";
    private static final String GET_CURRENT_LOCATION_URL  = BASE_API_URL+"/user/location";
    private static final String SET_LOCATION_URL  = BASE_API_URL+"/user/location/%s";


    public static Single<BaseAPIResponse<List<LabelInfo>>> getAllLocation() {
        // The anonymous TypeToken keeps the List<LabelInfo> element type that a plain class
        // literal would lose to erasure.
        return DDMRx.doUserModeGetAPI(GET_ALL_LOCATION_URL,new TypeToken<List<LabelInfo>>() {
        }.getType());
    }

    public static Single<BaseAPIResponse<LabelInfo>> getCurrentLocation() {
        return DDMRx.doUserModeGetAPI(GET_CURRENT_LOCATION_URL,LabelInfo.class);
    }

    public static Single<BaseAPIResponse<LabelInfo>> setLocation(String labelCode) {
        // labelCode goes into the path unchanged, e.g. "X1" gives .../user/location/X1, so it must
        // already be valid as a path segment.
        return DDMRx.doUserModePostAPI(String.format(SET_LOCATION_URL,labelCode),Object.class,LabelInfo.class);
    }
}
