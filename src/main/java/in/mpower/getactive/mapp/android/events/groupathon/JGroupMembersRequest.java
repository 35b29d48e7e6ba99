package in.mpower.getactive.mapp.android.events.groupathon;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

/**
 * userdata of the fetch-group-members call: the group and the trek it belongs to.
 */
public class JGroupMembersRequest extends JSONAdapter {
    private String groupid;
    private String trekid;

    public void setGroupid(String groupid) {
        this.groupid = groupid;
    }

    public void setTrekid(String trekid) {
        this.trekid = trekid;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
