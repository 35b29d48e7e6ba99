/*
 * Holds an organization's settings: code, name, logo and chat flags, the default leaderboard type
 * and its settings, default page settings, and a location flag. It exposes only getters, so values
 * other than the defaults below come in without setters here. The default leaderboard type is
 * ACTIVITY.
 */
package in.mpower.getactive.mapp.android.common.profile;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.dataModel.DefaultPageSettings;

/**
 * Data structure to hold organization info
 */
public class JOrgInfo extends JSONAdapter {

    private String code = null;
    private String name = null;
    private boolean show_logo_on_mapp = false;
    private boolean enable_expert_chat = false;
    private String logo_url = null;
    private LEADER_BOARD_TYPE lb_default = LEADER_BOARD_TYPE.ACTIVITY;
    private LeaderboardSettings lbSettings = null;
    /**
     * Starts as a new object rather than null, so getDefaultPage returns non-null unless it is
     * later replaced.
     */
    private DefaultPageSettings defaultPage = new DefaultPageSettings();
    private boolean show_location_in_profile = false;
    private String more_info_url = null;

    public LEADER_BOARD_TYPE getLb_default() {
        return lb_default;
    }

    public LeaderboardSettings getLbSettings() {
        return lbSettings;
    }

    public DefaultPageSettings getDefaultPage() {
        return defaultPage;
    }

    public boolean isShow_location_in_profile() {
        return show_location_in_profile;
    }

    public String getMore_info_url() {
        return more_info_url;
    }

    public JOrgInfo() {

    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isShow_logo_on_mapp() {
        return show_logo_on_mapp;
    }

    public String getLogo_url() {
        return logo_url;
    }

    public boolean isEnable_expert_chat() {
        return enable_expert_chat;
    }

    /**
     * LEADER_BOARD_TYPE has only ACTIVITY and POINTS, so this is true exactly when the default is
     * POINTS.
     */
    public boolean isDefaultLBPoint(){
        return lb_default != LEADER_BOARD_TYPE.ACTIVITY;
    }


    @Override
    public boolean isValid() {
        return true;
    }
}
