/*
 * Holds one user's data for a challenge event: its id, a status kept as free text, the time spans
 * missed and of the longest streak, rewards, and task results. UserEventResponse turns it into a
 * JSON string with Gson when saving and parses it back when reading, so every field here must stay
 * Gson-serializable. It has no logic, and each getter returns what was set, or null.
 */
package in.mpower.getactive.mapp.android.rewards.model.event;

import in.mpower.getactive.mapp.android.rewards.model.TimeSpan;
import in.mpower.getactive.mapp.android.rewards.model.reward.RewardResponse;
import in.mpower.getactive.mapp.android.rewards.model.task.UserTaskResponse;

import io.realm.annotations.PrimaryKey;

import java.util.List;

public class UserEventData {

    /**
     * Marked as the Realm primary key, though the object reaches storage only inside
     * UserEventResponse's JSON string.
     */
    @PrimaryKey
    private String challengeId;
    /**
     * A plain string, so values are not checked against either challenge status enum.
     */
    private String status;
    private TimeSpan timeSpanMissed;
    private TimeSpan longestStreak;
    private RewardResponse rewards;
    private List<UserTaskResponse> userTasks;


    public void setChallengeId(String challengeId) {
        this.challengeId = challengeId;
    }

    public void setLongestStreak(TimeSpan longestStreak) {
        this.longestStreak = longestStreak;
    }

    public void setRewards(RewardResponse rewards) {
        this.rewards = rewards;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTimeSpanMissed(TimeSpan timeSpanMissed) {
        this.timeSpanMissed = timeSpanMissed;
    }

    public void setUserTasks(List<UserTaskResponse> userTasks) {
        this.userTasks = userTasks;
    }

    public String getChallengeId() {
        return challengeId;
    }

    public String getStatus() {
        return status;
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
