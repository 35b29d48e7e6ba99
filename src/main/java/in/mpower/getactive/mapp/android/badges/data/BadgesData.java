package in.mpower.getactive.mapp.android.badges.data;

import in.mpower.getactive.mapp.android.common.data.Data;

import java.util.List;

/**
 * Badge data for the current user, looked up either by badgeid or as the whole list.
 */
public interface BadgesData extends Data<BadgesData> {

    /**
     * Gets the badge from the downloadedData for the supplied badge ID
     *
     * @param badgeid - For which the badge is required, not to be confused
     *                with user-badge id
     * @return - The badge details
     */
    JUserBadge getBadge(long badgeid);

    /**
     * Returns null while nothing has been downloaded or loaded yet.
     */
    List<JUserBadge> getBadges();
}
