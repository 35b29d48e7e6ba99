/*
 * Mutable holder for a feed's visible range: the first and last visible indices, the list of
 * TileItem entries and a start time. The indices and time default to 0 and the list starts as an
 * empty ArrayList. Setters store the values exactly as given, including a null list, and do no
 * validation.
 */
package in.mpower.getactive.mapp.android.feed.ui;

import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;

import java.util.ArrayList;
import java.util.List;

public class FeedViewObject {
    private int firstVisibleIndex;
    private int lastVisibleIndex;
    private List<TileItem> indexList;
    private long startTime;

    public FeedViewObject() {
        indexList = new ArrayList<>();
    }

    public void setFirstVisibleIndex(int firstVisibleIndex) {
        this.firstVisibleIndex = firstVisibleIndex;
    }

    public void setIndexList(List<TileItem> indexList) {
        this.indexList = indexList;
    }

    public void setLastVisibleIndex(int lastVisibleIndex) {
        this.lastVisibleIndex = lastVisibleIndex;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getFirstVisibleIndex() {
        return firstVisibleIndex;
    }

    public int getLastVisibleIndex() {
        return lastVisibleIndex;
    }

    public List<TileItem> getIndexList() {
        return indexList;
    }
}
