/*
 * Keeps bookmarks in a string-keyed map and exposes them as a list; each Bookmark records one
 * bookmarked tile by feed id and tile id, with its own timestamps and a deleted flag. getInstance
 * builds a new bookmark from a tile's header, and BookmarkComparator orders bookmarks newest
 * first.
 */
package in.mpower.getactive.mapp.android.feed.firebase.models;

import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bookmarks {
    private Map<String, Bookmark> bookmarkMap = new HashMap<>();

    /**
     * Copies the map values into a new list in HashMap iteration order, which is undefined, so
     * sort with BookmarkComparator when order matters; an empty map gives an empty list.
     */
    public List<Bookmark> getBookmarkList() {
        List<Bookmark> bookmarkList = new ArrayList<>();
        for (Map.Entry<String, Bookmark> entry : bookmarkMap.entrySet()) {
            bookmarkList.add(entry.getValue());
        }
        return bookmarkList;
    }

    public static class BookmarkComparator implements Comparator<Bookmark> {
        @Override
        public int compare(Bookmark o1, Bookmark o2) {
            // Descending by createdAt: 200 sorts before 100. Both bookmarks need createdAt set,
            // since compareTo is called on it.
            return o2.createdAt.compareTo(o1.createdAt);
        }
    }

    public static class Bookmark implements Serializable {

        private String feedId;
        private String tileId;

        private Long createdAt;
        private Long updatedAt;
        private Long tileCreatedAt;
        private Boolean isDeleted;

        public void setCreatedAt(Long createdAt) {
            this.createdAt = createdAt;
        }

        public void setFeedId(String feedId) {
            this.feedId = feedId;
        }

        public void setIsDeleted(Boolean isDeleted) {
            this.isDeleted = isDeleted;
        }

        public void setTileCreatedAt(Long tileCreatedAt) {
            this.tileCreatedAt = tileCreatedAt;
        }

        public void setTileId(String tileId) {
            this.tileId = tileId;
        }

        public void setUpdatedAt(Long updatedAt) {
            this.updatedAt = updatedAt;
        }

        public String getFeedId() {
            return feedId;
        }

        public String getTileId() {
            return tileId;
        }

        public Long getCreatedAt() {
            return createdAt;
        }

        public Long getUpdatedAt() {
            return updatedAt;
        }

        public Boolean getIsDeleted() {
            return isDeleted;
        }

        public Long getTileCreatedAt() {
            return tileCreatedAt;
        }

        /**
         * Reads feed id, tile id and the tile's creation time from the header; createdAt and
         * updatedAt come from two separate clock reads, so they may differ by a millisecond.
         */
        public static Bookmark getInstance(TileItem tileItem) {
            Bookmark bookmark = new Bookmark();
            bookmark.feedId = tileItem.getHeader().getFeedId();
            bookmark.tileId = tileItem.getHeader().getTileId();
            bookmark.createdAt = System.currentTimeMillis();
            bookmark.updatedAt = System.currentTimeMillis();
            bookmark.isDeleted = false;
            bookmark.tileCreatedAt = tileItem.getHeader().getCreatedAt();
            return bookmark;
        }

    }

}
