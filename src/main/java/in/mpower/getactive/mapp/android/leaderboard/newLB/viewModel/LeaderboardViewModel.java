/*
 * Fetches one leaderboard page through LeaderboardService and publishes the entries, a loading
 * flag and a status object as LiveData. The constructor starts the first fetch right away with the
 * given request. refreshPage disposes the running subscription before it starts another, so only
 * the latest request can still deliver results. Callbacks are observed on the Android main thread,
 * and onCleared disposes the last subscription.
 */
package in.mpower.getactive.mapp.android.leaderboard.newLB.viewModel;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import in.mpower.getactive.mapp.android.leaderboard.newLB.LBStatus;
import in.mpower.getactive.mapp.android.leaderboard.newLB.LeaderboardRequest;
import in.mpower.getactive.mapp.android.leaderboard.newLB.model.LeaderboardEntry;
import in.mpower.getactive.mapp.android.leaderboard.newLB.service.LeaderboardService;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class LeaderboardViewModel extends ViewModel {

    /**
     * Holds the current page subscription, set in onSubscribe and replaced by each fetch.
     */
    private Disposable disposable;

    private LeaderboardService leaderboardService = new LeaderboardService();

    public MutableLiveData<List<LeaderboardEntry>> entries = new MutableLiveData<>();

    public MutableLiveData<Boolean> loader = new MutableLiveData<>();

    public MutableLiveData<LBStatus> lbStatus = new MutableLiveData<>();


    public LeaderboardViewModel(LeaderboardRequest leaderboardRequest)
    {
        // This must come before fetchLBPage, because the callbacks call getValue() on lbStatus and
        // change the returned object.
        lbStatus.setValue(new LBStatus());
        loader.setValue(true);
        fetchLBPage(leaderboardRequest);
    }

    public void refreshPage(LeaderboardRequest leaderboardRequest)
    {
        // Each call ends the previous subscription and makes a new one. The disposable field keeps only the latest one.
        if(disposable != null && !disposable.isDisposed())
            disposable.dispose();
        fetchLBPage(leaderboardRequest);
    }

    private void fetchLBPage(LeaderboardRequest leaderboardRequest)
    {
        leaderboardService.fetchLBPage(leaderboardRequest)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<LeaderboardEntry>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // onSubscribe runs as subscribe() is called, so the field is set by the
                        // time fetchLBPage returns and refreshPage can dispose it.
                        disposable = d;
                    }

                    @Override
                    public void onNext(List<LeaderboardEntry> leaderboardEntries) {
                        loader.setValue(false);
                        // Entries are published before the status turns OK.
                        entries.setValue(leaderboardEntries);
                        lbStatus.getValue().setStatus(LBStatus.Status.OK);
                    }

                    @Override
                    public void onError(Throwable e) {
                        loader.setValue(false);
                        lbStatus.getValue().setStatus(LBStatus.Status.ERROR);
                        lbStatus.getValue().setStatusMessage(e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        loader.setValue(false);
                        lbStatus.getValue().setStatus(LBStatus.Status.COMPLETED);
                    }
                });
    }

    @Override
    protected void onCleared() {
        // The constructor always calls fetchLBPage, which sets disposable, so it is non-null by
        // the time onCleared runs.
        if(!disposable.isDisposed())
            disposable.dispose();
        super.onCleared();
    }
}
