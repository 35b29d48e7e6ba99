/*
 * Per-feed paging state that FeedFetchServiceImpl keeps across fetch rounds. It holds the cursor
 * of the last tile fetched (a score value and a tile id), how many tiles were requested and
 * served, how many of the last request count as invalid, and whether the feed is exhausted.
 * numOfTilesServed does double duty: zero means the feed is skipped next round, and any other
 * value is the size of the next request.
 */
package in.mpower.getactive.mapp.android.feed.firebase.models;

public class FeedStatus {

    private String feedId;

    private long timeStampOfLastTileFetched;

    private int numOfTilesServed;

    private int numOfTilesRequested;

    private boolean noMoreTilesToFetch;

    private String lastTileIdFetched;

    private long timeStampOfLastTileServed;

    private int invalidTilesInLastReqCount;

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public void setInvalidTilesInLastReqCount(int invalidTilesInLastReqCount) {
        this.invalidTilesInLastReqCount = invalidTilesInLastReqCount;
    }

    public void setLastTileIdFetched(String lastTileIdFetched) {
        this.lastTileIdFetched = lastTileIdFetched;
    }

    public void setNoMoreTilesToFetch(boolean noMoreTilesToFetch) {
        this.noMoreTilesToFetch = noMoreTilesToFetch;
    }

    public void setNumOfTilesRequested(int numOfTilesRequested) {
        this.numOfTilesRequested = numOfTilesRequested;
    }

    public void setNumOfTilesServed(int numOfTilesServed) {
        this.numOfTilesServed = numOfTilesServed;
    }

    public void setTimeStampOfLastTileFetched(long timeStampOfLastTileFetched) {
        this.timeStampOfLastTileFetched = timeStampOfLastTileFetched;
    }

    public void setTimeStampOfLastTileServed(long timeStampOfLastTileServed) {
        this.timeStampOfLastTileServed = timeStampOfLastTileServed;
    }

    public String getFeedId() {
        return feedId;
    }

    public long getTimeStampOfLastTileFetched() {
        return timeStampOfLastTileFetched;
    }

    public int getNumOfTilesServed() {
        return numOfTilesServed;
    }

    public int getNumOfTilesRequested() {
        return numOfTilesRequested;
    }

    public boolean isNoMoreTilesToFetch() {
        return noMoreTilesToFetch;
    }

    public String getLastTileIdFetched() {
        return lastTileIdFetched;
    }

    public long getTimeStampOfLastTileServed() {
        return timeStampOfLastTileServed;
    }

    public int getInvalidTilesInLastReqCount() {
        return invalidTilesInLastReqCount;
    }

    /**
     * -1 marks "not yet": a last-fetched timestamp of -1 means the next request is the first, and
     * served -1 is non-zero, so a new feed is fetched in its first round rather than skipped.
     */
    public FeedStatus(String feedId) {
        this.feedId = feedId;
        this.timeStampOfLastTileFetched = -1;
        this.numOfTilesServed = -1;
        this.numOfTilesRequested = -1;
        this.noMoreTilesToFetch = false;
        this.timeStampOfLastTileServed = -1;
        this.invalidTilesInLastReqCount = 0;
    }

    /**
     * Keeps the lowest positive value seen: stored 50, given 80 → stays 50; given 30 → becomes 30.
     * A stored value of zero or less, such as the initial -1, is always replaced.
     */
    public void setTimeStampOfLastTileServedWithCheck(long timeStampOfLastTileServed) {
        if(this.timeStampOfLastTileServed > 0 && this.timeStampOfLastTileServed < timeStampOfLastTileServed) {
            return;
        }
        this.timeStampOfLastTileServed = timeStampOfLastTileServed;
    }
}
