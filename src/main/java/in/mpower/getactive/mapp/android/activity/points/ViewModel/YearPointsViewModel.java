/*
 * Backs a yearly points screen: it keeps a selected year and a selected month as GMT epoch bounds,
 * builds the year total and that month's transactions grouped by day from local storage, and posts
 * the results through LiveData. loadData first renders what is already stored and then, when
 * isRefreshNeeded allows, asks PointsAPIHandler for the month. Each response is persisted, and if
 * the selected month is unchanged the views are rebuilt from storage. Month selection and year
 * stepping move the bounds and call loadData, while createMonthList supplies the month labels. The
 * server callbacks run on an io scheduler and lock this instance, as the load and navigation
 * methods do.
 */
package in.mpower.getactive.mapp.android.activity.points.ViewModel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.activity.points.Data.OverallPersistancePoints;
import in.mpower.getactive.mapp.android.activity.points.Data.PeriodPointsData;
import in.mpower.getactive.mapp.android.activity.points.Data.PointInfo;
import in.mpower.getactive.mapp.android.activity.points.Data.PointsData;
import in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo;
import in.mpower.getactive.mapp.android.activity.points.Data.SessionPointsData;
import in.mpower.getactive.mapp.android.activity.points.Data.TxnResponse;
import in.mpower.getactive.mapp.android.activity.points.Data.YearPersistanceData;
import in.mpower.getactive.mapp.android.activity.points.Data.YearPointsData;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The selected year and month are held only in the long fields below, and every local query and
 * server request derives its range or text from them.
 */
public class YearPointsViewModel extends AndroidViewModel {
    /**
     * Holds either an empty list or a single PeriodPointsData for the selected month.
     */
    private MutableLiveData<List<PeriodPointsData>> periodPointsListLiveData = new MutableLiveData<>();
    private MutableLiveData<PointsData> yearPointsDataMutableLiveData = new MutableLiveData<>();


    /**
     * Yields only the four-digit year; its time zone is set to GMT on each use in getYearText, so
     * the text matches the GMT year bounds.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy", Locale.getDefault());
    private SimpleDateFormat monthDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * The same list instance is cleared, refilled and posted again on each rebuild, so observers
     * receive this one object every time.
     */
    private List<PeriodPointsData> periodPointsDataList = new ArrayList<>();
    private MutableLiveData<Boolean> showLoader = new MutableLiveData<>();
    private MutableLiveData<Boolean> removeLoaderandMessagesLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> showBottomLoader = new MutableLiveData<>();
    private MutableLiveData<String> showError = new MutableLiveData<>();
    private MutableLiveData<String> showBottomError = new MutableLiveData<>();
    /**
     * A label's index equals the Calendar.MONTH value and the position passed to
     * didSelectMonthWith, so index 0 is January.
     */
    private static List<String> defaultMonthListData = new ArrayList<>(Arrays.asList("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"));

    private MutableLiveData<List<String>> monthListDataLiveData = new MutableLiveData<>();
    private MutableLiveData<PeriodPointsData> monthDataLiveData = new MutableLiveData<>();

    /**
     * GMT start of the selected year in epoch milliseconds; endTime is that start plus the number
     * of days in the year.
     */
    private long startTime;
    private long endTime;
    /**
     * Bounds of the selected month, which can be any month of the selected year; isDataExist,
     * processMonthData and getMonthText all read this range.
     */
    private long startTimeOfCurrentMonth;
    private long endTimeOfCurrentMonth;
    private String currentMonth;
    private String currentYear;
    private List<String> monthListData = new ArrayList<>();

    /**
     * Collects the server subscriptions so that onCleared can dispose of them.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * 24 * 60 * 60 * 1000 gives 86,400,000 milliseconds in one day.
     */
    static long DAYINMILISEC = 24 * 60 * 60 * 1000;

    /**
     * The selection starts at the present GMT year and month; the month labels are not built here,
     * so createMonthList has to be called separately.
     */
    public YearPointsViewModel(@NonNull Application application) {
        super(application);
        startTime = getStartTime();
        endTime = getEndTime();
        startTimeOfCurrentMonth = getStartOfMonth();
        endTimeOfCurrentMonth = getEndOfMonth();

    }


    public synchronized void loadData() {
        // The bottom loader is shown only when nothing is stored for the month; stored data is
        // rendered immediately by processData, before any request is made.
        if (!isDataExist()) {
            showBottomLoader.postValue(true);
        }
        processData();
        if (isRefreshNeeded()) {
            loadDataFromServer();
        }
    }

    private Boolean isRefreshNeeded() {
        if (!isDataExist()) {
            return true;
        }
        Date currentDate = new Date(startTime);
        // When stored data exists, the refresh is skipped only if DateUtils.getMonthsDifference
        // between the present year's start and the selected year's start is greater than 3.
        int itemDiff = DateUtils.getMonthsDifference(new Date(getStartTime()), currentDate);
        if (itemDiff > 3) {
            return false;
        }
        return true;
    }

    public void createMonthList() {
        monthListData.clear();
        TimeZone utcTimeZone = TimeZone.getTimeZone("GMT");
        Date startOfMonth = DateUtils.getStartofMonth(new Date(DateUtils.getCurrentTimeEpocInGMT()), utcTimeZone);
        Date startOfYear = DateUtils.getStartofYear(startOfMonth, utcTimeZone);

        // For the present year only the months so far are listed; in May, for example,
        // Calendar.MONTH is 4 and subList(0, 5) gives January to May.
        if (startOfYear.getTime() == startTime) {
            Calendar cal = Calendar.getInstance(utcTimeZone);
            cal.setTime(startOfMonth);
            int month = cal.get(Calendar.MONTH);
            monthListData.addAll(defaultMonthListData.subList(0, month+1));
            monthListDataLiveData.postValue(monthListData);
            return;
        }
        // Any other year gets all twelve labels.
        monthListData.addAll(defaultMonthListData);
        monthListDataLiveData.postValue(monthListData);
    }


    public synchronized void loadDataFromServer() {
        // The month text is captured at request time so that onNext can tell whether the selection
        // moved while the request was in flight.
        final String monthString = getMonthText();
        PointsAPIHandler.loadPoints(getMonthText())
                .observeOn(Schedulers.io())
                .subscribe(new Observer<BaseAPIResponse<TxnResponse>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registered so that onCleared can dispose of the subscription.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(BaseAPIResponse<TxnResponse> baseAPIResponse) {
                        // Callbacks arrive on an io thread, so they take the same lock as loadData
                        // and the navigation methods before they read or change the selection and
                        // the stored data.
                        synchronized (YearPointsViewModel.this) {
                        if (baseAPIResponse.getCode() == 200) {
                            TxnResponse response = baseAPIResponse.getData();
                            // Overall totals and the registration date are saved before the
                            // staleness check, so isValidDate gets them even from a response for a
                            // month that is no longer selected.
                            OverallPersistancePoints.save(response.getTotalPoints(), response.getUserRegnDate());
                            // A response for a month that is no longer selected is dropped after
                            // the overall save; the newer selection makes its own request through
                            // loadData.
                            if (!getMonthText().equals(monthString)) {
                                return;
                            }
                            YearPersistanceData yearPersistanceData = new YearPersistanceData(getYearText(), response.getYearPoints());
                            yearPersistanceData.save();
                            List<PointsTransactionInfo> txns = response.getTxns();
                            // Cancelled transactions are deleted before the empty check, so a
                            // response that carries only cancellations still updates the stored
                            // data.
                            PointsTransactionInfo.delete(response.getCancelledTxns());
                            if (txns.isEmpty()) {
                                // The response has no new transactions, but stored ones remain, so
                                // the views are rebuilt to reflect the deletions and the new year
                                // total.
                                if (isDataExist()) {
                                    processData();
                                    return;
                                }
                                periodPointsDataList.clear();
                                periodPointsListLiveData.postValue(periodPointsDataList);
                                showBottomError.postValue("No data available");
                                return;
                            }
                            PointsTransactionInfo.save(txns);
                            processData();

                        } else {
                            // On a non-200 code, stored data stays on screen and no error is
                            // posted; the server's message is shown only for an access error when
                            // nothing is stored.
                            if (isDataExist()) {
                                return;
                            }
                            if (baseAPIResponse.isAccessError()) {
                                showBottomError.postValue(baseAPIResponse.getErrorMessage());
                            } else {
                                showBottomError.postValue("Unknown error...");
                            }
                        }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        /**
                         * Refreshing failed, an error is shown only when there is no stored data.
                         */
                        synchronized (YearPointsViewModel.this) {
                            if (!isDataExist()) {
                                showBottomError.postValue("Unknown error...");
                            }
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    protected void onCleared() {
        // Disposing the subscriptions stops callbacks from posting to this view model after it is
        // cleared.
        disposables.clear();
        super.onCleared();
    }

    /**
     * Formats the selected month's start as year-month-day in GMT, which is the period text sent
     * to the server.
     */
    private String getMonthText() {
        Date date = new Date(startTimeOfCurrentMonth);
        monthDateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return monthDateFormatter.format(date);
    }


    public MutableLiveData<List<PeriodPointsData>> getPeriodPointsListLiveData() {
        return periodPointsListLiveData;
    }

    public MutableLiveData<Boolean> getRemoveLoaderandMessagesLiveData() {
        return removeLoaderandMessagesLiveData;
    }


    public MutableLiveData<Boolean> getShowBottomLoader() {
        return showBottomLoader;
    }

    public MutableLiveData<String> getShowBottomError() {
        return showBottomError;
    }

    public MutableLiveData<List<String>> getMonthListDataLiveData() {
        return monthListDataLiveData;
    }

    public MutableLiveData<PointsData> getYearPointsDataMutableLiveData() {
        return yearPointsDataMutableLiveData;
    }

    public MutableLiveData<PeriodPointsData> getMonthDataLiveData() {
        return monthDataLiveData;
    }

    private void processData() {
        // The year total is posted before the month list, and both are built only from local
        // storage.
        processYearData();
        processMonthData();
    }

    private void processMonthData() {
        PeriodPointsData data = new PeriodPointsData();
        data.setDateTime(startTimeOfCurrentMonth);
        data.setPoints(PointsTransactionInfo.getTotalPoints(startTimeOfCurrentMonth, endTimeOfCurrentMonth));
        // With no stored transactions, the month summary built above is discarded and an empty
        // list is posted.
        if (!isDataExist()) {
            periodPointsDataList.clear();
            periodPointsListLiveData.postValue(periodPointsDataList);
            return;
        }
        List<SessionPointsData> sessionPointsDataList = new ArrayList<>();
        Map<String, SessionPointsData> tempMap = new HashMap<>();
        List<PointsTransactionInfo> pointsTransactionList = PointsTransactionInfo.getPointsTransactionInfo(startTimeOfCurrentMonth, endTimeOfCurrentMonth);

        // Group transactions into one session per GMT day
        for (PointsTransactionInfo txn : pointsTransactionList) {
            // Transactions are keyed by the toString of their GMT day start, so all transactions
            // of one GMT day fall into one session.
            Date startOfDate = DateUtils.getStartOfDate(new Date(txn.getDateEpoch()), TimeZone.getTimeZone("GMT"));
            SessionPointsData sPD = tempMap.get(startOfDate.toString());
            PointInfo pI = new PointInfo(txn.getDescription(), txn.getPoints(), txn.getRefType());
            if (sPD == null) {
                sPD = new SessionPointsData();
                // A session's time is the epoch of the first transaction seen for that day, so it
                // depends on the order the store returns.
                sPD.setSessionTime(txn.getDateEpoch());
                tempMap.put(startOfDate.toString(), sPD);
            }
            sPD.addPointInfo(pI);
        }
        sessionPointsDataList = new ArrayList<>(tempMap.values());
        if (!sessionPointsDataList.isEmpty()) {
            // The loader and messages are cleared only when at least one session exists.
            removeLoaderandMessagesLiveData.postValue(true);
        }
        // Sessions are sorted newest first by session time, because the HashMap values come in no
        // fixed order.
        Collections.sort(sessionPointsDataList, (o1, o2) -> o2.getSessionTime().compareTo(o1.getSessionTime()));
        data.getSessionPointsDataList().addAll(sessionPointsDataList);
        periodPointsDataList.clear();
        periodPointsDataList.add(data);
        periodPointsListLiveData.postValue(periodPointsDataList);
    }


    private void processYearData() {
        PointsData pointsData = new YearPointsData();
        pointsData.setDateTime(startTime);
        pointsData.setName(getYearText());
        // The year total is looked up by the GMT year text and is 0 when no total has been saved
        // for that year.
        YearPersistanceData yearDataWith = YearPersistanceData.getYearDataWith(getYearText());
        pointsData.setTotalPoints(yearDataWith != null ? yearDataWith.getTotalPoints() : 0L);
        updateYearData(pointsData);
    }


    public synchronized void didSelectMonthWith(int position) {
        // The position is a month offset from the selected year's start; position 2, for example,
        // gives March of that year.
        long startTimeOfCurrentMonth = DateUtils.shiftby(new Date(startTime), Calendar.MONTH, position).getTime();
        // Selecting the month that is already selected does nothing, so no reload or request is
        // made.
        if (this.startTimeOfCurrentMonth == startTimeOfCurrentMonth) {
            return;
        }
        this.startTimeOfCurrentMonth = startTimeOfCurrentMonth;
        endTimeOfCurrentMonth = getEndOfMonth();
        loadData();
    }

    public synchronized void didPressNext(Boolean didPressNext) {

        long newStartTime = didPressNext ? getNextYear() : getPrevYear();
        // Stepping is refused when the new year would start after the present moment, so the
        // present year is the latest one reachable.
        if (newStartTime > System.currentTimeMillis()) {
            return;
        }
        // Stepping is also refused before the registration year, and in both directions while no
        // overall data has been saved.
        if (!isValidDate(newStartTime)) {
            return;
        }
        startTime = newStartTime;
        endTime = getEndTime();
        // The month keeps its index, shifted by one year, so a selected March stays March in the
        // new year.
        startTimeOfCurrentMonth = didPressNext ? getNextYearMonthForSameIndex() : getPrevYearMonthForSameIndex();
        endTimeOfCurrentMonth = getEndOfMonth();
        // The labels are rebuilt first, since the month count depends on whether the new year is
        // the present one.
        createMonthList();
        loadData();
    }

    private Boolean isValidDate(long startTime) {
        OverallPersistancePoints overallPersistancePoints = OverallPersistancePoints.getData();
        // With no saved overall data there is no registration date to check against, so every year
        // change is refused.
        if (overallPersistancePoints == null) {
            return false;
        }
        long regnDate = overallPersistancePoints.getUserRegnDate();
        long startOfRegnYear = DateUtils.getStartofYear(new Date(regnDate), TimeZone.getTimeZone("GMT")).getTime();
        // Valid when the candidate year starts on or after the GMT start of the registration year.
        return startOfRegnYear <= startTime;
    }


    private long getNextYear() {
        return DateUtils.shiftby(new Date(startTime), Calendar.YEAR, 1).getTime();
    }

    private long getPrevYear() {
        return DateUtils.shiftby(new Date(startTime), Calendar.YEAR, -1).getTime();
    }

    private long getNextYearMonthForSameIndex() {
        return DateUtils.shiftby(new Date(startTimeOfCurrentMonth), Calendar.YEAR, 1).getTime();
    }

    private long getPrevYearMonthForSameIndex() {
        return DateUtils.shiftby(new Date(startTimeOfCurrentMonth), Calendar.YEAR, -1).getTime();
    }


    private boolean isDataExist() {
        // Each call queries the store for the selected month's range, so the result reflects any
        // saves or deletions made since the last call.
        return !PointsTransactionInfo.getPointsTransactionInfo(startTimeOfCurrentMonth, endTimeOfCurrentMonth).isEmpty();

    }


    private void updateYearData(PointsData data) {
        yearPointsDataMutableLiveData.postValue(data);
    }


    private String getYearText() {
        Date date = new Date(startTime);
        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormatter.format(date);
    }

    private long getStartTime() {
        return DateUtils.getStartofYear(new Date(DateUtils.getCurrentTimeEpocInGMT()), TimeZone.getTimeZone("GMT")).getTime();
    }

    private long getStartOfMonth() {

        return DateUtils.getStartofMonth(new Date(DateUtils.getCurrentTimeEpocInGMT()), TimeZone.getTimeZone("GMT")).getTime();
    }

    private long getEndOfMonth() {
        Date monthStartDate = new Date(startTimeOfCurrentMonth);
        // End of the selected month: its start plus the month's day count, so a 31-day month ends
        // 31 days after its start.
        return DateUtils.addToDate(monthStartDate, Calendar.DATE, DateUtils.getDaysInMonth(monthStartDate)).getTime();
    }

    private long getEndTime() {
        Date yearStartDate = new Date(startTime);
        // End of the selected year: its start plus the year's day count, as computed by DateUtils.
        return DateUtils.addToDate(yearStartDate, Calendar.DATE, DateUtils.getDaysInYear(yearStartDate)).getTime();
    }
}
