/*
 * Turns a Walkathon into LiveData for the details screen and sends stealth-mode toggle requests.
 * handleData lets the base class fill the shared values, sets the user's progress, and sets the
 * progress pair only for a user in stealth. handleStealthModeToggling posts the request off the
 * main thread. Back on the main thread it either publishes the refreshed walkathon and re-runs
 * handleData, or publishes an error message. Subscriptions go into a CompositeDisposable that
 * onCleared clears.
 */
package in.mpower.getactive.mapp.android.events.walkathon.my_details;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.events.data.JGroupTrekSet;
import in.mpower.getactive.mapp.android.events.walkathon.BaseViewModelForMyData;
import in.mpower.getactive.mapp.android.events.walkathon.Walkathon;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;

public class MyDetailsViewModel extends BaseViewModelForMyData {
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private MutableLiveData<Integer> myProgressLiveData = new MutableLiveData<>();
    /**
     * first is the contribution percentage and second the actual percentage, each truncated to an
     * int.
     */
    private MutableLiveData<Pair<Integer, Integer>> actualProgressWithStealthProgressLiveData = new MutableLiveData<>();
    private MutableLiveData<Walkathon> successfullyToggledStealthStateLiveData = new MutableLiveData<>();
    private MutableLiveData<String> failureStealthToggleLiveData = new MutableLiveData<>();

    LiveData<Integer> getMyProgressLiveData() {
        return myProgressLiveData;
    }

    LiveData<Pair<Integer, Integer>> getActualProgressWithStealthProgressLiveData() {
        return actualProgressWithStealthProgressLiveData;
    }

    LiveData<Walkathon> getSuccessfullyToggledStealthStateLiveData() {
        return successfullyToggledStealthStateLiveData;
    }

    LiveData<String> getFailureStealthToggleLiveData() {
        return failureStealthToggleLiveData;
    }

    public void handleData(@NonNull Walkathon walkathon) {
        handleInitialData(walkathon);
        // setMyProgress runs before the pair is set, so observers of both see the pair last.
        setMyProgress(walkathon);
        setStealthProgressIfInStealthMode(walkathon);
    }

    void handleStealthModeToggling(boolean toggleToThisStatus) {
        Type resultType = new TypeToken<JGroupTrekSet>() {
        }.getType();

        // true, the state before the tap, requests the off endpoint and false the on endpoint. The
        // POST response is parsed as JGroupTrekSet. Work runs on the io scheduler and results
        // arrive on the main thread, which setValue requires.
        new DataDownloadManager.DownloadRequest.Builder("https://www.fitness-app.example/api/m1/user/data/grouptrek/walkathon/stealth" + (toggleToThisStatus ? "/off" : "/on"),
                null)
                .asUserMode()
                .header("X-GA-API-VERSION-WALKATHON", "2")
                .method(HTTP_METHOD.POST).asJSON(resultType).asObservable(DataDownloadManager.getInstance())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<DataDownloadManager.DownloadStatus>() {
            @Override
            public void onSubscribe(Disposable d) {
                // Collected so that onCleared disposes the request and no result arrives after the
                // ViewModel is gone.
                compositeDisposable.add(d);
            }

            @Override
            public void onNext(DataDownloadManager.DownloadStatus status) {
                if (status.isSuccess()) {
                    JGroupTrekSet responseJGroupTrekSet = (JGroupTrekSet) status.data;
                    Walkathon walkathon = new Walkathon(responseJGroupTrekSet.getWalkathon(), AuthManager.getInstance().getCurrentLoggedInUser());
                    // Success is published before handleData, so the fragment notifies its
                    // listener before the refreshed values reach the views.
                    successfullyToggledStealthStateLiveData.setValue(walkathon);
                    // to reflect the latest data
                    handleData(walkathon);
                } else {
                    // A failed response carries status.message; transport errors go to onError
                    // with a fixed message instead.
                    failureStealthToggleLiveData.setValue(status.message);
                }
            }

            @Override
            public void onError(Throwable e) {
                failureStealthToggleLiveData.setValue("Some error occurred. Please try again");
            }

            @Override
            public void onComplete() {

            }
        });

    }

    @Override
    protected void onCleared() {
        super.onCleared();
        compositeDisposable.clear();
    }

    private void setMyProgress(Walkathon walkathon) {
        Float contributionPercentage = walkathon.getTrekData().getWalk().getCsteps().getContributionPercentage();
        // intValue truncates, e.g. 37.8 gives 37. The chain needs the walk, its csteps and the
        // percentage to be present.
        myProgressLiveData.setValue(contributionPercentage.intValue());
    }

    private void setStealthProgressIfInStealthMode(@NonNull Walkathon walkathon) {
        // getOnStealth is unboxed, so it must be non-null. When it is false, the pair LiveData
        // keeps its previous value.
        if (walkathon.getUserTrek().getOnStealth()) {
            actualProgressWithStealthProgressLiveData.setValue(new Pair<>(walkathon.getUserTrek().getCsteps().getContributionPercentage().intValue(),
                    walkathon.getUserTrek().getCsteps().getActualPercentage().intValue()));
        }
    }
}
