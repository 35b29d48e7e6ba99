/*
 * Shared string constants: two reward types, and the buddy invitation type with its three
 * statuses: created, accepted and cancelled.
 */
package in.mpower.getactive.mapp.android;

public class GAAppConstants {
	
	//****** Reward types **************//
	public final static String INFO = "info";
	public final static String REWARD = "reward";
	
	//************* Buddy - Invitation Types ************//
	public final static String INVITATION = "invitation";
	public final static String STATUS_CREATED = "created";
	public final static String STATUS_ACCEPTED = "accepted";
	public final static String STATUS_CANCELLED = "cancelled";
}
