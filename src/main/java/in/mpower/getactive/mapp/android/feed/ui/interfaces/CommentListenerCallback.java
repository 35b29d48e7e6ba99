/*
 * Callbacks for reacting to, replying to and hiding comments, each comment addressed by its list
 * index.
 */
package in.mpower.getactive.mapp.android.feed.ui.interfaces;

import in.mpower.getactive.mapp.android.feed.firebase.enums.ReactionType;

public interface CommentListenerCallback {
    void onLikeDislike(int index, ReactionType reactionType, boolean remove);
    void onReplyComment(int index, String message);
    void actionHideCommentListener(boolean isHideCommentOrList);
}
