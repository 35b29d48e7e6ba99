/*
 * Pairs a feed id with whether that feed was added or removed, as a mutable value built either
 * empty or with both fields.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

public class FeedChangeStatus {
    private String feedId;
    private FeedChangeType feedChangeType;

    public void setFeedChangeType(FeedChangeType feedChangeType) {
        this.feedChangeType = feedChangeType;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }


    public FeedChangeStatus() {
    }

    public FeedChangeStatus(String feedId, FeedChangeType feedChangeType) {
        this.feedId = feedId;
        this.feedChangeType = feedChangeType;
    }

    public String getFeedId() {
        return feedId;
    }


    public FeedChangeType getFeedChangeType() {
        return feedChangeType;
    }

    /**
     * Only these two kinds of change exist; a status made with the empty constructor has a null
     * type until setFeedChangeType is called.
     */
    public enum FeedChangeType {
        REMOVED,
        ADDED
    }
}
