/*
 * Loads per-day sleep view models for the activity data it was given and publishes the resulting
 * map through LiveData. refreshActivityData subscribes, on an io thread, to an Observable whose
 * emitter in turn subscribes to SleepDataParser and forwards its results and errors. Each map then
 * reaches the LiveData on the main thread. Every outer subscription is added to a
 * CompositeDisposable that onCleared disposes, and that also disposes the inner parser
 * subscription linked to the emitter.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.parser.SleepDataParser;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class SleepDataViewModel extends ViewModel {

    private ActivityData activityData;

    MutableLiveData<Map<String, DaySleepDataViewModel>> sleepDataMap = new MutableLiveData<>();

    CompositeDisposable disposable = new CompositeDisposable();


    public SleepDataViewModel() {
    }

    public LiveData<Map<String, DaySleepDataViewModel>> getSleepDataMap() {
        // The field is set at declaration, so this branch runs only if the package-visible field
        // has been set to null elsewhere.
        if(sleepDataMap == null){
            sleepDataMap =  new MutableLiveData<>();
        }
            return sleepDataMap;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if(!disposable.isDisposed()){
            disposable.dispose();
        }
    }

    /**
     * Each call starts a new parse; earlier subscriptions stay in the composite until onCleared.
     */
    public void refreshActivityData(){

        parseData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Map<String, DaySleepDataViewModel>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }

                    @Override
                    public void onNext(Map<String, DaySleepDataViewModel> result) {
                        // setValue must run on the main thread, which the observeOn above
                        // provides.
                        sleepDataMap.setValue(result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged; the LiveData keeps its previous map.
                        GALogger.info("TrackAct", "SleepDataViewModel:refreshActivityData:Error", e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    private Observable<Map<String, DaySleepDataViewModel>> parseData() {

        // The lambda reads the activityData field when a subscription starts, so setActivityData
        // must run before refreshActivityData for that data to be parsed.
        Observable<Map<String, DaySleepDataViewModel>> source = Observable.create((final ObservableEmitter<Map<String, DaySleepDataViewModel>> subscriber) -> emitSD(subscriber, activityData));
        return source;
    }

    private void emitSD(ObservableEmitter<Map<String, DaySleepDataViewModel>> subscriber, final ActivityData data) {
        SleepDataParser.getInstance().parseSleepData(data).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Map<String, DaySleepDataViewModel>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Links the parser subscription to the emitter, so disposing the outer
                        // subscription also cancels this one.
                        subscriber.setDisposable(d);
                    }

                    @Override
                    public void onNext(Map<String, DaySleepDataViewModel> sleepDataMap) {
                        subscriber.onNext(sleepDataMap);
                    }

                    @Override
                    public void onError(Throwable e) {
                        subscriber.onError(e);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    public SleepDataViewModel setActivityData(ActivityData activityData) {
        this.activityData = activityData;
        return this;
    }

}
