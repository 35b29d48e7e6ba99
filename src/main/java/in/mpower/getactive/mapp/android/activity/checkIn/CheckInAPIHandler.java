/*
 * Fetches the check-in history and submits QR-code check-ins over HTTP. Each call returns an
 * RxJava Observable that also writes what comes back into the local Realm store. Both methods
 * build a JSON request in user mode through DataDownloadManager's builder and wrap the raw result
 * with BaseAPIResponse.from. They then save any data present and pass the same response on
 * unchanged. The saving happens inside a map step, so it runs for each response that reaches that
 * step.
 */
package in.mpower.getactive.mapp.android.activity.checkIn;

import android.location.Location;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData;
import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInData;
import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInHistoryResponse;
import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInRequest;
import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInResponse;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.data.PostData;

import io.reactivex.Observable;

import java.lang.reflect.Type;
import java.util.List;
import java.util.TimeZone;

public class CheckInAPIHandler {

    public static Observable<BaseAPIResponse<CheckInHistoryResponse>> loadHistoryCheckIns(int page, int size){
        // The anonymous TypeToken subclass keeps the full generic type for Gson, which erasure
        // would otherwise reduce to a raw BaseAPIResponse.
        Type resultType = new TypeToken<BaseAPIResponse<CheckInHistoryResponse>>() {}.getType();

        // Page and size become path segments, so page 0 with size 20 requests .../history/0/20.
        String loadUrl = String.format("https://www.checkin-service.example/api/checkin/history/%s/%s", page, size);

        // The timezone header carries the device's default zone ID, such as "Asia/Kolkata".
        return  new DataDownloadManager.DownloadRequest.Builder(loadUrl,  null).method(HTTP_METHOD.GET).asUserMode().
                header("X-GA-TIMEZONE",
                        TimeZone.getDefault().getID()).asJSON(resultType).contentType("application/json").
                asObservable(DataDownloadManager.getInstance()).map(BaseAPIResponse::<CheckInHistoryResponse>from).map(response -> {
                    CheckInHistoryResponse checkInHistoryResponse = response.getData();
                    // When the response has no data, nothing is saved and the response still
                    // passes through.
                    if (checkInHistoryResponse != null) {
                        List<CheckInData> historyData = checkInHistoryResponse.getUserCheckInResponses();

                        // The totals come from the server's figures for all check-ins, not from
                        // this page, and are stored for whoever is logged in now.
                        CheckInCumilativeData.save(checkInHistoryResponse.getTotalPoints(), checkInHistoryResponse.getCount());
                        // Rows are written with insertOrUpdate by id, so fetching a page again
                        // updates those rows instead of adding duplicates.
                        CheckInData.save(historyData);
                    }

                    return response;
                });
    }

    public static Observable<BaseAPIResponse<CheckInResponse>> checkIn(String qrCode, Location deviceLocation) {
        Type resultType = new TypeToken<BaseAPIResponse<CheckInResponse>>() {}.getType();
        // The location may be null, in which case the request carries only the QR code.
        CheckInRequest request = new CheckInRequest(qrCode, deviceLocation);

        return new DataDownloadManager.DownloadRequest.Builder
                ("https://www.checkin-service.example/api/checkin/scan", null)
                .asUserMode().method(HTTP_METHOD.POST).postData(PostData.with(request)).asJSON(resultType).
                        contentType("application/json").asObservable(DataDownloadManager.getInstance()).map(BaseAPIResponse::<CheckInResponse>from)
                .map(response -> {
                    CheckInResponse checkInResponse = response.getData();
                    // The wrapper and its nested check-in must both be present; otherwise neither
                    // the check-in nor the follow-up event is stored.
                    if (checkInResponse != null &&
                            checkInResponse.getUserCheckInResponse() != null){
                        CheckInData.save(checkInResponse.getUserCheckInResponse());
                        checkInResponse.saveFollowupEvent();
                    }

                    return  response;
                });
    }

}
