/*
 * Wraps a groupathon API response, passed to the base class, together with the user's ID. The
 * group ID is captured once at construction, so the response must carry a group at that point. The
 * other accessors read the response on each call.
 */
package in.mpower.getactive.mapp.android.events.data;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.events.groupathon.model.GroupathonTrek;
import in.mpower.getactive.mapp.android.events.groupathon.model.GroupathonUserAPIResponse;
import in.mpower.getactive.mapp.android.events.groupathon.model.GroupathonUserAPIResponse.GroupInfo;
import in.mpower.getactive.mapp.android.events.groupathon.model.GroupathonUserAPIResponse.MyGroupInfo;
import in.mpower.getactive.mapp.android.events.groupathon.model.TrekSteps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Groupathon extends GroupathonTrek
{
    private String _userID;

    private String _groupID;

    public Groupathon(GroupathonUserAPIResponse data, String userID) {
        super(data);
        _userID = userID;
        process();
    }

    /**
     * Runs from the constructor, so a response without a group makes construction fail.
     */
    private void process() {
        // id of the user's group
        _groupID = _data.getGroup().getId();
    }

    public MyGroupInfo getUserTrek() {
        return _data.getGroup();
    }

    /**
     * Sorts the response's own top-groups list in place by the natural order of rank, so later
     * reads through getTrekData see the sorted order too. A missing or empty list yields a new
     * empty list not tied to the response.
     */
    public List<GroupInfo> getAllTreksSortedByRank() {
        if (!Assert.isNonEmpty(_data.getTopGroups())) {
            return new ArrayList<GroupInfo>();
        }

        Collections.sort(_data.getTopGroups(), new Comparator<GroupInfo>() {

            @Override
            public int compare(GroupInfo first, GroupInfo second) {
                return first.getRank().compareTo(second.getRank());
            }
        });

        return _data.getTopGroups();
    }

    public GroupathonUserAPIResponse getTrekData() {
        return _data;
    }

    public String getGroupID() {
        return _groupID;
    }

    public Integer getGroupathonDistance() {
        return _data.getTrekRoute().getDistance();
    }

    public Integer getDistanceCovered() {
        MyGroupInfo groupInfo = _data.getGroup();
        if (groupInfo == null) {
            return 0;
        }
        TrekSteps trekSteps = groupInfo.getSteps();
        if (trekSteps == null) {
            return 0;
        }
        else if (trekSteps.getCovered() == null) {
            return 0;
        }
        // Missing group, steps or covered data count as 0, and a negative covered distance is
        // clamped to 0; for example -3 gives 0.
        return Math.max(trekSteps.getCovered().getDistance(), 0);
    }
}
