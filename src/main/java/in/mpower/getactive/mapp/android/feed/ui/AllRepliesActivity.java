/*
 * Shows one comment at the top of the screen and lists its replies live below it, letting the user
 * reply to the comment or like it. onCreate calls initViews first, because it reads the comment,
 * the root tile and the reply list that the later steps use. initRepliesRef then attaches this
 * activity as a child listener on the comment's tile node, and setRepliesList binds the adapter
 * that onChildAdded and onChildChanged update. Likes and replies are sent through FeedActions,
 * while the on-screen counts change locally at once. The listener is detached in onDestroy.
 */
package in.mpower.getactive.mapp.android.feed.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.views.CircleImageView;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.firebase.enums.CreatedAs;
import in.mpower.getactive.mapp.android.feed.ui.adapters.RepliesAdapter;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedActions;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedFactory;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedUtil;
import in.mpower.getactive.mapp.android.feed.utils.DateTimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Displays all the replies of this comment
 */
public class AllRepliesActivity extends AppCompatActivity implements ChildEventListener, View.OnClickListener {

    /**
     * The comment being replied to, read from the 'object' extra; when it is null, the top area
     * stays blank but replies can still load.
     */
    private TileItem commentItem;
    private RecyclerView rvReplies;
    private List<TileItem> repliesList;
    private RepliesAdapter repliesAdapter;
    private boolean isReplyVisible = false;
    private Toolbar toolbar;
    /**
     * Local reply count, seeded from the comment's social data and raised by one per sent reply;
     * incoming replies do not change it.
     */
    private int repliesCount = 0;
    /**
     * Local like count shown next to the like button; each tap changes it by one.
     */
    private int reactionCount = 0;
    private String TAG = AllRepliesActivity.class.getSimpleName();
    private RelativeLayout rlReplyContainer;
    /**
     * Whether the current user has reacted to the comment; it picks the icon and the direction of
     * the next toggle.
     */
    private boolean isCommentLiked = false;
    private ProgressBar progressBar;
    /**
     * Top-level tile holding the comment, read from the 'root' extra and passed along when a reply
     * is posted.
     */
    private TileItem rootTile;
    private FeedActions feedActions;
    /**
     * Id of the node under feed whose tiles are the replies, read from the 'tileId' extra.
     */
    private String tileID;
    /**
     * Kept so that onDestroy can remove the child listener from the same query it was added to.
     */
    private Query queryRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_all_replies);
        initViews();
        setToolBar();
        initRepliesRef();
        // onChildAdded uses the repliesAdapter created here, so this call must stay in onCreate,
        // ahead of any reply callback being handled.
        setRepliesList();
        setReplyContainer();
    }

    /**
     * Shows the soft keyboard
     */
    private void showKeyBoard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);

    }

    /**
     * Uses the reply field's window token to close the keyboard after a reply is sent.
     */
    private void hideKeyBoard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((EditText) findViewById(R.id.etCommentReply)).getWindowToken(), 0);
    }

    /**
     * Sets click listener on the bottom reply text view
     */
    private void setReplyContainer() {
        ((TextView) findViewById(R.id.tvReply)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showKeyBoard();
                ((EditText) findViewById(R.id.etCommentReply)).requestFocus();

            }
        });
    }

    private void initRepliesRef() {
        tileID = getIntent().getStringExtra("tileId");
        // Replies are the children of feed/<tileId>/tiles ordered by their header's createdAt, so
        // the initial onChildAdded calls arrive oldest first and appending keeps that order.
        queryRef = FirebaseDatabase.getInstance().getReference().child("feed").child(tileID).child("tiles").orderByChild("header/createdAt");
        queryRef.keepSynced(true);
        queryRef.addChildEventListener(this);
        // Value events fire after the initial child events, so this one-shot read hides the
        // spinner even when there are no replies and onChildAdded never runs; it also hides it
        // when the read is cancelled.
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sets an adapter for all the replies
     */
    private void setRepliesList() {
        repliesAdapter = new RepliesAdapter(this, repliesList);
        rvReplies.setHasFixedSize(true);
        rvReplies.setNestedScrollingEnabled(false);
        rvReplies.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvReplies.setAdapter(repliesAdapter);

    }

    private void initViews() {
        ((ImageView) findViewById(R.id.btnSendReply)).setOnClickListener(this);
        // The spinner is shown from the start and brought in front of the other views; the
        // database callbacks hide it.
        progressBar = (ProgressBar) findViewById(R.id.progress_indicator);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.bringToFront();
        feedActions = FeedFactory.getFeedAction();
        // Both extras are cast from Serializable, and a missing extra gives null.
        commentItem = (TileItem) getIntent().getSerializableExtra("object");
        rootTile = (TileItem) getIntent().getSerializableExtra("root");
        // This same list object is passed to the adapter in setRepliesList and changed in place by
        // the child callbacks.
        repliesList = new ArrayList<>();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        rvReplies = (RecyclerView) findViewById(R.id.rvReplies);
        rlReplyContainer = (RelativeLayout) findViewById(R.id.rlReply);
        ((Button) findViewById(R.id.btnSend)).setOnClickListener(this);
        ((TextView) findViewById(R.id.tvLiked)).setOnClickListener(this);
        setTopComment();
    }

    /**
     * Sets the default parent comment
     */
    private void setTopComment() {
        // Without a comment extra, nothing at the top is filled in and both counts stay 0.
        if (commentItem == null) return;
        ((TextView) findViewById(R.id.tvTimeCreated)).setText(DateTimeUtil.getTimeAgo(DateTimeUtil.getTimeInDate(commentItem.getHeader().getCreatedAt())));
        ((TextView) findViewById(R.id.tvUserName)).setText(commentItem.getHeader().getCreatedBy().getName());
        ((TextView) findViewById(R.id.tvDescription)).setText(commentItem.getTileData().getText());
        ImageLoader.getInstance().loadImage(CommonUtil.validateImageUrl(commentItem.getHeader().getCreatedBy().getImageUrl()), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ((CircleImageView) AllRepliesActivity.this.findViewById(R.id.ivProfile)).setImageBitmap(loadedImage);
            }
        });
        // The like count is set only when reactions exist; otherwise it stays 0 and the count text
        // is left as laid out.
        if (commentItem.getSocial() != null && commentItem.getSocial().getReactions() != null) {
            reactionCount = commentItem.getSocial().getReactions().getTotalCount();
            setReactionsCount();
        }
        isCommentLiked = isLiked(commentItem);
        setReaction();
        // The reply count stays 0 unless the comment carries a positive count.
        if (commentItem.getSocial() != null && commentItem.getSocial().getComments() != null && commentItem.getSocial().getComments().getCount() > 0) {
            repliesCount = commentItem.getSocial().getComments().getCount();
        }
        setReplies();
    }

    private void setReactionsCount() {
        // Only a positive count is written; for example, 3 shows '3', while 0 shows an empty text.
        if (reactionCount > 0) {
            ((TextView) findViewById(R.id.tvLikeCount)).setText("" + reactionCount);
        } else {
            ((TextView) findViewById(R.id.tvLikeCount)).setText("");
        }
    }

    private void setReaction(){
        // The filled like icon marks a comment the current user has reacted to.
        if (isCommentLiked){
            ((TextView) findViewById(R.id.tvLiked)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_12, 0, 0, 0);
        }else {
            ((TextView) findViewById(R.id.tvLiked)).setCompoundDrawablesWithIntrinsicBounds(
                    R.mipmap.like_icon_small, 0, 0, 0);
        }
    }

    /**
     * Sets the replies count text, which is kept invisible
     */
    private void setReplies() {
        ((TextView) findViewById(R.id.tvViewReply)).setVisibility(View.INVISIBLE);
        // Counts below 2, including 0, use the singular string: 0 gives '0 ' followed by
        // R.string.replyone, and 5 gives '5 ' followed by R.string.replies.
        if (repliesCount < 2) {
            ((TextView) findViewById(R.id.tvViewReply)).setText(repliesCount + " " + getResources().getString(R.string.replyone));
        } else {
            ((TextView) findViewById(R.id.tvViewReply)).setText(repliesCount + " " + getResources().getString(R.string.replies));
        }
    }

    /**
     * The comment counts as liked when the reaction map holds a key equal to the user's id encoded
     * by FeedUtil; missing social data, reactions or map all mean not liked.
     */
    private boolean isLiked(TileItem commentItem) {
        if (commentItem.getSocial() == null || commentItem.getSocial().getReactions() == null) {
            return false;
        }
        if (commentItem.getSocial().getReactions().getUserReactionMap() == null) {
            return false;
        }
        Map reactionMap = commentItem.getSocial().getReactions().getUserReactionMap();
        return reactionMap != null && reactionMap.containsKey(FeedUtil.getDefaultInstance().getEncodedId(AuthManager.getInstance().getCurrentLoggedInUser()));
    }

    private void setToolBar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        // The title is passed as HTML so that the font tag applies its white colour.
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + "Replies" + "</font>"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the child listener from the same query stops reply callbacks once the views are
        // gone; the one-shot value listener has already removed itself after firing.
        if (queryRef != null) {
            queryRef.removeEventListener(this);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its custom fonts to this activity's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        if (dataSnapshot == null) {
            return;
        }
        boolean isTilePresent = false;
        // A reply already in the list is matched by its header tileId, ignoring case, so it is not
        // added twice; the adapter is notified either way.
        TileItem replyItem = dataSnapshot.getValue(TileItem.class);

        for (TileItem item : repliesList) {
            if (item.getHeader().getTileId().equalsIgnoreCase(replyItem.getHeader().getTileId())) {
                isTilePresent = true;
            }
        }
        if (!isTilePresent) {
            repliesList.add(replyItem);
        }

        // The whole list is refreshed rather than one inserted row, and the spinner is hidden once
        // any reply arrives.
        repliesAdapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
        // The changed reply is found by its header tileId rather than by the snapshot key; the key
        // is used only in the log message when there is no match.
        TileItem tileItem = dataSnapshot.getValue(TileItem.class);
        String tileId = dataSnapshot.getKey();
        int index = -1;

        for (int pos = 0; pos < repliesList.size(); pos++) {
            TileItem temp = repliesList.get(pos);
            if (temp.getHeader().getTileId().equalsIgnoreCase(tileItem.getHeader().getTileId())) {
                index = pos;
                break;
            }
        }

        if (index > -1) {
            // Replace with the new data
            repliesList.set(index, tileItem);

            // Update the RecyclerView
            repliesAdapter.notifyItemChanged(index);
        } else {
            GALogger.w("RepliesActivity", "onChildChanged:unknown_child:" + tileId);
        }
        progressBar.setVisibility(View.GONE);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home arrow finishes the activity, yet true is returned for every item, so no
        // item is passed on to other handlers.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    //Listens to all click events
    @Override
    public void onClick(View view) {
        // Both send buttons post the reply in the same way, and the like text toggles the
        // reaction.
        int viewId = view.getId();
        if (viewId == R.id.btnSend) {
            submitReply();
        }
        if (viewId == R.id.btnSendReply) {
            submitReply();
        }
        if (viewId == R.id.tvLiked) {
            userReacted();
        }
    }

    /**
     * user reacts to the comment
     */
    private void userReacted() {
        // The toggle is applied locally first. For example, a liked comment with 3 reactions
        // becomes not liked with 2, and that new state is what updateReaction receives.
        if(isCommentLiked){
            reactionCount = reactionCount - 1;
            isCommentLiked = false;
        }else {
            reactionCount = reactionCount + 1;
            isCommentLiked = true;
        }
        feedActions.updateReaction(commentItem, isCommentLiked, null);
        setReaction();
        setReactionsCount();

    }

    /**
     * Submits the typed reply to this comment through the feed actions
     */
    private void submitReply() {
        String reply = ((EditText) findViewById(R.id.etCommentReply)).getText().toString().trim();
        // The text is trimmed first, so input made only of spaces counts as empty and shows the
        // error instead of being sent.
        if (reply.length() == 0) {
            ((EditText) findViewById(R.id.etCommentReply)).setError("Can't be empty.");
            return;
        }
        ((EditText) findViewById(R.id.etCommentReply)).setText("");
        // The field is already cleared at this point; the reply is posted as a REPLY, carrying
        // both the comment and its root tile.
        feedActions.addTextComment(commentItem, rootTile, reply, CreatedAs.REPLY, null);
        hideKeyBoard();
        // The count is raised locally without waiting for any result from addTextComment.
        repliesCount = repliesCount+1;
        setReplies();
        rvReplies.scrollToPosition(repliesAdapter.getItemCount());
    }



}
