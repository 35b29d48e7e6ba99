/*
 * Shows the comments on a tile passed in the "object" extra and lets the user post comments or
 * replies to it. Setup reads the tile, registers this activity as a Firebase child listener on
 * feed/<tileId>/tiles ordered by header/createdAt, and binds _commentList to a CommentAdapter. The
 * child callbacks add, replace or remove list entries matched by their header tileId, then refresh
 * the adapter and hide the spinner. Likes and sends go through FeedActions, and tapping reply on a
 * row switches the next send into reply mode. onDestroy passes this listener to
 * removeEventListener on the reference and clears the adapter's reply listener.
 */
package in.mpower.getactive.mapp.android.feed.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.firebase.enums.CreatedAs;
import in.mpower.getactive.mapp.android.feed.firebase.enums.ReactionType;
import in.mpower.getactive.mapp.android.feed.ui.adapters.CommentAdapter;
import in.mpower.getactive.mapp.android.feed.ui.interfaces.CommentListenerCallback;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedActions;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedFactory;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TileDetailsActivity extends AppCompatActivity implements View.OnClickListener, CommentListenerCallback, ChildEventListener {
    private static final String TAG = "TileDetailsActivity";

    private Toolbar toolbar;

    private RecyclerView rvComment;
    private String _tileId;

    private CommentAdapter _commentAdapter;
    /**
     * Backing list for CommentAdapter. The positions in adapter callbacks index straight into it.
     */
    private List<TileItem> _commentList;
    private DatabaseReference commentDbRef;

    /**
     * commentItem is the reply target chosen in onReplyComment.
     */
    private TileItem tileItem, commentItem;
    private EditText _commentText;
    private ConstraintLayout _commentLayout;

    private FeedActions feedActions;
    /**
     * True from onReplyComment until the next successful send.
     */
    private boolean isReplyOrComment = false;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tile_details);
        // initialize must run first, because it assigns the toolbar field that setToolBar hands to
        // the action bar.
        initialize();
        setToolBar();
    }

    private void setToolBar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>Comments</font>"));

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initialize() {
        feedActions = FeedFactory.getFeedAction();
        initiView();
        initInitialData();
        // The adapter has to exist before any child callback runs, since each callback notifies
        // it.
        setCommentList();
    }


    private void initiView() {
        // The caller must supply "object"; if it is missing, tileItem is null and the next check
        // throws.
        tileItem = (TileItem) getIntent().getSerializableExtra("object");
        progressBar = findViewById(R.id.progress_indicator);
        // The spinner is shown only when the tile reports at least one comment, because with none
        // no onChildAdded would arrive to hide it.
        if (tileItem.getSocial() != null && tileItem.getSocial().getComments() != null && tileItem.getSocial().getComments().getCount() > 0) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
        }
        toolbar = findViewById(R.id.toolbar);
        rvComment = findViewById(R.id.rvComment);
        _commentList = new ArrayList<>();
        _commentText = findViewById(R.id.etComment);
        _commentLayout = findViewById(R.id.rlComment);
        findViewById(R.id.btnSend).setOnClickListener(this);
        findViewById(R.id.btnSend).setVisibility(View.VISIBLE);

    }

    private void setCommentList() {
        _commentAdapter = new CommentAdapter(_commentList, this, this, tileItem);
        rvComment.setHasFixedSize(true);
        rvComment.setNestedScrollingEnabled(false);
        rvComment.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvComment.setAdapter(_commentAdapter);
        rvComment.smoothScrollToPosition(0);
    }

    private void initInitialData() {
        _tileId = tileItem.getHeader().getTileId();
        commentDbRef = FirebaseDatabase.getInstance().getReference().child("feed").child(_tileId).child("tiles");
        // Ordering by header/createdAt makes onChildAdded deliver comments oldest first, so
        // appending keeps them in time order.
        Query commentList = commentDbRef.orderByChild("header/createdAt");
        commentList.addChildEventListener(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Called after finish so this exit animation replaces the default one.
            overridePendingTransition(R.anim.stay, R.anim.slide_in_up);
        }
        // Every menu item is reported as handled, but only the home button acts.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tile_edit_delete, menu);
        return menu != null;
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnSend) {
            // Input is trimmed, so text of only spaces is rejected like empty text.
            String text = _commentText.getText().toString().trim();
            if (text.length() == 0) {
                _commentText.setError("Can't be empty");
                return;
            }

            // Posting as a reply needs both reply mode, set by onReplyComment and ended once the
            // reply is sent, and a chosen comment. Otherwise the text is posted as a top-level
            // comment on the tile.
            if (isReplyOrComment && commentItem != null) {
                feedActions.addTextComment(commentItem, tileItem, text, CreatedAs.REPLY, null);
                _commentAdapter.updateLatestReply();
                isReplyOrComment = false;
                // Restores the hint that onReplyComment replaced with "Reply to …".
                _commentText.setHint("Write a comment");
            } else {
                feedActions.addTextComment(tileItem, text, CreatedAs.COMMENT, null);
            }
            _commentText.setText("");
            hideKeyBoard();
            rvComment.scrollToPosition(_commentAdapter.getItemCount());
        }
    }

    private void showKeyBoard() {
        _commentText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInputFromWindow(_commentLayout.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_commentLayout.getWindowToken(), 0);
    }

    @Override
    public void onLikeDislike(int position, ReactionType type, boolean isLike) {
        // position must be a valid index into _commentList.
        feedActions.updateReaction(_commentList.get(position), isLike, null);
    }

    @Override
    public void onReplyComment(int position, String replyStr) {
        _commentText.requestFocus();
        showKeyBoard();
        isReplyOrComment = true;
        commentItem = _commentList.get(position);
        if (commentItem != null && commentItem.getHeader() != null && commentItem.getHeader().getCreatedBy() != null) {
            // A creator named X gives the hint "Reply to X". Without a creator the previous hint
            // stays, but reply mode is still on.
            _commentText.setHint("Reply to " + commentItem.getHeader().getCreatedBy().getName());
        }
    }

    @Override
    public void actionHideCommentListener(boolean isHide) {

    }

    @Override
    public void onChildAdded(DataSnapshot snapshot, String previousChildName) {
        if (snapshot == null)
            return;

        boolean available = false;
        // Matching uses the header tileId, ignoring case, so an item whose id is "A" is treated as
        // already present when the list holds "a".
        TileItem item = snapshot.getValue(TileItem.class);
        for (TileItem commentItem : _commentList) {
            if (commentItem.getHeader().getTileId().equalsIgnoreCase(item.getHeader().getTileId())) {
                available = true;
            }
        }
        if (!available)
            _commentList.add(item);
        // The whole list is refreshed even when the item was a duplicate and nothing was added.
        _commentAdapter.notifyDataSetChanged();
        hideProgress();
    }

    @Override
    public void onChildChanged(DataSnapshot snapshot, String previousChildName) {
        // A comment has changed
        TileItem newComment = snapshot.getValue(TileItem.class);
        String commentKey = snapshot.getKey();

        // Stays -1 when no entry has the changed comment's tileId. That case is logged with the
        // snapshot key and the list is left unchanged.
        int commentIndex = -1;
        for (int i = 0; i < _commentList.size(); i++) {
            if (_commentList.get(i).getHeader().getTileId().equalsIgnoreCase(newComment.getHeader().getTileId())) {
                commentIndex = i;
                break;
            }
        }

        if (commentIndex > -1) {
            // Replace with the new data
            _commentList.set(commentIndex, newComment);
            // Update the RecyclerView
            _commentAdapter.notifyItemChanged(commentIndex);
        } else {
            GALogger.w(TAG, "onChildChanged:unknown_child:" + commentKey);
        }
        hideProgress();
    }

    @Override
    public void onChildRemoved(DataSnapshot snapshot) {
        TileItem removedComment = snapshot.getValue(TileItem.class);
        for (int i = 0; i < _commentList.size(); i++) {
            if (_commentList.get(i).getHeader().getTileId().equalsIgnoreCase(removedComment.getHeader().getTileId())) {
                _commentList.remove(i);
                _commentAdapter.notifyDataSetChanged();
                // Stopping at the first match is needed because the list has just shrunk under the
                // loop index.
                break;
            }
        }
        hideProgress();
    }

    @Override
    public void onChildMoved(DataSnapshot snapshot, String previousChildName) {
        // Only the spinner changes; entries are not reordered to follow the move.
        hideProgress();
    }

    @Override
    public void onCancelled(DatabaseError error) {
        // Only the spinner is hidden. Comments already loaded stay, and no error is shown.
        hideProgress();
    }

    /**
     * Every Firebase callback calls this, so the first event of any kind ends the loading state.
     */
    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (commentDbRef != null) {
            commentDbRef.removeEventListener(this);
        }
        if (_commentAdapter != null) {
            _commentAdapter.removeReplyListener();
        }
    }
}
