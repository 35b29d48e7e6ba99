/*
 * Loads a stamp challenge for display and claims grid rewards, turning each server response into a
 * fresh StampDetailsViewData that is posted through LiveData. A fetch or claim response goes to
 * handleStampData, which first reads the event part (first task, dates, duration, rewards, grid
 * size) and then the user part (status, streaks, earned rewards, current and previous tasks). The
 * event step must run first, because it stores the task target, event start and task duration in
 * fields that the user step uses to work out which task slot is current. The challenge id and
 * current task execution id stored during loading are what a later grid claim sends.
 */
package in.mpower.getactive.mapp.android.rewards.stamp_details;

import android.annotation.SuppressLint;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import in.mpower.getactive.mapp.android.common.utils.FormatterUtil;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.rewards.StampChallengeEventInfo;
import in.mpower.getactive.mapp.android.rewards.StampsRepository;
import in.mpower.getactive.mapp.android.rewards.model.ChallengeExpiredTasksDialogDisplayStatus;
import in.mpower.getactive.mapp.android.rewards.model.ExpiredTaskDialogDisplayStatus;
import in.mpower.getactive.mapp.android.rewards.model.Representation;
import in.mpower.getactive.mapp.android.rewards.model.TimeSpan;
import in.mpower.getactive.mapp.android.rewards.model.challenge.ChallengeDetailResponse;
import in.mpower.getactive.mapp.android.rewards.model.challenge.UserChallengeStatus;
import in.mpower.getactive.mapp.android.rewards.model.event.UserEventData;
import in.mpower.getactive.mapp.android.rewards.model.event.UserEventResponse;
import in.mpower.getactive.mapp.android.rewards.model.reward.Dimension;
import in.mpower.getactive.mapp.android.rewards.model.reward.GridReward;
import in.mpower.getactive.mapp.android.rewards.model.reward.PointReward;
import in.mpower.getactive.mapp.android.rewards.model.reward.RewardAction;
import in.mpower.getactive.mapp.android.rewards.model.reward.RewardClaimRequest;
import in.mpower.getactive.mapp.android.rewards.model.reward.RewardClaimResponse;
import in.mpower.getactive.mapp.android.rewards.model.reward.RewardResponse;
import in.mpower.getactive.mapp.android.rewards.model.reward.RewardStatus;
import in.mpower.getactive.mapp.android.rewards.model.reward.RewardType;
import in.mpower.getactive.mapp.android.rewards.model.reward.StampReward;
import in.mpower.getactive.mapp.android.rewards.model.task.Task;
import in.mpower.getactive.mapp.android.rewards.model.task.UserTaskResponse;
import in.mpower.getactive.mapp.android.rewards.model.task.UserTaskStatus;

import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.RealmList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class StampDetailsViewModel extends ViewModel {

    private static final String TAG = StampDetailsViewModel.class.getSimpleName();
    /**
     * Shared pattern for "missed" and "longest streak" text, giving a count followed by its unit
     * word, such as "3 days".
     */
    private static final String dataFormatForTimeSpanMissedAndLongestStreak = "%s %s";
    /**
     * Collects the fetch and claim subscriptions so that onCleared can dispose them together.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Rebuilt from scratch on every handled response, so values from an earlier response never
     * carry over.
     */
    private StampDetailsViewData stampDetailsViewData;
    private MutableLiveData<StampDetailsViewData> stampDetailsLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> rewardSuccessfullyClaimedLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> rewardClaimFailedLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> firstTimeDataLoadingLiveData = new MutableLiveData<>();

    /**
     * The pattern has no zone field, so every server time string is read in the device's default
     * time zone.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Target and unit of the event's first task, used to build a placeholder task when the user
     * has no matching task.
     */
    private int taskTarget = 0;
    /**
     * Length of one task slot in seconds; current and previous slot start times are computed from
     * this.
     */
    private long taskDurationInSeconds = 0;
    /**
     * Event start and end as seconds since the epoch, replaced when the event dates parse.
     */
    private long eventStartTimeInSeconds = 1000;
    private long eventEndTimeInSeconds = 1000;

    /**
     * Set while loading and sent back in the claim request from handleGridUnlocking.
     */
    private String challengeId = "";
    private String taskExecutionId = "";
    private String taskTargetMeasuringUnit = "";

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposing stops pending fetch and claim callbacks from posting into a ViewModel that is
        // no longer in use.
        compositeDisposable.dispose();
    }

    LiveData<StampDetailsViewData> getStampDetailsLiveData() {
        return stampDetailsLiveData;
    }

    LiveData<Boolean> getRewardSuccessfullyClaimedLiveData() {
        return rewardSuccessfullyClaimedLiveData;
    }

    LiveData<Boolean> getRewardClaimFailedLiveData() {
        return rewardClaimFailedLiveData;
    }

    LiveData<Boolean> getFirstTimeDataLoadingLiveData() {
        return firstTimeDataLoadingLiveData;
    }

    void loadChallengeData(String challengeId) {
        // Runs on the io scheduler, so all LiveData updates below use postValue rather than
        // setValue.
        StampsRepository.fetchChallengeDetails(challengeId)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<UserEventResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(UserEventResponse response) {
                        // Full view data is built only when both the challenge and the user's data
                        // are present; otherwise the screen is told this is a first-time load with
                        // nothing to show yet.
                        if (response.getChallenge() != null && response.getUserData() != null) {
                            handleStampData(response);
                        } else {
                            firstTimeDataLoadingLiveData.postValue(true);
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

    /**
     * Relies on loadChallengeData having already stored challengeId and taskExecutionId; before
     * that both are empty strings and the request carries them unchanged.
     */
    void handleGridUnlocking(int gridNumber) {
        RewardClaimRequest rewardClaimRequest = new RewardClaimRequest(challengeId, taskExecutionId,
                "TASK", RewardAction.CLAIM,
                RewardType.GRID, gridNumber);

        StampsRepository.claimTaskReward(rewardClaimRequest).subscribe(new SingleObserver<RewardClaimResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
                compositeDisposable.add(d);
            }

            @Override
            public void onSuccess(RewardClaimResponse rewardClaimResponse) {
                String status = rewardClaimResponse.getStatus();
                // Only a status equal to the CLAIMED name counts as success; a null or any other
                // status is reported as a failed claim.
                if (status != null && RewardStatus.CLAIMED.name().equals(status)) {
                    rewardSuccessfullyClaimedLiveData.postValue(true);
                } else {
                    rewardClaimFailedLiveData.postValue(true);
                }
                // The claim response carries the updated user challenge, so the screen is rebuilt
                // from it after either outcome.
                handleStampData(rewardClaimResponse.getUserChallengeResponse());
            }

            @Override
            public void onError(Throwable e) {
                rewardClaimFailedLiveData.postValue(true);
            }
        });
    }

    /**
     * Synchronized because fetch and claim responses can arrive on different threads while both
     * replace stampDetailsViewData and write the task fields.
     */
    private synchronized void handleStampData(@NonNull UserEventResponse userEventResponse) {
        stampDetailsViewData = new StampDetailsViewData();
        stampDetailsViewData.setDataLoaded(true);
        challengeId = userEventResponse.getRefId();

        // The event must be read before user data: it sets the task duration and event start that
        // getCurrentTask uses, and the grid status and stamp image it sets may be replaced by the
        // user's own rewards.
        handleEventData(userEventResponse.getChallenge());
        handleUserData(userEventResponse.getUserData());

        stampDetailsLiveData.postValue(stampDetailsViewData);
    }
    /********************************************************
     * Event JSON handler code
     */

    private void handleEventData(@Nullable ChallengeDetailResponse challengeDetailResponse) {
        if (challengeDetailResponse != null) {
            StampChallengeEventInfo stampChallengeEventInfo = new StampChallengeEventInfo();
            handleEventTasks(challengeDetailResponse, stampChallengeEventInfo);
            // Event rewards supply the total points, penalty, default stamp image, and the grid
            // size from the representation.
            handleEventRewards(challengeDetailResponse.getRewards(), challengeDetailResponse.getRepresentation(), stampChallengeEventInfo);
            handleMinTimeToFinishData(challengeDetailResponse.getMinTimeToFinish(), stampChallengeEventInfo);
            stampDetailsViewData.setStampChallengeEventInfo(stampChallengeEventInfo);
        }
    }

    private void handleEventTasks(@NonNull ChallengeDetailResponse challengeDetailResponse, @NonNull StampChallengeEventInfo stampChallengeEventInfo) {
        List<Task> tasks = challengeDetailResponse.getTasks();

        if (tasks != null && !tasks.isEmpty()) {
            // Only the first task in the list is used for the daily target, unit and duration.
            Task task = tasks.get(0);

            this.taskTarget = task.getTarget();
            this.taskTargetMeasuringUnit = task.getMeasure();
            stampChallengeEventInfo.setDailyTarget(taskTarget);

            handleTaskTime(challengeDetailResponse.getStart(),
                    challengeDetailResponse.getEnd(), task);
        }
    }

    private void handleTaskTime(@NonNull String eventStartTime, @NonNull String eventEndTime,
                                @NonNull Task task) {
        try {
            // If either date fails to parse, the event times and task duration keep their previous
            // values.
            Date startDate = dateFormat.parse(eventStartTime);
            Date endDate = dateFormat.parse(eventEndTime);

            // Millisecond times are cut down to whole seconds, the unit that the slot arithmetic
            // expects.
            eventStartTimeInSeconds = startDate.getTime() / 1000;
            eventEndTimeInSeconds = endDate.getTime() / 1000;

            taskDurationInSeconds = getTaskDurationInSeconds(task.getDuration(), task.getChronoType());
        } catch (ParseException e) {
            GALogger.e(TAG, "Unable to parse event start date or end date");
        }
    }

    private void handleEventRewards(@Nullable RewardResponse rewardResponse, @Nullable Representation representation,
                                    @NonNull StampChallengeEventInfo stampChallengeEventInfo) {
        if (rewardResponse != null) {
            handleEventPointRewards(rewardResponse.getPointRewards(), stampChallengeEventInfo);
            handleEventStampRewards(rewardResponse.getStampRewards(), representation, stampChallengeEventInfo);
        }
    }

    private void handleEventPointRewards(@Nullable RealmList<PointReward> pointRewardList,
                                         @NonNull StampChallengeEventInfo stampChallengeEventInfo) {
        if (pointRewardList != null && !pointRewardList.isEmpty()) {
            // Only the first point reward is read; any others are not used.
            PointReward pointReward = pointRewardList.get(0);

            stampChallengeEventInfo.setTotalPoints(pointReward.getPoint());
            stampChallengeEventInfo.setPenaltyPoints(pointReward.getPenalty());
        }
    }

    private void handleEventStampRewards(@Nullable RealmList<StampReward> stampRewardList,
                                         @Nullable Representation representation,
                                         @NonNull StampChallengeEventInfo stampChallengeEventInfo) {
        if (stampRewardList != null && !stampRewardList.isEmpty()) {
            if (representation != null) {
                stampDetailsViewData.setGridDimension(representation.getDimension());
            }
            // The event's stamp image and an empty grid status act as defaults until
            // handleGridRewards and handleStampRewards supply the user's values.
            stampDetailsViewData.setStampImageUrl(stampRewardList.get(0).getImageUrl());
            stampDetailsViewData.setGridStatus(new ArrayList<>());
        }

        if (representation != null) {
            // The tile count is rows times columns, for example 3 rows and 4 columns give 12
            // tiles.
            stampChallengeEventInfo.setTileCount(representation.getDimension().getNumOfRows()
                    * representation.getDimension().getNumOfColumns());
        }
    }

    private void handleMinTimeToFinishData(@Nullable TimeSpan timeSpan, @NonNull StampChallengeEventInfo stampChallengeEventInfo) {
        if (timeSpan != null) {
            stampChallengeEventInfo.setDuration(timeSpan.getTime());
        }
    }

    /************************************************************************************************
     * User JSON Handler code
     */
    private void handleUserData(@Nullable UserEventData userData) {
        if (userData != null) {
            handleUserEventStatus(userData.getStatus());
            handleUserChallengeInfo(userData);
        }
    }

    private void handleUserEventStatus(@Nullable String status) {
        if (status != null) {
            if (inUserTakenChallengeStillInProgress(status)) {
                stampDetailsViewData.setEventInProgress(true);
            }
            if (hasUserCompletedChallenge(status)) {
                // When the challenge is complete, the stamp collection is refreshed from the
                // server in the background; its result and any error are dropped.
                stampDetailsViewData.setEventCompleted(true);
                StampsRepository.fetchAllStampsFromServer().subscribeOn(Schedulers.io())
                        .subscribe(count -> { }, throwable -> { });
            }
        }
    }

    private boolean inUserTakenChallengeStillInProgress(@NonNull String status) {
        // Plain string match against the enum name; a status in another case does not match.
        return UserChallengeStatus.INPROGRESS.name().equals(status);
    }

    private boolean hasUserCompletedChallenge(@NonNull String status) {
        return UserChallengeStatus.COMPLETED.name().equals(status);
    }

    private void handleUserChallengeInfo(@Nullable UserEventData userEventData) {
        if (userEventData != null) {
            handleTimeSpanMissedData(userEventData.getTimeSpanMissed());
            handleLongestStreakData(userEventData.getLongestStreak());
            handleRewards(userEventData.getRewards());

            // A finished challenge has no current or previous task to show, so task handling is
            // skipped; a null status counts as not completed.
            if (!hasUserCompletedChallenge(userEventData.getStatus())) {
                handleUserTaskData(userEventData.getUserTasks());
            }
        }
    }

    private void handleTimeSpanMissedData(@Nullable TimeSpan timeSpanMissedData) {
        if (timeSpanMissedData != null) {
            stampDetailsViewData.setTimeSpanMissed(String.format(dataFormatForTimeSpanMissedAndLongestStreak,
                    timeSpanMissedData.getTime(), getFormattedTimeUnit(timeSpanMissedData.getTime(),
                            timeSpanMissedData.getChronoUnit())));
        }
    }

    private void handleLongestStreakData(@Nullable TimeSpan timeSpanLongestStreakData) {
        if (timeSpanLongestStreakData != null) {
            stampDetailsViewData.setLongestStreak(String.format(dataFormatForTimeSpanMissedAndLongestStreak,
                    timeSpanLongestStreakData.getTime(), getFormattedTimeUnit(timeSpanLongestStreakData.getTime(),
                            timeSpanLongestStreakData.getChronoUnit())));
        }
    }

    /**
     * Chooses a singular or plural unit word by substring match, ignoring case, for example time 1
     * with "DAY" gives "day" and time 2 with "hours" gives "hours".
     */
    private String getFormattedTimeUnit(long time, @NonNull String timeUnit) {
        String formattedTimeUnit = "";
        boolean isOnlyTime = time == 1L;

        if (timeUnit.toLowerCase().contains("day")) {
            formattedTimeUnit = isOnlyTime ? "day" : "days";
        } else if (timeUnit.toLowerCase().contains("hour")) {
            formattedTimeUnit = isOnlyTime ? "hour" : "hours";
        } else if (timeUnit.toLowerCase().contains("minute")) {
            formattedTimeUnit = isOnlyTime ? "minute" : "minutes";
        }

        return formattedTimeUnit;
    }

    private void handleRewards(@Nullable RewardResponse rewardResponse) {
        if (rewardResponse != null) {
            handlePointRewards(rewardResponse.getPointRewards());
            handleStampRewards(rewardResponse.getStampRewards());
            handleGridRewards(rewardResponse.getGridRewards());
        }
    }

    private void handlePointRewards(@Nullable RealmList<PointReward> pointRewardList) {
        if (pointRewardList != null && !pointRewardList.isEmpty()) {
            PointReward pointReward = pointRewardList.get(0);

            stampDetailsViewData.setPointsEarned(pointReward.getPointsEarned());
            stampDetailsViewData.setPenaltyPaid(pointReward.getPenaltyPaid());
        }
    }

    private void handleStampRewards(@Nullable RealmList<StampReward> stampRewardList) {
        if (stampRewardList != null && !stampRewardList.isEmpty()) {
            StampReward stampReward = stampRewardList.get(0);

            stampDetailsViewData.setStampImageUrl(stampReward.getImageUrl());
        }
    }

    /**
     * Grid dimension and status are replaced only when both are present, so the event's dimension
     * and empty status stay otherwise.
     */
    private void handleGridRewards(@Nullable RealmList<GridReward> gridRewardList) {
        if (gridRewardList != null && !gridRewardList.isEmpty()) {
            GridReward gridReward = gridRewardList.get(0);

            if (gridReward != null) {
                Dimension dimension = gridReward.getDimension();
                List<Integer> gridStatusList = gridReward.getGridStatusList();

                if (dimension != null && gridStatusList != null) {
                    stampDetailsViewData.setGridDimension(dimension);
                    stampDetailsViewData.setGridStatus(gridStatusList);
                }
            }
        }
    }

    private void handleUserTaskData(@Nullable List<UserTaskResponse> userTaskResponseList) {
        if (userTaskResponseList != null && !userTaskResponseList.isEmpty()) {
            // The sort puts the latest reference time first; the previous slot check below needs
            // at least two tasks.
            Collections.sort(userTaskResponseList, new UserTaskComparator());

            if (userTaskResponseList.size() > 1) {
                handlePreviousDayTask(userTaskResponseList);
            }
        }

        // Runs even when the list is null or empty, because getCurrentTask falls back to a
        // placeholder task for the current slot.
        UserTaskResponse currentTask = getCurrentTask(userTaskResponseList);
        handleCurrentTask(currentTask);
    }

    private void handleCurrentTask(@NonNull UserTaskResponse currentTask) {
        int target = currentTask.getTarget();
        int value = currentTask.getValue();
        // Stored so that the next grid claim names this task execution.
        taskExecutionId = currentTask.getId();

        handleChallengeTarget(target, currentTask.getMeasure().toLowerCase());
        handleChallengeTargetsAndStatus(target, value, currentTask.getMeasure().toLowerCase(),
                currentTask.getUserTaskStatus());
        handleChallengeProgress(target, value);
        handleTaskExpiryTime(currentTask.getExpiryTime());
    }

    private void handlePreviousDayTask(@NonNull List<UserTaskResponse> userTaskResponseList) {
        UserTaskResponse previousTask = getPreviousTask(userTaskResponseList);

        // Only an expired previous task can raise the unclaimed notice.
        if (UserTaskStatus.EXPIRED.name().equals(previousTask.getUserTaskStatus())) {
            String taskId = previousTask.getId();
            ExpiredTaskDialogDisplayStatus expiredTaskDialogDisplayStatus = ChallengeExpiredTasksDialogDisplayStatus.getExpiredTaskDialogDisplayStatus(challengeId, taskId);

            // A notice for a given challenge and task is shown once: the record saved below marks
            // it as shown, so later loads skip it.
            if (expiredTaskDialogDisplayStatus == null ||
                    !expiredTaskDialogDisplayStatus.isAlreadyShown()) {
                stampDetailsViewData.setPreviousTaskUnclaimed(true);

                ChallengeExpiredTasksDialogDisplayStatus challengeExpiredTasksDialogDisplayStatus = ChallengeExpiredTasksDialogDisplayStatus.getChallengeExpiredTasksDialogDisplayStatusByChallengeId(challengeId);

                // create a new entry for challengeId
                if (challengeExpiredTasksDialogDisplayStatus == null) {
                    // A challenge without a stored record gets a new one with an empty list before
                    // the task's shown status is added.
                    challengeExpiredTasksDialogDisplayStatus = new ChallengeExpiredTasksDialogDisplayStatus(challengeId, new RealmList<ExpiredTaskDialogDisplayStatus>());
                }

                ExpiredTaskDialogDisplayStatus shownStatus = new ExpiredTaskDialogDisplayStatus(taskId, true);
                challengeExpiredTasksDialogDisplayStatus.getExpiredTaskDialogDisplayStatuses().add(shownStatus);

                ChallengeExpiredTasksDialogDisplayStatus.save(challengeExpiredTasksDialogDisplayStatus);
            }
        }
    }

    private void handleChallengeTarget(int target, @NonNull String measurement) {
        stampDetailsViewData.setChallengeTarget(String.format("%s %s", target, measurement));
    }

    private void handleChallengeTargetsAndStatus(int target, int value,
                                                 @NonNull String measurement, @NonNull String userTaskStatus) {
        // Below target the screen shows the remaining amount, for example target 10000 and value
        // 6500 give "3500" followed by the measure.
        if (target > value) {
            stampDetailsViewData.setPendingTarget(String.format("%s %s", target - value, measurement));
        } else {
            // At or above target, COMPLETED shows the formatted target as achieved and CLAIMED
            // reports the reward as already claimed; any other status sets neither.
            if (UserTaskStatus.COMPLETED.name().equals(userTaskStatus)) {
                stampDetailsViewData.setTargetAchieved(String.format("%s %s",
                        FormatterUtil.formatNumber(target), measurement));
            } else if (UserTaskStatus.CLAIMED.name().equals(userTaskStatus)) {
                rewardSuccessfullyClaimedLiveData.postValue(true);
            }
        }
    }

    private void handleChallengeProgress(int target, int value) {
        int progressValue = 0;

        if (target != 0) {
            // Percentage capped at 100, for example 6500 of 10000 gives 65 and 12000 of 10000
            // gives 100; a zero target stays at 0 to avoid division by zero.
            progressValue = (int) Math.min(((float) value / target) * 100, 100);
        }

        stampDetailsViewData.setChallengeProgress(progressValue);
    }

    private void handleTaskExpiryTime(@Nullable String taskExpiryTimeString) {
        if (taskExpiryTimeString != null) {
            try {
                Date taskExpiryDate = dateFormat.parse(taskExpiryTimeString);
                // Stores the milliseconds left until expiry, which is negative once the expiry
                // time has passed.
                stampDetailsViewData.setChallengeExpiryTime(taskExpiryDate.getTime() - System.currentTimeMillis());
            } catch (ParseException e) {
                GALogger.e(TAG, "Unable to parse task expiry time");
            }
        }
    }

    // Orders tasks by reference time, latest first
    private class UserTaskComparator implements Comparator<UserTaskResponse> {

        /**
         * Compares the second task's time to the first's, so the sort runs in descending order; a
         * time that fails to parse makes the pair compare as equal.
         */
        @Override
        public int compare(UserTaskResponse o1, UserTaskResponse o2) {
            try {
                Date currentTimeDate = dateFormat.parse(o1.getRefTime());
                Date otherTimeDate = dateFormat.parse(o2.getRefTime());

                return otherTimeDate.compareTo(currentTimeDate);
            } catch (ParseException e) {
                GALogger.e(TAG, "Unable to parse dates in UserTaskComparator");
            }
            return 0;
        }
    }

    /**
     * Converts a slot length to seconds, for example 1 DAY gives 86400 and 2 HOUR gives 7200; any
     * other chrono type leaves the value at 1.
     */
    private long getTaskDurationInSeconds(int duration, @NonNull String chronoType) {
        long durationInSeconds = 1;

        switch (chronoType) {
            case "DAY": {
                // The long literals make the multiplication use long arithmetic from the first
                // long factor onward.
                durationInSeconds = duration * 24 * 60L * 60L;
                break;
            }

            case "HOUR":
                durationInSeconds = duration * 60L * 60L;
                break;

            case "MINUTE":
                durationInSeconds = duration * 60L;
                break;
        }

        return durationInSeconds;
    }

    private UserTaskResponse getCurrentTask(@Nullable List<UserTaskResponse> userTaskResponseList) {
        // The result is in milliseconds so that it can be compared directly with parsed reference
        // times.
        long currentTaskStartTime = getCurrentTaskStartTime(eventStartTimeInSeconds, taskDurationInSeconds);
        UserTaskResponse currentTask = null;

        if (userTaskResponseList != null && !userTaskResponseList.isEmpty()) {
            currentTask = getTaskByStartTime(userTaskResponseList, currentTaskStartTime);
        }

        if (currentTask == null) {
            // With no task at the current slot start, a placeholder covering that slot is built
            // from the event's target and unit.
            currentTask = UserTaskResponse.getDefaultTaskResponseWithGivenRefTime(currentTaskStartTime,
                    getTaskEndTime(currentTaskStartTime, taskDurationInSeconds),
                    taskTarget, taskTargetMeasuringUnit);
        }

        return currentTask;
    }

    private UserTaskResponse getPreviousTask(@NonNull List<UserTaskResponse> userTaskResponseList) {
        long previousTaskStartTime = getPreviousTaskStartTime(eventStartTimeInSeconds, taskDurationInSeconds);

        UserTaskResponse previousTask = getTaskByStartTime(userTaskResponseList, previousTaskStartTime);

        if (previousTask == null) {
            previousTask = UserTaskResponse.getDefaultTaskResponseWithGivenRefTime(previousTaskStartTime,
                    getTaskEndTime(previousTaskStartTime, taskDurationInSeconds),
                    taskTarget, taskTargetMeasuringUnit);
        }

        return previousTask;
    }

    private long getCurrentTaskStartTime(long eventStartTime, long taskDuration) {
        // Elapsed whole seconds since the event start, which is then rounded down to a whole
        // number of slots.
        double currentTime = (double) (System.currentTimeMillis() / 1000 - eventStartTime);
        double taskDurationDouble = (double) taskDuration;

        // For example, event start 1,000,000 s, slot length 86400 s and now 1,200,000 s give
        // 200,000 s elapsed, two full slots, a slot start of 1,172,800 s, and 1,172,800,000
        // returned in milliseconds.
        return ((long) ((Math.floor(currentTime / taskDurationDouble) * taskDurationDouble) + eventStartTime)) * 1000L;
    }

    private long getPreviousTaskStartTime(long eventStartTime, long taskDuration) {
        long currentStartTime = getCurrentTaskStartTime(eventStartTime, taskDuration);
        // One slot earlier, in milliseconds; with the example above that gives 1,086,400,000.
        return (currentStartTime - (taskDuration * 1000L));
    }

    // return null if not found
    private UserTaskResponse getTaskByStartTime(@NonNull List<UserTaskResponse> userTaskResponseList, long timeInMilliseconds) {
        for (UserTaskResponse userTaskResponse : userTaskResponseList) {
            try {
                // A task matches only when its parsed reference time equals the slot start to the
                // millisecond; tasks whose time does not parse are skipped.
                long taskStartTime = dateFormat.parse(userTaskResponse.getRefTime()).getTime();
                if (timeInMilliseconds == taskStartTime) {
                    return userTaskResponse;
                }
            } catch (ParseException e) {
                GALogger.e(TAG, "Unable to parse task start time");
            }
        }

        return null;
    }

    private long getTaskEndTime(long taskStartTime, long taskDuration) {
        // The start time is in milliseconds while the duration is in seconds, so the duration is
        // scaled before adding.
        return taskStartTime + (taskDuration * 1000L);
    }
}
