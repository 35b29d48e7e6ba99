/*
 * Counts the locally stored stamps into collected and in-progress totals and publishes each as
 * LiveData for the stamp card. loadStampCount does the counting off the main thread, delivers the
 * result on the main thread, and pairs each count with its Stamp or Stamps label. Subscriptions
 * live in a CompositeDisposable that onCleared disposes.
 */
package in.mpower.getactive.mapp.android.rewards.stamp_card;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;
import android.util.Pair;

import in.mpower.getactive.mapp.android.rewards.StampsRepository;
import in.mpower.getactive.mapp.android.rewards.model.StampInfo;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class StampCardViewModel extends ViewModel {
    /**
     * Each pair holds the count as text and its label, e.g. ("1", "Stamp").
     */
    private MutableLiveData<Pair<String, String>> stampCollectedCountLiveData = new MutableLiveData<>();
    private MutableLiveData<Pair<String, String>> stampsCollectionInProgressCountLiveData = new MutableLiveData<>();
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCleared() {
        super.onCleared();
        compositeDisposable.dispose();
    }

    LiveData<Pair<String, String>> getStampsCollectedLiveData() {
        return stampCollectedCountLiveData;
    }

    LiveData<Pair<String, String>> getStampsCollectionInProgressLiveData() {
        return stampsCollectionInProgressCountLiveData;
    }

    void loadStampCount() {
        // The counting runs on an io thread; observeOn moves the result to the main thread, where
        // LiveData.setValue must be called.
        Single.create((SingleOnSubscribe<Pair<String, String>>) emitter -> {
            int stampCollected = 0;
            int stampsCollectionInProgress = 0;
            // Every stamp falls in exactly one bucket: 3 achieved and 2 not gives ("3", "2").
            for (StampInfo stampInfo : StampsRepository.getAllStamps()) {
                if (stampInfo.isStampAchieved()) {
                    stampCollected++;
                } else {
                    stampsCollectionInProgress++;
                }
            }
            // The counts are emitted before the server refresh starts, so the card never waits on
            // the network.
            emitter.onSuccess(new Pair<>(String.valueOf(stampCollected), String.valueOf(stampsCollectionInProgress)));

            // Refresh the stamps from the server in the background.
            // Its result and failures are ignored; the local counts above stay as emitted.
            StampsRepository.fetchAllStampsFromServer().subscribeOn(Schedulers.io())
                    .subscribe(count -> { }, throwable -> { });
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Pair<String, String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Tracking the subscription lets onCleared cancel it, so no result is
                        // delivered after the view model is cleared.
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(Pair<String, String> value) {

                        stampCollectedCountLiveData.setValue(new Pair<>(value.first, getStampsModifier(value.first)));
                        stampsCollectionInProgressCountLiveData.setValue(new Pair<>(value.second, getStampsModifier(value.second)));
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    /**
     * Only a count of exactly 1 gets the singular: "1" gives Stamp, while "0" and "2" give Stamps.
     */
    private String getStampsModifier(@NonNull String count) {
        return 1 == Integer.parseInt(count) ? "Stamp" : "Stamps";
    }

}
