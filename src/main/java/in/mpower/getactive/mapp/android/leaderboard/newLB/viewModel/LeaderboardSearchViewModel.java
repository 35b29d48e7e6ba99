/*
 * Runs leaderboard searches through LeaderboardService and publishes the result list, a loading
 * flag and a status object as LiveData for the UI. Each fetchSearchResult call makes a new
 * subscription, observed on the Android main thread so the LiveData setValue calls happen there.
 * Every subscription goes into one CompositeDisposable, which is cleared when the view model is
 * cleared. The loader flag starts true and becomes false on the first result, error or completion.
 */
package in.mpower.getactive.mapp.android.leaderboard.newLB.viewModel;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.leaderboard.SearchQuery;
import in.mpower.getactive.mapp.android.leaderboard.newLB.LBStatus;
import in.mpower.getactive.mapp.android.leaderboard.newLB.model.LeaderboardEntry;
import in.mpower.getactive.mapp.android.leaderboard.newLB.service.LeaderboardService;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class LeaderboardSearchViewModel extends ViewModel {

    private LeaderboardService leaderboardService = new LeaderboardService();

    /**
     * A new search does not dispose earlier ones. All subscriptions stay here until onCleared.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    public MutableLiveData<List<LeaderboardEntry>> entries = new MutableLiveData<>();

    public MutableLiveData<Boolean> loader = new MutableLiveData<>();

    public MutableLiveData<LBStatus> lbStatus = new MutableLiveData<>();

    public LeaderboardSearchViewModel()
    {
        // The callbacks change this same LBStatus instance through getValue() instead of setting a
        // new one, so it must be set before any fetch.
        lbStatus.setValue(new LBStatus());
        loader.setValue(true);
    }

    public void clear()
    {
        // Observers of entries receive null after this and must handle it.
        entries.setValue(null);
    }

    @Override
    protected void onCleared()
    {
        // clear() disposes every tracked subscription but leaves the container usable.
        disposables.clear();
        super.onCleared();
    }

    public void fetchSearchResult(SearchQuery searchQuery)
    {
        // observeOn moves the callbacks to the main thread, where MutableLiveData.setValue must be
        // called.
        leaderboardService.fetchLBSearch(searchQuery)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<LeaderboardEntry>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(List<LeaderboardEntry> leaderboardEntries) {
                        loader.setValue(false);
                        lbStatus.getValue().setStatus(LBStatus.Status.OK);
                        entries.setValue(leaderboardEntries);
                    }

                    @Override
                    public void onError(Throwable e) {
                        loader.setValue(false);
                        lbStatus.getValue().setStatus(LBStatus.Status.ERROR);
                        // The stored message is whatever e.getMessage() returns, which may be
                        // null.
                        lbStatus.getValue().setStatusMessage(e.getMessage());
                        GALogger.error("LEADERBOARD SEARCH", "ERROR", e);
                    }

                    @Override
                    public void onComplete() {
                        loader.setValue(false);
                        lbStatus.getValue().setStatus(LBStatus.Status.COMPLETED);
                    }
                });
    }

}
