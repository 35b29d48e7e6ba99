/*
 * Holds a badge challenge as read from JSON and derives progress figures for display. The derived
 * getters combine the "dailyAvg" entry of targetSettings with the steps in UserProgress, so both
 * must be present. Status stays a raw string and is converted to STATUS on each call.
 */
package in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge;

import in.mpower.getactive.mapp.android.common.data.Settings;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.events.groupathon.model.EventDate;

import java.io.Serializable;

public class JBadgeChallengeInfoResp extends JSONAdapter<JBadgeChallengeInfoResp> implements Serializable{


	public static enum STATUS {ACTIVE, ENDED, COMPLETED, SCHEDULED, CREATED, LOST}

	public static final int TYPE_DAILY = 1, TYPE_AVERAGE = 2;

	private long id = -1;
	private String status = null;
	private int type = -1;
	private String name = null;
	private String description = null;
	private long startDate = -1;
	private long endDate = -1;
	private long tickerDate = -1;
	private int daysToSync = -1;
	private Settings rewardSettings = null;
	private Settings targetSettings = null;
	private UserProgress progress = null;
	private EventDate date;

	public boolean isActive(){
		return getStatusEnum().equals(STATUS.ACTIVE);
	}

	public boolean isCompleted(){
		return getStatusEnum().equals(STATUS.COMPLETED);
	}

	public EventDate getDate(){
		return date;
	}

	public UserProgress getProgress(){
		return progress;
	}

	public long getId(){
		return id;
	}

	public String getStatus(){
		return status;
	}

	/**
	 * Enum.valueOf throws for a null or unmatched string, so isActive and isCompleted throw in
	 * those cases too.
	 */
	public STATUS getStatusEnum(){
		return STATUS.valueOf(status);
	}

	public int getType(){
		return type;
	}

	public String getName(){
		return name;
	}

	public String getDescription(){
		return description;
	}

	public long getStartDate(){
		return startDate;
	}

	public long getEndDate(){
		return endDate;
	}

	public long getTickerDate(){
		return tickerDate;
	}

	public int getDaysToSync(){
		return daysToSync;
	}

	public Settings getRewardSettings(){
		return rewardSettings;
	}

	public Settings getTargetSettings(){
		return targetSettings;
	}

	public int getDailyAvg(){
		return targetSettings.getInt("dailyAvg", 0);
	}

	//Steps still needed today to reach the daily average
	public int getRemaining(){
		// A target of 8000 with 5000 steps gives 3000; at 9000 steps the result of -1000 is
		// clamped to 0.
		int remaining = getDailyAvg() - getProgress().getTodaysSteps();
		return remaining <= 0 ? 0 : remaining;
	}

	public int getCurentAchieved(){
		// Only TYPE_AVERAGE reads the achieved average; TYPE_DAILY and the default -1 both report
		// today's steps.
		return type == TYPE_AVERAGE ?
				getProgress().getAchievedAvgAsInt() : getProgress().getTodaysSteps();
	}

	public int getPercentCompleted(){
		// Doubles avoid integer division: 5000 of 8000 is 62.5, truncated to 62. A target of 0
		// gives NaN, cast to 0, when there are no steps, or infinity, capped at 100, when there
		// are some.
		double dailyAvg = getDailyAvg(), todaysSteps = getProgress().getTodaysSteps();
		int percent = (int) ((todaysSteps / dailyAvg) * 100);
		return percent >= 100 ? 100 : percent;
	}

	@Override
	public boolean isValid(){
		return true;
	}
}
