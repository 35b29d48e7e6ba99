/*
 * Describes one extra leaderboard filter for the settings screen: its code, labels, filter type,
 * display type (switch or radio), enabled state and label list. getDefault builds one from a
 * LeaderboardFilter and always uses the SWITCH display. isParameter picks out the gender and
 * age-range filter types.
 */
package in.mpower.getactive.mapp.android.common.profile;

import java.util.List;

/**
 * Class used for showing additional filter in settings and handling these filters
 */
public class LBAdditionalFilter {

    private String code;
    private String displayName;
    private String displayValue;
    private LeaderboardFilterType type;
    private LBFilterDisplayType displayType;
    private boolean isEnabled;
    private List<LabelListData> labelListData;


    public void setCode(String code) {
        this.code = code;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDisplayType(LBFilterDisplayType displayType) {
        this.displayType = displayType;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public void setLabelListData(List<LabelListData> labelListData) {
        this.labelListData = labelListData;
    }

    public void setType(LeaderboardFilterType type) {
        this.type = type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public LeaderboardFilterType getType() {
        return type;
    }

    public LBFilterDisplayType getDisplayType() {
        return displayType;
    }

    public String getCode() {
        return code;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public List<LabelListData> getLabelListData() {
        return labelListData;
    }


    /**
     * Copies the name, type and label list from the filter. code and displayValue stay null and
     * isEnabled stays false. The label list reference is shared with the source filter.
     */
    public static LBAdditionalFilter getDefault(LeaderboardFilter filter){
        LBAdditionalFilter lbFilter = new LBAdditionalFilter();
        lbFilter.setDisplayName(filter.getName());
        lbFilter.setType(filter.getType());
        lbFilter.setDisplayType(LBFilterDisplayType.SWITCH);
        lbFilter.setLabelListData(filter.getLabelList());
        return lbFilter;
    }

    /**
     * True only for the GENDER and AGE_RANGE types, and a null type gives false.
     */
    public boolean isParameter(){
        return type == LeaderboardFilterType.GENDER || type == LeaderboardFilterType.AGE_RANGE;
    }
}
