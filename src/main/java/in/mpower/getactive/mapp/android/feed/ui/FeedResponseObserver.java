/*
 * Observes a Single of BaseAPIResponse while holding the FeedActivity it was built with, and takes
 * no action on subscription, success or error.
 */
package in.mpower.getactive.mapp.android.feed.ui;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

class FeedResponseObserver implements SingleObserver<BaseAPIResponse<Object>> {
    final FeedActivity feedActivity;
    FeedResponseObserver(FeedActivity feedActivity) {
        this.feedActivity = feedActivity;
    }
    @Override
    public void onSubscribe(Disposable disposable) {

    }

    @Override
    public void onSuccess(BaseAPIResponse<Object> feedResponse) {

    }

    @Override
    public void onError(Throwable e) {

    }
}
