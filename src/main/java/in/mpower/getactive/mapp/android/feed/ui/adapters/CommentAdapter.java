/*
 * Binds a list of comment tiles to RecyclerView rows, showing each comment's author, text, avatar,
 * relative time, like state and reply count. Like and reply actions are sent back through a
 * CommentListenerCallback. At most one Firebase child listener at a time watches the newest reply
 * under a comment and inflates it into that row's reply container. The query, listener and target
 * holder are kept in adapter fields so the listener can be swapped or detached. Replies shown
 * inline are liked directly through FeedActions, and their liked state is kept as a view tag. The
 * inline reply flow needs an order: a Reply tap records the holder and tile id, and a later
 * updateLatestReply call attaches the listener for them.
 */
package in.mpower.getactive.mapp.android.feed.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.views.CircleImageView;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.firebase.enums.ReactionType;
import in.mpower.getactive.mapp.android.feed.ui.AllRepliesActivity;
import in.mpower.getactive.mapp.android.feed.ui.interfaces.CommentListenerCallback;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.model.UserReacted;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedActions;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedFactory;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedUtil;
import in.mpower.getactive.mapp.android.feed.utils.DateTimeUtil;

import java.util.List;
import java.util.Map;

public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CustomViewHolder> {

    private static final String TAG = CommentAdapter.class.getSimpleName();
    /**
     * The caller's list, read by position and never modified here; its size is the item count.
     */
    private List<TileItem> _commentList;
    private Context _context;
    private CommentListenerCallback _commentListenerCallback;
    private DisplayImageOptions options;
    private TileItem rootTile;
    /**
     * Obtained once from FeedFactory and used only for likes on inline replies.
     */
    private final FeedActions feedActions;
    /**
     * Set together with replyTileId when Reply is tapped, and read by updateLatestReply; both stay
     * null until the first tap.
     */
    private CustomViewHolder customViewHolder;
    private String replyTileId;
    private boolean  isReplyVisible;
    /**
     * These three fields describe the single live newest-reply listener. They are all set in
     * addListenerOnCommentTile and all cleared in removeReplyListener. The holder field lets
     * onBindViewHolder detach the listener when its row is rebound to another comment.
     */
    private Query replyQuery;
    private ChildEventListener replyListener;
    private CustomViewHolder replyListenerHolder;

    public CommentAdapter(List<TileItem> _commentList, Context _context, CommentListenerCallback adapterCallback, TileItem rootTile) {
        this._commentList = _commentList;
        this._context = _context;
        this.rootTile = rootTile;
        this._commentListenerCallback = adapterCallback;
        // Avatars are cached both in memory and on disk; the same options serve holder avatars and
        // inline reply avatars.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        this.feedActions = FeedFactory.getFeedAction();
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(_context).inflate(R.layout.comment_item, parent, false);
        return new CustomViewHolder(view);
    }

    /**
     * Clears the container and detaches any earlier listener first, so only one listener exists
     * adapter-wide and no stale reply views remain. It then tags the container with the tile id so
     * onBindViewHolder can tell whose reply is shown.
     */
    private void addListenerOnCommentTile(final CustomViewHolder viewHolder, String tileId){
        viewHolder.llReplyParentContainer.removeAllViews();
        removeReplyListener();
        viewHolder.llReplyParentContainer.setTag(R.id.llReplyContainer, tileId);
        replyListenerHolder = viewHolder;
        // Watches feed/<tileId>/tiles ordered by header/createdAt and limited to the last one.
        // Firebase fires onChildAdded for the current newest reply when the listener attaches, and
        // again when a newer reply enters that window.
        replyQuery = FirebaseDatabase.getInstance().getReference().child("feed")
                .child(tileId).child("tiles")
                .orderByChild("header/createdAt")
                .limitToLast(1);
        replyListener = replyQuery
                .addChildEventListener(new ChildEventListener() {
                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                        // Each added child appends one reply view. The container is emptied only
                        // on reattach or on rebind to another comment. Changes, removals, moves
                        // and cancellation are not handled.
                        viewHolder.llReplyParentContainer.setVisibility(View.VISIBLE);
                        renderDynamicReply(viewHolder, dataSnapshot.getValue(TileItem.class), 0);
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Detaches the newest-reply listener; the screen calls this when it is destroyed.
     */
    public void removeReplyListener() {
        // When nothing is attached, this only resets the three fields to null.
        if (replyQuery != null && replyListener != null) {
            replyQuery.removeEventListener(replyListener);
        }
        replyQuery = null;
        replyListener = null;
        replyListenerHolder = null;
    }

    /**
     * Does nothing until a Reply tap has stored a holder and tile id. After that, each call
     * reattaches, which empties the container and renders the newest reply again.
     */
    public void updateLatestReply() {
        if (customViewHolder != null && replyTileId != null) {
            addListenerOnCommentTile(customViewHolder, replyTileId);
        }
    }

    /**
     * Inflates reply_item against the container without attaching it, fills it, then adds it with
     * full width and wrapped height.
     */
    private void renderDynamicReply(CustomViewHolder viewHolder, final TileItem tileItem, int i) {
        LayoutInflater inflater = LayoutInflater.from(_context);
        final View replyView = inflater.inflate(R.layout.reply_item, viewHolder.llReplyParentContainer, false);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The avatar bitmap is loaded by callback into this reply view's own image. Without a URL
        // the layout's default image stays.
        if (tileItem.getHeader().getCreatedBy().getImageUrl() != null) {
            ImageLoader.getInstance().loadImage(CommonUtil.validateImageUrl(tileItem.getHeader().getCreatedBy().getImageUrl()),
                    options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            ImageView imageView = (ImageView) replyView.findViewById(R.id.ivProfile);
                            imageView.setImageBitmap(loadedImage);
                        }
                    });
        }
        // Each reply view holds its own liked state as a tag.
        // actionLikedCommentReply toggles against this tag, not against the tile.
        if (isLiked(tileItem)) {
            replyView.setTag(R.id.tvLiked, true);
            ((TextView) replyView.findViewById(R.id.tvLiked)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_12, 0, 0, 0);
        } else {
            replyView.setTag(R.id.tvLiked, false);
            ((TextView) replyView.findViewById(R.id.tvLiked)).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.like_icon_small, 0, 0, 0);
        }
        ((TextView) replyView.findViewById(R.id.tvTimeCreated)).setText(DateTimeUtil.getTimeAgo(DateTimeUtil.getTimeInDate(tileItem.getHeader().getCreatedAt())));
        ((TextView) replyView.findViewById(R.id.tvLiked)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionLikedCommentReply(replyView, tileItem);
            }
        });

        ((TextView) replyView.findViewById(R.id.tvLikeText)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionLikedCommentReply(replyView, tileItem);
            }
        });
        ((TextView) replyView.findViewById(R.id.tvUserNameReply)).setText(tileItem.getHeader().getCreatedBy().getName());
        ((TextView) replyView.findViewById(R.id.tvReplyDescription)).setText(tileItem.getTileData().getText());
        // Null reactions count as 0. tvLikeCount always ends up holding an integer, which
        // actionLikedCommentReply later parses.
        if (tileItem.getSocial().getReactions() != null) {
            displayReplyLike(replyView, tileItem.getSocial().getReactions().getTotalCount());
        } else {
            displayReplyLike(replyView, 0);
        }
        viewHolder.llReplyParentContainer.addView(replyView, layoutParams);
    }

    /**
     * Toggles optimistically against the view's tag: it parses the shown count, adds or subtracts
     * one, sends the reaction, then flips the tag and icon. Example: shown "3" with tag true gives
     * 2, sends an unlike, and sets the tag to false. Shown "0" with tag false gives 1 and sends a
     * like.
     */
    private void actionLikedCommentReply(View replyView, TileItem tileItem) {
        if (Boolean.TRUE.equals(replyView.getTag(R.id.tvLiked))) {
            int likeCount;
            likeCount = Integer.parseInt(((TextView) replyView.findViewById(R.id.tvLikeCount)).getText().toString()) - 1;
            displayReplyLike(replyView, likeCount);
            updateReplyReaction(tileItem, false);
            replyView.setTag(R.id.tvLiked, false);
            ((TextView) replyView.findViewById(R.id.tvLiked)).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.like_icon_small, 0, 0, 0);
        } else {
            int likeCount = Integer.parseInt(((TextView) replyView.findViewById(R.id.tvLikeCount)).getText().toString()) + 1;
            displayReplyLike(replyView, likeCount);
            updateReplyReaction(tileItem, true);
            replyView.setTag(R.id.tvLiked, true);
            ((TextView) replyView.findViewById(R.id.tvLiked)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_12, 0, 0, 0);
        }
    }

    /**
     * Any count below 1, negatives included, hides the field but writes "0" so the next parse
     * succeeds. For example, 5 shows "5".
     */
    private void displayReplyLike(View replyView, int likeCount) {
        if (likeCount < 1) {
            ((TextView) replyView.findViewById(R.id.tvLikeCount)).setVisibility(View.INVISIBLE);
            ((TextView) replyView.findViewById(R.id.tvLikeCount)).setText("" + 0);
        } else {
            ((TextView) replyView.findViewById(R.id.tvLikeCount)).setVisibility(View.VISIBLE);
            ((TextView) replyView.findViewById(R.id.tvLikeCount)).setText("" + likeCount);
        }
    }

    /**
     * Passes no callback, so the outcome of the update is not observed here.
     */
    private void updateReplyReaction(TileItem tileItem, boolean isLike) {
        feedActions.updateReaction(tileItem, isLike, null);
    }

    /**
     * A null entry returns early and leaves the holder showing whatever it last bound.
     */
    @Override
    public void onBindViewHolder(final CustomViewHolder viewHolder, final int i) {
        final TileItem tileItem = _commentList.get(i);
        if (tileItem == null) return;
        viewHolder.tvUserName.setText(_commentList.get(i).getHeader().getCreatedBy().getName());
        viewHolder.tvUserComment.setText(_commentList.get(i).getTileData().getText());
        if (isLiked(tileItem)) {
            viewHolder.tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_12, 0, 0, 0);
        } else {
            viewHolder.tvLike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.like_icon_small, 0, 0, 0);
        }
        // With a URL, displayImage replaces the holder's image. Without one, any pending load is
        // cancelled so a recycled holder does not later receive the previous comment's avatar, and
        // the default icon is set.
        if (tileItem.getHeader().getCreatedBy().getImageUrl() != null) {
            ImageLoader.getInstance().displayImage(CommonUtil.validateImageUrl(tileItem.getHeader().getCreatedBy().getImageUrl()),
                    viewHolder.ivProfile, options);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(viewHolder.ivProfile);
            viewHolder.ivProfile.setImageResource(R.drawable.ic_account_circle);
        }
        viewHolder.tvTimeCreated.setText(DateTimeUtil.getTimeAgo(DateTimeUtil.getTimeInDate(tileItem.getHeader().getCreatedAt())));
        displayReactions(viewHolder, tileItem);
        // If the holder was recycled for a different comment, the inline reply views and the tag
        // are removed. If the live listener targets this holder, it is detached so later replies
        // are not appended to another comment's row. Rebinding the same comment keeps its reply.
        Object shownReplyTileId = viewHolder.llReplyParentContainer.getTag(R.id.llReplyContainer);
        if (shownReplyTileId == null || !shownReplyTileId.equals(tileItem.getHeader().getTileId())) {
            viewHolder.llReplyParentContainer.removeAllViews();
            viewHolder.llReplyParentContainer.setTag(R.id.llReplyContainer, null);
            if (viewHolder == replyListenerHolder) {
                removeReplyListener();
            }
        }
        // The like and heart listeners capture the position and tile from this bind.
        viewHolder.tvLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionLikedComment(tileItem, viewHolder, i);
            }
        });

        viewHolder.tvHeart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionLikedComment(tileItem, viewHolder, i);
            }
        });

        // Records the holder and tile id for updateLatestReply, then reports the position with
        // empty text. btnSend reports the typed text instead.
        viewHolder.tvReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customViewHolder = viewHolder;
                replyTileId = tileItem.getHeader().getTileId();
                _commentListenerCallback.onReplyComment(i, "");
            }
        });

        viewHolder.btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String comment = viewHolder.etReply.getText().toString().trim();
                // Whitespace-only input returns early without clearing the field. Otherwise the
                // field is cleared before the callback runs.
                if (comment.length() == 0) return;
                viewHolder.etReply.setText("");
                _commentListenerCallback.onReplyComment(i, comment);
            }
        });

        // Null comments or a count of 0 make the label INVISIBLE, so it keeps its space. A count
        // of 1 uses the singular string, as in "1 " + replyone. A count of 5 gives "5 " + replies.
        if (tileItem.getSocial().getComments() != null) {
            if (tileItem.getSocial().getComments().getCount() > 0) {
                viewHolder.tvViewReply.setVisibility(View.VISIBLE);
                if (tileItem.getSocial().getComments().getCount() == 1) {
                    viewHolder.tvViewReply.setText(tileItem.getSocial().getComments().getCount() + " " + _context.getResources().getString(R.string.replyone));
                } else {
                    viewHolder.tvViewReply.setText(tileItem.getSocial().getComments().getCount() + " " + _context.getResources().getString(R.string.replies));
                }
            } else {
                viewHolder.tvViewReply.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.tvViewReply.setVisibility(View.INVISIBLE);
        }


        viewHolder.tvViewReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full reply list, passing the root tile, this comment tile and its id
                // as extras.
                _context.startActivity(new Intent(_context, AllRepliesActivity.class).putExtra("root", rootTile).putExtra("object", tileItem).putExtra("tileId", tileItem.getHeader().getTileId()));
            }
        });

    }

    /**
     * Decides from the tile's current reaction map, sets the icon to the new state, and reports
     * the position with LIKE and the new liked flag. The count is redrawn from the tile as it
     * stands before the callback runs.
     */
    private void actionLikedComment(TileItem tileItem, CustomViewHolder viewHolder, int i) {
        if (isLiked(tileItem)) {
            displayReactions(viewHolder, tileItem);
            viewHolder.tvLike.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.like_icon_small, 0, 0, 0);
            _commentListenerCallback.onLikeDislike(i, ReactionType.LIKE, false);
        } else {
            displayReactions(viewHolder, tileItem);
            viewHolder.tvLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_12, 0, 0, 0);
            _commentListenerCallback.onLikeDislike(i, ReactionType.LIKE, true);
        }
    }


    /**
     * True only when reactions and the user reaction map both exist and the map contains the
     * logged-in user's encoded id.
     */
    private boolean isLiked(TileItem tileItem) {
        if (tileItem.getSocial().getReactions() == null) return false;
        if (tileItem.getSocial().getReactions().getUserReactionMap() == null) return false;
        Map<String, UserReacted> userReactionMap = tileItem.getSocial().getReactions().getUserReactionMap();
        if (userReactionMap != null) {
            return userReactionMap.containsKey(FeedUtil.getDefaultInstance().getEncodedId(AuthManager.getInstance().getCurrentLoggedInUser()));
        }
        return false;
    }

    /**
     * Null reactions and a total of 0 show an empty string, and any other total shows the number.
     */
    private void displayReactions(CustomViewHolder viewHolder, TileItem tileItem) {
        // Clearing the text here, rather than just returning, keeps a recycled holder from showing
        // the previous comment's count.
        if (tileItem.getSocial().getReactions() == null) {
            viewHolder.tvLikeCount.setText("");
            return;
        }
        if (tileItem.getSocial().getReactions().getTotalCount() == 0) {
            viewHolder.tvLikeCount.setText("");
        } else if (tileItem.getSocial().getReactions().getTotalCount() < 2) {
            viewHolder.tvLikeCount.setText("" + tileItem.getSocial().getReactions().getTotalCount());
        } else {
            viewHolder.tvLikeCount.setText("" + tileItem.getSocial().getReactions().getTotalCount());
        }

    }

    /**
     * Reads the shared list's size, so whoever changes the list must notify the adapter.
     */
    @Override
    public int getItemCount() {
        return _commentList.size();
    }

    /**
     * Caches the comment_item views. The llReplyParentContainer tag holds the id of the tile whose
     * reply is currently shown.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder {
        private TextView tvUserName;
        private TextView tvUserComment;
        private TextView tvLike;
        private TextView tvReply;
        private Button btnSend;
        private EditText etReply;
        private RelativeLayout rlReplyContainer;
        private TextView tvViewReply;
        private LinearLayout llReplyParentContainer;
        private TextView tvLikeCount;
        private ProgressBar progressBar;
        private CircleImageView ivProfile;
        private TextView tvHeart;
        private TextView tvTimeCreated;

        public CustomViewHolder(View view) {
            super(view);
            tvLike = (TextView) view.findViewById(R.id.tvLiked);
            tvUserComment = (TextView) view.findViewById(R.id.tvDescription);
            tvUserName = (TextView) view.findViewById(R.id.tvUserName);
            tvReply = (TextView) view.findViewById(R.id.tvReply);
            rlReplyContainer = (RelativeLayout) view.findViewById(R.id.rlReply);
            btnSend = (Button) view.findViewById(R.id.btnSend);
            etReply = (EditText) view.findViewById(R.id.etComment);
            tvViewReply = (TextView) view.findViewById(R.id.tvViewReply);
            llReplyParentContainer = (LinearLayout) view.findViewById(R.id.llReplyContainer);
            tvLikeCount = (TextView) view.findViewById(R.id.tvLikeCount);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_indicator);
            ivProfile = (CircleImageView) view.findViewById(R.id.ivProfile);
            tvHeart = (TextView) view.findViewById(R.id.tvHeart);
            tvTimeCreated = (TextView) view.findViewById(R.id.tvTimeCreated);
        }
    }
}
