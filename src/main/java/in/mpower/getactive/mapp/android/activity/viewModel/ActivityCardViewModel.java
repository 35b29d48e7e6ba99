/*
 * Parses the card data map off the main thread and publishes it to the UI through LiveData.
 * Callers set the ActivityData with setActivityData and then call refreshActivityCardData.
 * parseData wraps emitAD in an Observable that runs on an io thread and delivers its single map on
 * the main thread into cardDataMap. Every subscription goes into one CompositeDisposable, which
 * onCleared disposes, so parsing still pending when the ViewModel is cleared is not delivered.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import in.mpower.getactive.mapp.android.activity.data.ActivityData;
import in.mpower.getactive.mapp.android.activity.parser.CardDataParser;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class ActivityCardViewModel extends ViewModel {
    private ActivityData activityData;
    private MutableLiveData<Map<ActivityCardType, CardDataViewModel>> cardDataMap;
    private CompositeDisposable disposable;


    /**
     * Exposed as read-only LiveData so only this class can push new maps.
     */
    public LiveData<Map<ActivityCardType, CardDataViewModel>> getCardData() {
        return cardDataMap;
    }

    public ActivityCardViewModel() {
        this.disposable = new CompositeDisposable();
        this.cardDataMap = new MutableLiveData<>();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (!disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public void refreshActivityCardData() {
        // Taken before subscribing, so the time logged in onNext covers the io-thread parse plus
        // the hop back to the main thread, in milliseconds.
        final long timeStamp = System.currentTimeMillis();
        parseData()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Map<ActivityCardType, CardDataViewModel>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering here ties the subscription's lifetime to onCleared.
                        disposable.add(d);
                    }

                    @Override
                    public void onNext(Map<ActivityCardType, CardDataViewModel> output) {
                        GALogger.info("[]============TIME TAKEN============[]", "CARD DATA : OBSERVED ONNEXT: " + new SimpleDateFormat("hh:mm:ss.SSS")
                                .format(new Date(timeStamp)) + " -> " + new SimpleDateFormat("hh:mm:ss.SSS").format(new Date(System.currentTimeMillis())) + " : " + (System.currentTimeMillis() - timeStamp));
                        // LiveData.setValue must run on the main thread; observeOn(mainThread)
                        // above is what makes this call legal.
                        cardDataMap.setValue(output);
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Failures are only logged, so observers keep whatever map they last
                        // received.
                        GALogger.info("TrackAct", "ActivityCardViewModel:refreshActivityCardData:Error", t);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    private Observable<Map<ActivityCardType, CardDataViewModel>> parseData() {
        // The lambda reads the activityData field when the Observable is subscribed on the io
        // thread, not when refreshActivityCardData is called.
        return Observable.create(emitter -> emitAD(emitter, activityData));
    }

    /**
     * Emits exactly one parsed map and then completes. An exception thrown by the parser inside
     * Observable.create is passed to the observer's onError instead of escaping.
     */
    private void emitAD(ObservableEmitter<Map<ActivityCardType, CardDataViewModel>> emitter, ActivityData activityData) {
        long timeStamp = System.currentTimeMillis();
        Map<ActivityCardType, CardDataViewModel> cardDataMap = CardDataParser.getInstance().parseCardData(activityData);
        GALogger.info("[]============TIME TAKEN============[]", "CARD DATA : PARSING DONE: " + new SimpleDateFormat("hh:mm:ss.SSS")
                .format(new Date(timeStamp)) + " -> " + new SimpleDateFormat("hh:mm:ss.SSS").format(new Date(System.currentTimeMillis())) + " : " + (System.currentTimeMillis() - timeStamp));
        emitter.onNext(cardDataMap);
        emitter.onComplete();
    }


    /**
     * Returns this so the data can be set and the refresh started in one statement.
     */
    public ActivityCardViewModel setActivityData(ActivityData activityData) {
        this.activityData = activityData;
        return this;
    }
}
