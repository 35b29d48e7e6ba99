package in.mpower.getactive.mapp.android.activity.device.Notification;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationCallback;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

import io.reactivex.Observable;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

public class NotificationWidgetApiHandler {

    static Observable<BaseAPIResponse<WidgetData>> updateFromServer(String trigger) {
        Type returnType = new TypeToken<BaseAPIResponse<WidgetData>>() {
        }.getType();

        return new DataDownloadManager.DownloadRequest.Builder("https://app.example/api/m1/user/data/widget?reason=" + trigger, null)
                .asJSON(returnType)
                .asUserMode()
                .asObservable(DataDownloadManager.getInstance())
                .map(BaseAPIResponse::<WidgetData>from)
                .map(response -> {
                    if(response.getCode() == 200)
                    WidgetPersistanceData.save(response.getData());
                    return response;
                });

    }

    static Observable<Integer> refreshFeedUnreadCount() {
        WidgetData widgetData = WidgetPersistanceData.getData();
        if (widgetData == null) {
            return Observable.empty();
        }

        FeedUnreadData feedUnreadData = widgetData.getFeedUnreadData();
        if (feedUnreadData == null)
            return Observable.empty();

        return Observable.<Integer>create(emitter -> {

            Map<String, Object> params = Collections.singletonMap("TS", feedUnreadData.getLastTimeStamp());
            CommunicationHandler.getInstance().fetchDataAsync("POSTS_COUNT", params, new CommunicationCallback() {
                @Override
                public void done(int returnCode, Object additionalData) {
                    GALogger.info("StepsDataNotifier",
                            "status=%d, data=%d", returnCode, (int) additionalData);
                    emitter.onNext(returnCode == 1 ? (Integer) additionalData : -1);
                    emitter.onComplete();
                }
            });
        });
    }


}
