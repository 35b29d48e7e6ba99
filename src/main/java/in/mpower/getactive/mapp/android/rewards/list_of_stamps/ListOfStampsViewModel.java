/*
 * Builds the ordered stamp list behind the stamp grid and publishes it through LiveData.
 * loadStamps reads every stamp from StampsRepository on an I/O thread and splits them into
 * achieved and in-progress groups. The achieved group is sorted newest first, and the in-progress
 * group oldest first with stamps whose date has passed removed. The list then holds in-progress
 * stamps followed by achieved ones and is posted on the main thread. Each subscription goes into a
 * CompositeDisposable that onCleared disposes, so a load still running when the view model is
 * cleared never delivers its result.
 */
package in.mpower.getactive.mapp.android.rewards.list_of_stamps;

import android.annotation.SuppressLint;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.rewards.StampsRepository;
import in.mpower.getactive.mapp.android.rewards.model.StampInfo;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ListOfStampsViewModel extends ViewModel {

    private MutableLiveData<List<StampInfo>> stampListLiveData = new MutableLiveData<>();
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public MutableLiveData<List<StampInfo>> getStampListLiveData() {
        return stampListLiveData;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        compositeDisposable.dispose();
    }

    /**
     * Empties the held list in place; the adapter copies the data it is given, so this does not
     * change tiles already on screen.
     */
    void clear() {
        List<StampInfo> listOfStamps = stampListLiveData.getValue();
        if (listOfStamps != null) {
            listOfStamps.clear();
        }
    }

    void loadStamps() {
        // The body runs on a Schedulers.io thread; an exception thrown inside it reaches onError
        // instead of onSuccess.
        Single.create((SingleOnSubscribe<List<StampInfo>>) e -> {
            List<StampInfo> allStamps = StampsRepository.getAllStamps();
            List<StampInfo> achievedStamps = new ArrayList<>();
            List<StampInfo> inProgressStamps = new ArrayList<>();
            for (StampInfo stampInfo : allStamps) {
                if (stampInfo.isStampAchieved())
                    achievedStamps.add(stampInfo);
                else inProgressStamps.add(stampInfo);
            }
            // Achieved stamps dated 2 and 10 days ago end up as [2 days ago, 10 days ago].
            if (!achievedStamps.isEmpty()) Collections.sort(achievedStamps, new StampComparator(true));
            if (!inProgressStamps.isEmpty()) {
                Collections.sort(inProgressStamps, new StampComparator(false));
                // Runs after sorting; removing through the iterator keeps the remaining stamps in
                // ascending date order.
                removeExpiredInProgressStamps(inProgressStamps);
            }
            // Reuses the list returned by the repository, so that list must accept clear and
            // addAll. With in-progress stamps due in 3 and 5 days, the result is [3 days, 5 days,
            // 2 days ago, 10 days ago].
            allStamps.clear();
            allStamps.addAll(inProgressStamps);
            allStamps.addAll(achievedStamps);
            e.onSuccess(allStamps);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<List<StampInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(List<StampInfo> allStamps) {
                        stampListLiveData.postValue(allStamps);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure only a log line is written and the LiveData keeps whatever
                        // value it held.
                        GALogger.e(ListOfStampsViewModel.class.getSimpleName(), "Unable to load stamps: " + e);
                    }
                });
    }

    private void removeExpiredInProgressStamps(@NonNull List<StampInfo> inProgressStamps) {
        Iterator<StampInfo> iterator = inProgressStamps.iterator();
        while (iterator.hasNext()) {
            StampInfo stampInfo = iterator.next();
            try {
                // Drops an in-progress stamp whose date is earlier than the current time; a stamp
                // whose date cannot be parsed is logged and kept.
                if (parseDate(stampInfo.getDate()).getTime() < System.currentTimeMillis())
                    iterator.remove();
            } catch (ParseException e) {
                GALogger.e(ListOfStampsViewModel.class.getSimpleName(), "Unable to parse date");
            }
        }
    }

    private Date parseDate(String date) throws ParseException {
        // Locks on the shared formatter, so parses from the loader thread and from the comparators
        // do not interleave.
        synchronized (dateFormat) {
            return dateFormat.parse(date);
        }
    }

    /**
     * Orders stamps by parsed date, ascending or, when shouldShowLatestFirst is true, descending.
     */
    private class StampComparator implements Comparator<StampInfo> {

        private boolean shouldShowLatestFirst;

        StampComparator(boolean shouldShowLatestFirst) {
            this.shouldShowLatestFirst = shouldShowLatestFirst;
        }

        /**
         * Stamps whose date fails to parse are placed after all others and keep their relative
         * order, because the sort is stable.
         */
        @Override
        public int compare(StampInfo o1, StampInfo o2) {
            Date date1 = parseOrNull(o1);
            Date date2 = parseOrNull(o2);
            if (date1 == null || date2 == null) {
                // When only the first date is missing the result is 1, which places o1 after o2;
                // when only the second is missing the result is -1.
                return date1 == null ? (date2 == null ? 0 : 1) : -1;
            }
            // Swapping the operands reverses the order, so the later date comes first.
            if (shouldShowLatestFirst) return date2.compareTo(date1);
            else return date1.compareTo(date2);
        }

        private Date parseOrNull(StampInfo stampInfo) {
            try {
                return parseDate(stampInfo.getDate());
            } catch (ParseException e) {
                // A stamp's date is parsed again in every comparison, so an unreadable date prints
                // a stack trace each time it is compared.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public boolean equals(Object obj) {
            return false;
        }
    }


}
