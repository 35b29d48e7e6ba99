package in.mpower.getactive.mapp.android.dataModel;

/**
 * The organisation's home page: EVENTS, FEED, LEADERBOARD or ACTIVITY; FEED when not given.
 */
public class DefaultPageSettings {
    private String pageId = "FEED";

    public String getPageId() {
        return pageId;
    }
}
