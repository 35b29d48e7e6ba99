package in.mpower.getactive.mapp.android.dataModel;

import lombok.Getter;

/**
 * The organisation's home page: EVENTS, FEED, LEADERBOARD or ACTIVITY; FEED when not given.
 */
@Getter
public class DefaultPageSettings {
    private String pageId = "FEED";
}
