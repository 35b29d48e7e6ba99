/*
 * Backs the points summary card, showing today's points and the overall total read from locally
 * saved data. loadData first publishes what is already stored and then starts a server fetch. A
 * 200 response writes the overall totals, the year's points and the transactions, removes
 * cancelled transactions, and recomputes the card. The day window is fixed at construction to the
 * start of the current GMT day.
 */
package in.mpower.getactive.mapp.android.activity.points.ViewModel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints;
import in.mpower.getactive.mapp.android.activity.points.Data.PointsCardData;
import in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo;
import in.mpower.getactive.mapp.android.activity.points.Data.TxnResponse;
import in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PointsCardViewModel extends AndroidViewModel {

    /**
     * Receives a new PointsCardData each time processData runs, either from the caller's thread or
     * from the io thread of the fetch, which is why values are posted rather than set.
     */
    MutableLiveData<PointsCardData> pointsCardDataMutableLiveData = new MutableLiveData<>();

    private final SimpleDateFormat monthDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private final SimpleDateFormat yearDateFormatter = new SimpleDateFormat("yyyy", Locale.getDefault());

    private final CompositeDisposable disposables = new CompositeDisposable();

    long startTime;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before it is
     * widened to long.
     */
    static long DAYINMILISEC = 24 * 60 * 60 * 1000;

    public PointsCardViewModel(@NonNull Application application) {
        super(application);

        startTime = getStartTime();
        // Both formatters use GMT so the strings they print match the GMT day start held in
        // startTime.
        monthDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        yearDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public void loadData() {

        // Publishing stored data first gives the card figures before the network answers; the
        // fetch then recomputes after saving.
        processData();
        loadFromServer();

    }

    private void loadFromServer() {

        // The value sent as the month is the full yyyy-MM-dd of today's GMT start.
        PointsAPIHandler.loadPoints(getMonthText())
                .observeOn(Schedulers.io())
                .subscribe(new Observer<BaseAPIResponse<TxnResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);

                    }

                    @Override
                    public void onNext(BaseAPIResponse<TxnResponse> response) {

                        // Non-200 responses, errors and completion all leave the stored data and
                        // the card unchanged.
                        if (response.getCode() == 200) {

                            TxnResponse txnResponse = response.getData();

                            //Save the overall points and registration date
                            OverallPersistancePoints.save(txnResponse.getTotalPoints(), txnResponse.getUserRegnDate());

                            //Save the points obatined in that particular year
                            new YearPersistanceData(getYearText(), txnResponse.getYearPoints()).save();

                            //Save the point transaction info
                            PointsTransactionInfo.save(txnResponse.getTxns());

                            //Delete the cancelled transactions
                            PointsTransactionInfo.delete(txnResponse.getCancelledTxns());

                            //update UI after the data refresh
                            processData();

                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    private String getMonthText() {
        Date date = new Date(startTime);
        return monthDateFormatter.format(date);
    }

    private String getYearText() {
        Date date = new Date(startTime);
        return yearDateFormatter.format(date);
    }

    private void processData() {
        OverallPersistancePoints data = OverallPersistancePoints.getData();
        PointsCardData pointsCardData = new PointsCardData();
        // Today's window is [startTime, startTime + 86,400,000), the half-open GMT day.
        pointsCardData.setTodaysPoints(PointsTransactionInfo.getTotalPoints(startTime, startTime + DAYINMILISEC));

        // Without a saved overall record, the total keeps whatever default PointsCardData starts
        // with.
        if (data != null) {
            pointsCardData.setTotalPointsAchieved(data.getTotalPoints());
        }

        pointsCardDataMutableLiveData.postValue(pointsCardData);
    }

    public MutableLiveData<PointsCardData> getPointsCardDataMutableLiveData() {
        return pointsCardDataMutableLiveData;
    }

    @Override
    protected void onCleared() {
        // Disposing the pending subscription stops a late response from saving or posting after
        // the model is gone.
        disposables.clear();
        super.onCleared();
    }

    /**
     * Takes the current GMT time and truncates it to the start of its GMT day through DateUtils.
     */
    long getStartTime() {
        Date currentDate =  new Date(DateUtils.getCurrentTimeEpocInGMT());
        Date startDate = DateUtils.getStartOfDate(currentDate, TimeZone.getTimeZone("GMT"));
        return startDate.getTime();
    }

}
