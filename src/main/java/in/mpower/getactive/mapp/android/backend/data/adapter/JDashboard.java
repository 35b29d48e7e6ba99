/*
 * Gathers everything one dashboard JSON reply carries: profile, steps and sleep data, personal and
 * group treks, routes, buddy list, badges, offers and notifications. Gson fills each field by
 * name. Each getter returns the stored object or the live list, so a caller that changes a
 * returned list changes this object. Absent keys leave objects null and lists empty.
 */
package in.mpower.getactive.mapp.android.backend.data.adapter;

import java.util.ArrayList;
import java.util.List;

public class JDashboard extends JSONAdapter {

	private String userid = null;
	private JUserProfile profile = null;
	private JStepsData steps = null;
	/**
	 * Sleep reuses the extended activity shape from JStepsData, so its maps are sorted by their
	 * Long keys.
	 */
	private JStepsData.JUserActivityDataExtended sleep = null;
	private List<JTrekData> treks = new ArrayList<JTrekData>();
	/**
	 * The three group trek kinds share one type and are told apart only by which field they arrive
	 * in.
	 */
	private JGroupTrekData walkathon = null, groupathon = null,
			communitytrek = null;
	private List<JTrekRoute> trekroutes = new ArrayList<JTrekRoute>();
	private JBuddyList buddylist = null;
	private List<JUserBadge> badges = new ArrayList<JUserBadge>();
	private JUserOffers offers = null;
	private List<JUserNotification> notifications = new ArrayList<JUserNotification>();

	public String getUserid() {
		return userid;
	}

	public JUserProfile getUserProfile() {
		return profile;
	}

	public JStepsData getStepsData() {
		return steps;
	}

	public JStepsData.JUserActivityDataExtended getSleepData() {
		return sleep;
	}

	public List<JTrekData> getTreks() {
		return treks;
	}

	public JGroupTrekData getWalkathon() {
		return walkathon;
	}

	public JGroupTrekData getGroupathon() {
		return groupathon;
	}

	public JGroupTrekData getCommunitytrek() {
		return communitytrek;
	}

	public List<JTrekRoute> getTrekroutes() {
		return trekroutes;
	}

	public JBuddyList getBuddylist() {
		return buddylist;
	}

	public List<JUserBadge> getUserBadges() {
		return badges;
	}

	public JUserOffers getUserOffers() {
		return offers;
	}

	public List<JUserNotification> getUserNotifications() {
		return notifications;
	}

	public boolean isValid() {
		return true;
	}

}
