/*
 * Describes one page request for a feed: the feed id, how many tiles to fetch, and an optional
 * cursor made of a timestamp plus a tile id. Whether a usable cursor is present decides the
 * firstFetch flag when the object is built.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

import in.mpower.getactive.mapp.android.common.utils.Assert;

public class FirebaseRequestParam {
    private String feedId;
    private int numOfTiles;

    private long timestamp;
    private String tileId;
    private boolean firstFetch;

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public void setFirstFetch(boolean firstFetch) {
        this.firstFetch = firstFetch;
    }

    public void setNumOfTiles(int numOfTiles) {
        this.numOfTiles = numOfTiles;
    }

    public void setTileId(String tileId) {
        this.tileId = tileId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getFeedId() {
        return feedId;
    }

    public int getNumOfTiles() {
        return numOfTiles;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTileId() {
        return tileId;
    }

    public boolean isFirstFetch() {
        return firstFetch;
    }

    /**
     * Builds a request with no cursor, so isByTimestamp is false and firstFetch is true.
     */
    public FirebaseRequestParam(String feedId, int numOfTiles) {
        this(feedId, numOfTiles, 0, null);
    }

    public FirebaseRequestParam(String feedId, int numOfTiles, long timestamp, String tileId) {
        this.feedId = feedId;
        this.numOfTiles = numOfTiles;
        this.timestamp = timestamp;
        this.tileId = tileId;
        // firstFetch is derived once here; later calls to setTimestamp or setTileId do not
        // recompute it.
        this.firstFetch = !isByTimestamp();
    }

    /**
     * Both parts of the cursor are required: a timestamp of 0 or below, or a tile id that
     * Assert.isValid rejects, means the request is not by timestamp.
     */
    public boolean isByTimestamp() {
       return timestamp > 0 && Assert.isValid(tileId);
    }
}
