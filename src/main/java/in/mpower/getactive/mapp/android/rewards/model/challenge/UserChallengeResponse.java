/*
 * Holds a user's progress on one challenge: the time spans missed and of the longest streak, the
 * rewards grouped by kind, and the per-task results. It is a plain bean with setters and getters
 * and no logic, so each getter returns whatever was last set, or null if nothing was. It carries
 * the same progress fields as UserEventData, but with no id and no status.
 */
package in.mpower.getactive.mapp.android.rewards.model.challenge;

import in.mpower.getactive.mapp.android.rewards.model.TimeSpan;
import in.mpower.getactive.mapp.android.rewards.model.reward.RewardResponse;
import in.mpower.getactive.mapp.android.rewards.model.task.UserTaskResponse;

import java.util.List;

public class UserChallengeResponse {

    private TimeSpan timeSpanMissed;
    private TimeSpan longestStreak;
    private RewardResponse rewards;
    private List<UserTaskResponse> userTasks;


    public void setLongestStreak(TimeSpan longestStreak) {
        this.longestStreak = longestStreak;
    }

    public void setRewards(RewardResponse rewards) {
        this.rewards = rewards;
    }

    public void setTimeSpanMissed(TimeSpan timeSpanMissed) {
        this.timeSpanMissed = timeSpanMissed;
    }

    public void setUserTasks(List<UserTaskResponse> userTasks) {
        this.userTasks = userTasks;
    }

    public TimeSpan getTimeSpanMissed() {
        return timeSpanMissed;
    }

    public TimeSpan getLongestStreak() {
        return longestStreak;
    }

    public RewardResponse getRewards() {
        return rewards;
    }

    public List<UserTaskResponse> getUserTasks() {
        return userTasks;
    }
}
