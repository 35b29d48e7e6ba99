/*
 * Presents a WalkathonUserAPIResponse as a trek by reading its id and name from the wrapped _data.
 */
package in.mpower.getactive.mapp.android.events.walkathon.model;

import in.mpower.getactive.mapp.android.common.data.DataObject;

public class WalkathonTrek extends DataObject<WalkathonUserAPIResponse> {

    protected WalkathonTrek(WalkathonUserAPIResponse args) {
        super(args);
    }

    /**
     * Unboxes the Long id, so the wrapped response must carry an id.
     */
    public long getTrekRouteId() {
        return _data.getId();
    }

    public String getName() {
        return _data.getName();
    }

    /**
     * Gives the same id as getTrekRouteId, as a decimal string.
     */
    public String getLeaderboardID() {
        return _data.getId().toString();
    }

    public String getTrekType() {
        return null;
    }

}
