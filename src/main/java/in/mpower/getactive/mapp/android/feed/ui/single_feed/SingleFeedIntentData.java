/*
 * Immutable holder for the values passed when opening a single tile: the tile id, the comment and
 * reply ids the view model publishes as one pair, a user id and a reaction flag. Getters only;
 * nothing is validated here.
 */
package in.mpower.getactive.mapp.android.feed.ui.single_feed;

public class SingleFeedIntentData {
    private String tileId;
    private String commentId;
    private String replyId;
    private String byUserId;
    private boolean reaction;

    public SingleFeedIntentData(String tileId, String commentId, String replyId, String byUserId, boolean reaction) {
        this.tileId = tileId;
        this.commentId = commentId;
        this.replyId = replyId;
        this.byUserId = byUserId;
        this.reaction = reaction;
    }

    public String getTileId() {
        return tileId;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getReplyId() {
        return replyId;
    }

    public String getByUserId() {
        return byUserId;
    }

    public boolean isReaction() {
        return reaction;
    }
}
