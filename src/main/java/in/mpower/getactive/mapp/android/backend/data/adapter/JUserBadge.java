/*
 * Holds one badge belonging to a user as Gson reads it: ids, images, texts, status, progress and
 * completion time. The status field is meant to carry one of the three string constants below, but
 * nothing here checks that it does.
 */
package in.mpower.getactive.mapp.android.backend.data.adapter;

public class JUserBadge extends JSONAdapter {

	/*
	 **************************************************
	 * REWARD STATUS
	 **************************************************
	 */
	public static final String REWARD_STATUS_LOCKED = "locked";
	public static final String REWARD_STATUS_INPROGRESS = "inprogress";
	/**
	 * The completed state is written as "completed" in the JSON, not after the constant's name.
	 */
	public static final String REWARD_STATUS_ACHEIVED = "completed";

	private long userbadgeid = -1, badgeid = -1;
	private String userid = null, image_lr = null, image_hr = null, descr_short = null, 
			descr_long = null, status = null;
	/**
	 * Stays 0 when the JSON gives no progress, and no range is enforced.
	 */
	private float percentagecompleted = 0;
	private long completiondate = -1;
	
	public long getUserbadgeid() {
		return userbadgeid;
	}
	public long getBadgeid() {
		return badgeid;
	}
	public String getUserid() {
		return userid;
	}
	public String getImage_lr() {
		return image_lr;
	}
	public String getImage_hr() {
		return image_hr;
	}
	public String getDescr_short() {
		return descr_short;
	}
	public String getDescr_long() {
		return descr_long;
	}
	public String getStatus() {
		return status;
	}
	public float getPercentagecompleted() {
		return percentagecompleted;
	}
	public long getCompletiondate() {
		return completiondate;
	}
	/**
	 * Unlike the other adapters here, this returns false for every badge.
	 */
	public boolean isValid() {
		return false;
	}

	
}
