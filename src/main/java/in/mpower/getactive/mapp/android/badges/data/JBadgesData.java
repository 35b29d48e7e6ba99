package in.mpower.getactive.mapp.android.badges.data;

import in.mpower.getactive.mapp.android.common.data.JAbstractData;
import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the complete badges object as returned
 * by the server
 * {@code
 * "badges": [
 * {
 * "userbadgeid":52,
 * "badgeid": 12 ,
 * "descr_short": "Congratulations on completing your very first 10,000 steps!",
 * "descr_long": "Walking 10,000 steps a day is one of the recommended benchmarks for a healthy life." +
 * "Ideally, you should strive to do this most days of the week to stay fit and active.",
 * "status": "completed",
 * "percentagecompleted": 100,
 * "completiondate":10927351352
 * }
 * ]
 * }
 */

public class JBadgesData extends JAbstractData<JBadgesData> {

    private List<JUserBadge> badges = new ArrayList<JUserBadge>();

    public List<JUserBadge> getBadges() {
        return badges;
    }

    @Override
    public boolean merge(JBadgesData object) {
        // A null update changes nothing and reports no change.
        if (object == null) {
            return false;
        }
        boolean hasChanges = true;
        // Replaces the whole list when there is no current list or isMerge rejects merging. This
        // counts as a change even if the content is identical.
        if (badges == null || !isMerge(object.getBadges(), object, "userbadges")) {
            badges = object.getBadges();
        } else {
            List<JUserBadge> newBadgesList = object.getBadges();
            // In merge mode, an empty incoming list keeps the existing badges and reports no
            // change.
            if (Assert.isNonEmpty(newBadgesList)){
                List<JUserBadge> mergedList = mergeList(badges, newBadgesList);
                badges = mergedList;
            } else {
                hasChanges = false;
            }
        }
        return hasChanges;
    }
}
