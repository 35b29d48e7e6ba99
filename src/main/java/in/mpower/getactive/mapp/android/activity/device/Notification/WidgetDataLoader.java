/*
 * Wraps the stored widget data in an RxJava Observable: one item when a record exists for the
 * current user, otherwise an Observable that completes without emitting.
 */
package in.mpower.getactive.mapp.android.activity.device.Notification;

import io.reactivex.Observable;

class WidgetDataLoader {

    public WidgetDataLoader() {

    }

    private static Observable<WidgetData> fetchFromLocal() {
        WidgetData localResult = WidgetPersistanceData.getData();

        if (localResult == null) {
            return Observable.empty();
        }

        return Observable.just(localResult);
    }
}
