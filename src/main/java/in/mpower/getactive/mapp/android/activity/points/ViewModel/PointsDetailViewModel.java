/*
 * Drives the monthly points detail screen for one GMT month, publishing the month total, a list of
 * days and each day's transactions grouped into sessions. All of these are read from the local
 * transaction store. startTime and endTime hold the shown month's start and exclusive end; the
 * navigation methods move them and call loadData. loadData rebuilds the day list, recomputes from
 * local data and, when needed, fetches that month from the server. Server results arrive on the
 * main thread, are saved locally and trigger a recompute, while the loader and error LiveData tell
 * the view what to show when nothing is stored.
 */
package in.mpower.getactive.mapp.android.activity.points.ViewModel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints;
import in.mpower.getactive.mapp.android.activity.points.Data.PeriodPointsData;
import in.mpower.getactive.mapp.android.activity.points.Data.PointInfo;
import in.mpower.getactive.mapp.android.activity.points.Data.PointsData;
import in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo;
import in.mpower.getactive.mapp.android.activity.points.Data.SessionPointsData;
import in.mpower.getactive.mapp.android.activity.points.Data.TxnResponse;
import in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executor;

public class PointsDetailViewModel extends AndroidViewModel {

    /**
     * Holds periodDataList itself, so observers receive the same list object that later recomputes
     * clear and refill.
     */
    private MutableLiveData<List<PeriodPointsData>> periodPointsListLiveData = new MutableLiveData<>();
    private MutableLiveData<PointsData> monthLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> removeLoaderandMessagesLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showBottomLoader = new MutableLiveData<>();
    private MutableLiveData<String> showBottomError = new MutableLiveData<>();
    private MutableLiveData<List<Long>> monthListDataLiveData = new MutableLiveData<>();
    /**
     * Carries the day offset and matching list position produced by moveToDate.
     */
    private MutableLiveData<Index> moveToIndexLiveData = new MutableLiveData<>();

    private long startTime;
    private long endTime;

    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
    private final SimpleDateFormat monthDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private final SimpleDateFormat yearDateFormatter = new SimpleDateFormat("yyyy", Locale.getDefault());

    /**
     * Computed days of the shown month, kept newest first by processData.
     */
    private List<PeriodPointsData> periodDataList = new ArrayList<>();
    /**
     * Start-of-day timestamps for each day of the shown month, up to now.
     */
    private List<Long> monthListData = new ArrayList<>();

    private final CompositeDisposable disposables = new CompositeDisposable();

    static long DAYINMILISEC = 24 * 60 * 60 * 1000;

    public PointsDetailViewModel(@NonNull Application application) {
        super(application);

        startTime = getStartTime();
        endTime = getEndTime();

        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        monthDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        yearDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));


    }

    public void loadData() {

        // The bottom loader is shown only when nothing is stored yet for the shown month.
        if (!isDataExist()) showBottomLoader.postValue(true);
        createMonthData();
        processData();

        if (isRefreshNeeded()) {
            loadFromServer();
        }

    }

    /**
     * Fetches whenever the month has no stored transactions. With stored data, it fetches unless
     * DateUtils.getMonthsDifference between the current month's start and the shown month exceeds
     * 3, so older stored months come from local data only.
     */
    private Boolean isRefreshNeeded() {
        if (!isDataExist()) return true;
        Date dbStartDate = new Date(startTime);
        Date currentMonth = new Date(getStartTime());
        if (DateUtils.getMonthsDifference(currentMonth, dbStartDate) > 3)
            return false;
        return true;
    }

    private void loadFromServer() {

        final String monthString = getMonthText();

        // The Executor posts each callback to the main looper, so onNext and onError below run on
        // the main thread.
        PointsAPIHandler.loadPoints(monthString)
                .observeOn(Schedulers.from(new Executor() {
                    @Override
                    public void execute(@NonNull Runnable command) {
                        new Handler(Looper.getMainLooper()).post(command);
                    }
                }))
                .subscribe(new Observer<BaseAPIResponse<TxnResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(BaseAPIResponse<TxnResponse> response) {

                        if (response.getCode() == 200) {

                            TxnResponse txnResponse = response.getData();

                            // monthString is captured when the request starts; if the user has
                            // since moved to another month, getMonthText differs and the response
                            // is dropped before anything is saved.
                            if (!getMonthText().equals(monthString)) {
                                //Case where the month returned does not mach the current selected month.
                                return;
                            }

                            //Save the overall points and registration date
                            OverallPersistancePoints.save(txnResponse.getTotalPoints(), txnResponse.getUserRegnDate());

                            //Save the points obatined in that particular year
                            new YearPersistanceData(getYearText(), txnResponse.getYearPoints()).save();

                            //Get the point transaction info
                            List<PointsTransactionInfo> txns = txnResponse.getTxns();

                            //Delete the cancelled transactions
                            PointsTransactionInfo.delete(txnResponse.getCancelledTxns());

                            // An empty list means nothing new for the month, so the screen is
                            // still recomputed. The no-data message appears only if the store
                            // holds nothing for the month.
                            if (txns.isEmpty()) {

                                processData();

                                if (isDataExist()) {
                                    //The case where local db already has data
                                    return;
                                }

                                periodDataList.clear();
                                periodPointsListLiveData.postValue(periodDataList);
                                //No need for loader display message says no data available
                                showBottomError.postValue("No data available");
                                return;
                            }

                            PointsTransactionInfo.save(txns);

                            //update UI after the data refresh
                            processData();

                        } else {

                            // When stored data is already on screen, a failed response is not
                            // surfaced.
                            if (isDataExist()) {
                                //The case where local db already has data
                                return;
                            }

                            // Access errors show the server's message; any other non-200 code gets
                            // a generic one.
                            if (response.isAccessError()) {
                                showBottomError.postValue(response.getErrorMessage());
                            }else {
                                showBottomError.postValue("Unknown error...");
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Network or parsing failures are shown only when there is no stored data
                        // to fall back on.
                        if (!isDataExist()) {
                            showBottomError.postValue("Unknown error...");
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    @Override
    protected void onCleared() {
        disposables.clear();
        super.onCleared();
    }

    private String getMonthText() {
        Date date = new Date(startTime);
        return monthDateFormatter.format(date);
    }

    private String getYearText() {
        Date date = new Date(startTime);
        return yearDateFormatter.format(date);
    }

    public int getDataIndexFrom(int viewIndex) {
        // viewIndex counts days from the month start, so 0 is the 1st and 14 the 15th. The list is
        // newest first, so the matching day is found by a linear search, and -1 means that day has
        // no entry.
        long timeStamp = DateUtils.shiftby(new Date(startTime), Calendar.DAY_OF_MONTH, viewIndex).getTime();
        for (int index = 0; index < periodDataList.size(); index++) {
            if (periodDataList.get(index).getDateTime() == timeStamp) {
                return index;
            }
        }
        return -1;
    }

    public MutableLiveData<List<PeriodPointsData>> getPeriodPointsListLiveData() {
        return periodPointsListLiveData;
    }

    public MutableLiveData<PointsData> getMonthLiveData() {
        return monthLiveData;
    }

    public MutableLiveData<List<Long>> getMonthListDataLiveData() {
        return monthListDataLiveData;
    }

    public MutableLiveData<String> getShowBottomError() {
        return showBottomError;
    }

    public MutableLiveData<Boolean> getShowBottomLoader() {
        return showBottomLoader;
    }

    public MutableLiveData<Boolean> getRemoveLoaderandMessagesLiveData() {
        return removeLoaderandMessagesLiveData;
    }

    public MutableLiveData<Index> getMoveToIndexLiveData() {
        return moveToIndexLiveData;
    }

    public void didPressNext(Boolean isNext) {

        long nextMonthEpoch = isNext ? getNextMonth() : getPrevMonth();
        // A target month starting after the current time is ignored, so Next stops at the current
        // month.
        if (nextMonthEpoch > System.currentTimeMillis()) return;
        // Moves to months before the registration month are ignored as well.
        if (!isValidDate(nextMonthEpoch)) return;
        startTime = nextMonthEpoch;
        endTime = getEndTime();
        loadData();
    }

    private Boolean isValidDate(long nextMonthEpoch) {
        OverallPersistancePoints persistancePoints = OverallPersistancePoints.getData();
        // With no saved overall record, as before any successful fetch, no navigation is allowed.
        if (persistancePoints == null) return false;
        long registrationTime = persistancePoints.getUserRegnDate();

        // Registration time is rounded down to its GMT month start, so the month containing
        // registration is still reachable.
        long regDate =  DateUtils.getStartofMonth(new Date(registrationTime), TimeZone.getTimeZone("GMT")).getTime();

        return regDate <= nextMonthEpoch;
    }

    public void moveToDate(long time) {

        Date date = new Date(time);

        long newMonth = DateUtils.getStartofMonth(date, TimeZone.getTimeZone("GMT")).getTime();

        // Reloads only when the date falls in a different month. loadData recomputes synchronously
        // from stored data, so the index lookup below already sees the new month.
        if (startTime != newMonth) {
            startTime = newMonth;
            endTime = getEndTime();
            loadData();
        }

        //Convert the time to date and get the day of month
        Calendar mCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        mCal.setTime(date);
        // The day of month becomes a zero-based offset, e.g. the 15th gives 14.
        int day = mCal.get(Calendar.DAY_OF_MONTH) - 1;

        int dataIndex;
        dataIndex = getDataIndexFrom(day);

        moveToIndexLiveData.postValue(new Index(day, dataIndex));

    }

    private long getNextMonth() {
        return DateUtils.shiftby(new Date(startTime), Calendar.MONTH, 1).getTime();
    }

    private long getPrevMonth() {
        return DateUtils.shiftby(new Date(startTime), Calendar.MONTH, -1).getTime();
    }

    private Boolean isDataExist() {
        // Stored transactions in [startTime, endTime) decide whether the month counts as having
        // data.
        List<PointsTransactionInfo> dataList = PointsTransactionInfo.getPointsTransactionInfo(startTime, endTime);
        if (dataList.isEmpty()) return false;
        return true;
    }

    private void processData() {

        long startTimeForStats = System.currentTimeMillis();

        PointsData pointsData = new PointsData();
        pointsData.setDateTime(startTime);

        String dateString = dateFormatter.format(new Date(startTime));
        pointsData.setName(dateString);

        long totalPoints = PointsTransactionInfo.getTotalPoints(startTime, endTime);
        pointsData.setTotalPoints(totalPoints);

        updateMonthData(pointsData);

        monthLiveData.postValue(pointsData);

        // The month header is published even when the month is empty; the day list is then emptied
        // rather than filled with zero-point days.
        if (!isDataExist()) {
            periodDataList.clear();
            periodPointsListLiveData.postValue(periodDataList);
            return;
        }

        List<PeriodPointsData> periodPointsDataList = new ArrayList<>();


        // Builds one entry per GMT day from the month start, stopping at the month end or the
        // current time, whichever comes first; on the 10th of a 30-day month this yields 10 days.
        for (long time = startTime; time < endTime && time < DateUtils.getCurrentTimeEpocInGMT(); time += DAYINMILISEC) {

            long points = PointsTransactionInfo.getTotalPoints(time, time + DAYINMILISEC);
            PeriodPointsData periodPointsData = new PeriodPointsData();

            //Set Date and Points to periodic data
            periodPointsData.setDateTime(time);
            periodPointsData.setPoints(points);

            //Get all the transaction points within that perticular period.

            List<PointsTransactionInfo> pointsTransactionInfoList = PointsTransactionInfo.getPointsTransactionInfo(time, time + DAYINMILISEC);

            // The day's transactions are grouped into sessions keyed by their getDate string. Each
            // session takes its time from the first transaction seen with that key, and HashMap
            // order leaves the sessions unordered.
            Map<String, SessionPointsData> sessionPointsDataMap = new HashMap<>();

            for (PointsTransactionInfo pointsTransactionInfo : pointsTransactionInfoList) {

                SessionPointsData sessionPointsData = sessionPointsDataMap.get(pointsTransactionInfo.getDate());
                PointInfo pointInfo = new PointInfo(pointsTransactionInfo.getDescription(), pointsTransactionInfo.getPoints(), pointsTransactionInfo.getRefType());

                if (sessionPointsData == null) {
                    sessionPointsData = new SessionPointsData();
                    sessionPointsData.setSessionTime(pointsTransactionInfo.getDateEpoch());
                    sessionPointsDataMap.put(pointsTransactionInfo.getDate(), sessionPointsData);
                }

                sessionPointsData.addPointInfo(pointInfo);

            }

            periodPointsData.getSessionPointsDataList().addAll(sessionPointsDataMap.values());


            periodPointsDataList.add(periodPointsData);
        }

        // Any computed day tells the view to clear its loader and messages.
        if (!periodPointsDataList.isEmpty()) {
            removeLoaderandMessagesLiveData.postValue(true);
        }

        // Sorts by day descending, newest first.
        Collections.sort(periodPointsDataList, new Comparator<PeriodPointsData>() {
            @Override
            public int compare(PeriodPointsData o1, PeriodPointsData o2) {
                return o2.getDateTime().compareTo(o1.getDateTime());
            }
        });


        long timeTakenForStats = System.currentTimeMillis() - startTimeForStats;

        GALogger.d("TIME_ELAPSED", String.format("TIME_ELAPSED = %s", timeTakenForStats));

        // The reused list is refilled in place, so it stays the same object already posted to
        // observers.
        periodDataList.clear();
        periodDataList.addAll(periodPointsDataList);


        periodPointsListLiveData.postValue(periodDataList);

    }

    private void createMonthData() {
        monthListData.clear();
        // Uses the same day walk as processData but lists every day, regardless of stored data.
        for (long time = startTime; time < endTime && time < DateUtils.getCurrentTimeEpocInGMT(); time += DAYINMILISEC) {
            monthListData.add(time);
        }
        monthListDataLiveData.postValue(monthListData);
    }

    private void updateMonthData(PointsData pointsData) {
        monthLiveData.postValue(pointsData);
    }


    private long getEndTime() {
        Date dbStartDate = new Date(startTime);
        // Adds the month's day count to its start, so for a 30-day month the exclusive end is 30
        // days later, the next month's start.
        return DateUtils.addToDate(dbStartDate, Calendar.DAY_OF_MONTH, DateUtils.getDaysInMonth(dbStartDate)).getTime();
    }
    private long getStartTime() {
        Date currentDate =  new Date(DateUtils.getCurrentTimeEpocInGMT());
        // The start of the current month in GMT, used for the initial load and for the refresh age
        // check.
        Date startDate = DateUtils.getStartofMonth(currentDate, TimeZone.getTimeZone("GMT"));
        return startDate.getTime();
    }


    /**
     * Pairs a day offset within the month with that day's position in periodDataList, or -1 when
     * the day has no entry.
     */
    public class Index {
        int viewIndex;
        int dataIndex;

        public Index(int viewIndex, int dataIndex) {
            this.viewIndex = viewIndex;
            this.dataIndex = dataIndex;
        }

        public int getViewIndex() {
            return viewIndex;
        }

        public int getDataIndex() {
            return dataIndex;
        }
    }
}
