/*
 * Builds the request for one month's points transactions for the signed-in user. The request is
 * returned as an Observable whose raw download result is mapped into a typed BaseAPIResponse.
 */
package in.mpower.getactive.mapp.android.activity.points.ViewModel;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.activity.points.Data.TxnResponse;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;

import io.reactivex.Observable;

import java.lang.reflect.Type;

public class PointsAPIHandler {

    public static Observable<BaseAPIResponse<TxnResponse>> loadPoints(String month) {

        // The anonymous TypeToken subclass captures the full generic type, so the JSON can be
        // parsed into BaseAPIResponse<TxnResponse>.
        Type type = new TypeToken<BaseAPIResponse<TxnResponse>>(){}.getType();

        String url = String.format("https://www.rewards-service.example/api/m1/user/data/rwrds/points/txn/month/%s", month);

        return new DataDownloadManager.DownloadRequest.Builder(url, null)
                .asJSON(type)
                .asUserMode()
                .asObservable(DataDownloadManager.getInstance())
                .map(BaseAPIResponse::from);
    }
}
