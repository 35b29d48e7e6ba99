package in.mpower.getactive.mapp.android.rewards.model.challenge;

import in.mpower.getactive.mapp.android.rewards.model.Representation;
import in.mpower.getactive.mapp.android.rewards.model.TimeSpan;
import in.mpower.getactive.mapp.android.rewards.model.reward.RewardResponse;
import in.mpower.getactive.mapp.android.rewards.model.task.Task;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The challenge behind a stamp, as the server defines it: its window (yyyy-MM-dd'T'HH:mm:ss),
 * tasks, rewards, how the stamp is drawn and the least time to finish it.
 */
@Getter
@Setter
public class ChallengeDetailResponse {
    private String start;
    private String end;
    private List<Task> tasks;
    private RewardResponse rewards;
    private Representation representation;
    private TimeSpan minTimeToFinish;
}
