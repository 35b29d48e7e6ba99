/*
 * Wraps a key-value map of one user's challenge progress and gives typed getters and a few setters
 * over the keys named by the ATTR_NAME constants. The numeric getters turn a missing entry into 0,
 * or -1 for lastUpdated, so callers get a primitive rather than null. Status is stored as the enum
 * constant's name and parsed back with STATUS.valueOf.
 */
package in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge;

import in.mpower.getactive.mapp.android.common.utils.json.GenericMap;
import in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge.JBadgeChallengeInfoResp.STATUS;

public class UserProgress extends GenericMap{

	/**
	 * These strings are the map keys the getters and setters read and write; changing one stops it
	 * from matching entries stored under the old key.
	 */
	public static final String	ATTR_NAME_TODAYS_STEPS		= "todaySteps",
			ATTR_NAME_PERCENT_COMPLETE	= "percentage",
			ATTR_NAME_STATUS			= "status",
			ATTR_NAME_USER              = "user",
			ATTR_NAME_STEPS_REMAINING   = "stepsReamining",
			ATTR_NAME_INT_COMPLETE      = "icomplete",
			ATTR_NAME_TOTAL_STEPS       = "totalSteps",
			ATTR_NAME_INT_TARGET        = "itarget",
			ATTR_NAME_INT_ACHIEVED_AVG  = "iavg",
			ATTR_NAME_USERS_TOTAL       = "usersTotal",
			ATTR_NAME_USERS_ACTIVE      = "usersActive",
			ATTR_NAME_USERS_WON         = "usersWon",
			ATTR_NAME_LAST_UPDATED      = "lastUpdated",
			ATTR_NAME_DAYS_COMPLETED    = "daysCompleted";

	public UserProgress(){
		super();
	}

	public UserProgress(UserProgress bounty){
		super(bounty);
	}

	/**
	 * Stores status by name so getStatus can parse it back; a null status throws
	 * NullPointerException here.
	 */
	public UserProgress(String user, STATUS status, int completePercentage){
		super();
		put(ATTR_NAME_USER, user);
		put(ATTR_NAME_STATUS, status.name());
		put(ATTR_NAME_PERCENT_COMPLETE, completePercentage);
	}

	public String getUser(){
		return getString(ATTR_NAME_USER);
	}

	public STATUS getStatus(){
		// Throws when the stored status is absent or is not a STATUS constant name, and isActive
		// and isLost inherit that.
		return STATUS.valueOf(getString(ATTR_NAME_STATUS));
	}

	public int getCompletePercentage(){
		Integer percentage = getInt(ATTR_NAME_PERCENT_COMPLETE);
		return percentage == null ? 0 : percentage;
	}

	public void setCompleteAsInt(int complete) {
		put(ATTR_NAME_INT_COMPLETE, complete);
	}

	public int getCompleteAsInt() {
		Integer value = getInt(ATTR_NAME_INT_COMPLETE);
		return value == null ? 0 : value;
	}

	public void setTargetAsInt(int target) {
		put(ATTR_NAME_INT_TARGET, target);
	}

	public int getTargetAsInt(){
			Integer value = getInt(ATTR_NAME_INT_TARGET);
			return value == null ? 0: value;
	}

	public int getStepsRemaining(){
		Integer value = getInt(ATTR_NAME_STEPS_REMAINING);
		return value == null ? 0 :value;
	}

	public void setAchievedAvgAsInt(int avg)	{
			put(ATTR_NAME_INT_ACHIEVED_AVG, avg);
	}

	public int getAchievedAvgAsInt(){
		Integer value = getInt(ATTR_NAME_INT_ACHIEVED_AVG);
		return value == null ? 0 :value;
	}

	public int getTotalCompetitorsAsInt(){
		Integer value = getInt(ATTR_NAME_USERS_TOTAL);
		return value == null ? 0 :value;
	}

	public int getActiveCompetitorsAsInt(){
		Integer value = getInt(ATTR_NAME_USERS_ACTIVE);
		return value == null ? 0 :value;
	}

	public int getCompetitorsWonAsInt(){
		Integer value = getInt(ATTR_NAME_USERS_WON);
		return value == null ? 0 :value;
	}

	public long getLastUpdatedDate(){
		Long value = getLong(ATTR_NAME_LAST_UPDATED);
		// -1, not 0, marks a missing timestamp, because 0 is itself a valid epoch time.
		return value == null ? -1 :value;
	}

	public int getDaysCompletedSuccessfully(){
		Integer value = getInt(ATTR_NAME_DAYS_COMPLETED);
		return value == null ? 0 : value;
	}

	public int getTodaysSteps(){
			Integer value = getInt(ATTR_NAME_TODAYS_STEPS);
			// Negative counts are treated like missing ones, so -5 and null both give 0;
			// getTotalSteps applies the same rule to its long value.
			return value != null && value > 0 ? value : 0;
	}

	public long getTotalSteps(){
		Long value = getLong(ATTR_NAME_TOTAL_STEPS);
		return value == null || value <= 0 ? 0 : value;
	}

	public boolean isActive(){
		return getStatus().equals(STATUS.ACTIVE);
	}

	public boolean isLost(){
		return getStatus().equals(STATUS.LOST);
	}
}
