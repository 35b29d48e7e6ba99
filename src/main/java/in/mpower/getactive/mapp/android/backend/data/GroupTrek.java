/*
 * Abstract wrapper that reads the type, route id and name from JGroupTrekData; the leaderboard ID
 * is the data's id.
 */
package in.mpower.getactive.mapp.android.backend.data;

import in.mpower.getactive.mapp.android.backend.data.adapter.JGroupTrekData;
import in.mpower.getactive.mapp.android.common.data.DataObject;

public abstract class GroupTrek extends DataObject<JGroupTrekData> {

	protected GroupTrek(JGroupTrekData data) {
		super(data);
	}

	public String getTrekType() {
		return _data.getType();
	}

	public long getTrekRouteId() {
		return _data.getTrekRouteID();
	}

	public String getName() {
		return _data.getName();
	}

	public String getLeaderboardID() {
		return _data.getId();
	}
}
