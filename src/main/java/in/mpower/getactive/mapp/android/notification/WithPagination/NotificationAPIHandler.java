/*
 * Wraps three user-mode HTTP calls for notifications. The paged fetch stores each successful page
 * in Realm before passing the response on. The other two are a POST answering a buddy invite and a
 * POST marking notifications as seen. refreshNotifications fetches the first page and discards the
 * outcome, so its only effect is the Realm write. Both POSTs map their raw result through
 * DDMRx.toResponseNonAPI.
 */
package in.mpower.getactive.mapp.android.notification.WithPagination;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DDMRx;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

public class NotificationAPIHandler {
    /**
     * Page number and page size are appended to this URL as two extra path segments.
     */
    private static final String NEXT_PAGE_FETCH = "https://www.wellness-app.example/api/m1/user/data/notif/stream";
    private static final String REST_API = "https://www.wellness-app.example/api/m1/user/data/buddy2/respondtoinvite";
    private static final String MARK_ALL_AS_SEEN_SERVICE = "https://www.wellness-app.example/api/0.1/user/data/notifications/markseen";

    public static void refreshNotifications() {
        // Requests the first 50 notifications. Success and errors are both ignored, and nothing is
        // disposed.
        getNotifications(1, 50).subscribe(new SingleObserver<BaseAPIResponse<NotificationResponse>>() {

            @Override
            public void onSubscribe(Disposable d) {
                // Ignore
            }

            @Override
            public void onSuccess(BaseAPIResponse<NotificationResponse> notificationAPIResponse) {
                // Ignore
            }

            @Override
            public void onError(Throwable e) {
                // Ignore
            }
        });
    }

    static Single<BaseAPIResponse<NotificationResponse>> getNotifications(int page, int limit) {
        // For example, page 2 with limit 50 requests ".../notif/stream/2/50".
        return DDMRx.doUserModeGet(
                String.format("%s/%s/%s", NEXT_PAGE_FETCH, page, limit),
                NotificationResponse.class).map(notificationAPIResponse -> {

            // The save runs inside map on the thread the Single emits on. Unsuccessful responses
            // pass through without touching Realm.
            if (notificationAPIResponse.isSuccess()) {
                NotificationResponse notificationResponse =
                        notificationAPIResponse.getData();

                if (notificationResponse != null) {
                    Notification.save(notificationResponse.getNotifications());
                }
            }

            return notificationAPIResponse;

        });
    }


    /**
     * Posts the invite answer as user data. Nothing is updated locally here.
     */
    static Observable<BaseAPIResponse<Object>> updateNotificationWith(InviteResponseRequest notification) {
        return new DataDownloadManager.DownloadRequest.Builder(REST_API)
                .asUserMode()
                .method(HTTP_METHOD.POST)
                .postUserDataParameter(notification)
                .asObservable(DataDownloadManager.getInstance()).map(DDMRx::toResponseNonAPI);
    }


    /**
     * Posts the given payload to the mark-seen service. The local seen values are left unchanged
     * here.
     */
    static Observable<BaseAPIResponse<Object>> markAllAsSeen(UnseenNotification requestData) {
        return new DataDownloadManager.DownloadRequest.Builder(MARK_ALL_AS_SEEN_SERVICE)
                .asUserMode()
                .method(HTTP_METHOD.POST)
                .postUserDataParameter(requestData)
                .asObservable(DataDownloadManager.getInstance()).
                        map(DDMRx::toResponseNonAPI);
    }

}
