/*
 * Exposes the currently shown ActivityDataModel and a parse-finished flag as LiveData.
 * refreshActivityData runs the holder's parse on an io thread and pushes each emitted model to the
 * main thread, setting dataParseDone when the stream completes. Tab changes, swipes and clicks
 * then fetch models from the ActivityDataHolder synchronously and publish them at once.
 * onPageDestroy resets the holder's keys, and onCleared disposes pending subscriptions.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.data.ActivityDataHolder;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ActivityDataViewModel extends ViewModel {
    private ActivityData activityData;
    private ActivityDataHolder activityDataHolder;
    private CompositeDisposable disposable;
    private MutableLiveData<ActivityDataModel> activityDataModel;
    private MutableLiveData<Boolean> dataParseDone;

    public LiveData<ActivityDataModel> getActivityDataModel() {
        return activityDataModel;
    }

    public LiveData<Boolean> isDataParseDone() {
        return dataParseDone;
    }

    public ActivityDataViewModel() {
        this.activityDataHolder = ActivityDataHolder.getInstance();
        this.disposable = new CompositeDisposable();
        this.activityDataModel = new MutableLiveData<>();
        this.dataParseDone = new MutableLiveData<>();
        // Starts false so observers see parsing as unfinished until the first refresh completes.
        this.dataParseDone.setValue(false);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (!disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public void refreshActivityData(boolean excludeActual) {
        // activityData must be set with setActivityData first; it and excludeActual are passed
        // straight to the holder.
        activityDataHolder.parseActivityData(activityData, excludeActual)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ActivityDataModel>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }

                    @Override
                    public void onNext(ActivityDataModel output) {
                        // Each emitted model replaces the shown one, so a stream of several models
                        // ends showing the last.
                        activityDataModel.setValue(output);
                    }

                    @Override
                    public void onComplete() {
                        // The flag becomes true only on completion, not on each model.
                        dataParseDone.setValue(true);
                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                });
    }

    public ActivityDataViewModel setActivityData(ActivityData activityData) {
        this.activityData = activityData;
        return this;
    }

    /**
     * Called on the caller's thread with setValue, so this and the other notify methods must be
     * called from the main thread.
     */
    public void notifyTabChanged(ActivityDataModel.ActivityChronoType activityChronoType) {
        ActivityDataModel activityDataModel = activityDataHolder.getData(activityChronoType);
        this.activityDataModel.setValue(activityDataModel);
    }

    public void notifySwipeEvent(SwipeType swipeType) {
        ActivityDataModel activityDataModel = activityDataHolder.getData(swipeType);
        this.activityDataModel.setValue(activityDataModel);
    }

    public void notifyClickAction(ActivityDataModel.ActivityChronoType activityChronoType, String key) {
        ActivityDataModel activityDataModel = activityDataHolder.getData(activityChronoType, key);
        this.activityDataModel.setValue(activityDataModel);
    }


    public enum SwipeType {
        LEFT, RIGHT
    }

    /**
     * Clears the keys of the holder obtained from getInstance, which is shared with anything else
     * using that instance.
     */
    public void onPageDestroy() {
        activityDataHolder.resetKeys();
    }
}
