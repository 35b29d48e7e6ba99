/*
 * Server reply describing a user's run in a group event: its status, the current topper, the
 * user's speed, rank, distance and timing, and the event details. The inherited ServerApiResponse
 * fields carry error and navigation info, and ServerUserRunStatusMapper copies this reply into a
 * stored record.
 */
package in.mpower.getactive.mapp.android.events.runriot.model;

import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserGroupRunStatusResp extends ServerApiResponse implements Serializable {

	@Getter
	@Setter
	public static class User implements Serializable {
		private String id;
		private String name;
		private String imageURL;
		private Double avgSpeed;
		private Double bestAvgSpeed;
		private Long duration;
		private Integer rank;
	}

	private String runId;
	private RunStatus status;
	private User topper;
	private Double bestAvgSpeed;
	private Integer rank;
	private Integer distanceCovered;
	private Long duration;
	private Long startTime;
	private Long serverTime;
	private GroupRunEventDetails eventDetails;
	private Integer eventDistance;
}
