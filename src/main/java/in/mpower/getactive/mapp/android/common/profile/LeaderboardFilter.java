/*
 * Read-only description of one leaderboard filter: type, name, ref, string values and label
 * entries. Every field starts null and only getters are offered, so callers must handle nulls.
 */
package in.mpower.getactive.mapp.android.common.profile;

import java.util.List;

public class LeaderboardFilter {
    private LeaderboardFilterType type = null;
    private String name = null;
    private String ref = null;
    private List<String> values = null;
    private List<LabelListData> labelList = null;

    public LeaderboardFilterType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getRef() {
        return ref;
    }

    public List<String> getValues() {
        return values;
    }

    public List<LabelListData> getLabelList() {
        return labelList;
    }
}
