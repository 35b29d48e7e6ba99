/*
 * Operations on feed tiles (comments, view counts, reactions, media URL, description, deletion and
 * post creation) that report their result through a FeedActionCallBack. The one exception is
 * deleteTileOnMediaUploadFails, which takes only a tile id.
 */
package in.mpower.getactive.mapp.android.feed.ui.offline;

import in.mpower.getactive.mapp.android.feed.firebase.enums.CreatedAs;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;

public interface FeedActions {

    /**
     * Unlike the overload below, this one also takes an existing comment tile beside the parent
     * tile.
     */
    void addTextComment(TileItem tile, TileItem comment, String commentText, CreatedAs createdAs, FeedActionCallBack callBack);

    void addTextComment(TileItem tile, String commentText, CreatedAs createdAs, FeedActionCallBack callBack);

    void updateViewCount(TileItem tile, final FeedActionCallBack callBack);

    void updateReaction(TileItem tile, final boolean dislike, final FeedActionCallBack callback);

    void updateMediaUrlForTile(TileItem tile, String url, FeedActionCallBack callBack);

    void updateTileDesc(TileItem prvTile, String tileDesc, FeedActionCallBack callBack);

    void deleteTile(TileItem tile, FeedActionCallBack callBack);

    /**
     * Takes no callback, so callers get no status or message back.
     */
    void deleteTileOnMediaUploadFails(String tileId);

    void createPost(TileItem tile, FeedActionCallBack callBack);

}
