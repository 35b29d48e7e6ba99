/*
 * Extends RecyclerView to keep the current user's leaderboard row visible as a pinned copy at the
 * top or bottom while the real row is scrolled out of view. It also shows a jump-to-top button
 * once the first row leaves the screen. Sibling and root views are looked up lazily on draw or
 * scroll and then cached. On draw, addMyRankView builds the pinned copy once per isFirst cycle; on
 * scroll, slideMyRankView docks the copy at the top or bottom, or hides it. The adapter must be a
 * PinnedListViewAdapter and the layout manager a LinearLayoutManager.
 */
package in.mpower.getactive.mapp.android.leaderboard.data;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.leaderboard.R;

public class PinnedListView extends RecyclerView {

    private static final String LOG_TAG = "PinnedListView";

    /**
     * Found from the root view; re-anchored below a different view whenever scrolling stops.
     */
    private View leaderboardLayout;
    /**
     * Container for the pinned copy, found as parentView in the parent layout; addMyRankView casts
     * it to LinearLayout.
     */
    private View pinnedView;
    /**
     * Layout inflated for the pinned copy; it must be set through setResourceId before the copy is
     * built.
     */
    private int resourceId;
    private LinearLayoutManager manager;
    private ImageView fabTop;
    /**
     * When true, the next addMyRankView call rebuilds the pinned copy. It is cleared after a build
     * and set again when slideMyRankView hides the copy or when refreshMyRankView runs.
     */
    private boolean isFirst = true;
    private int position = 0;

    public PinnedListView(Context context) {
        super(context);
    }

    public PinnedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedListView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public void onDraw(Canvas c) {
        // Runs on every draw. This is cheap after the first pass because the lookups are cached
        // and the copy is rebuilt only while isFirst is set.
        super.onDraw(c);
        initRequiredItems();
        addMyRankView();
    }

    public void setDefaultDecorator(){
        addItemDecoration(new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL));
    }


    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

        // The lookups must run first, because the pinned logic and the button logic use manager,
        // pinnedView and fabTop.
        initRequiredItems();
        //Check if we need to display Mine Rank Layout
        if (((PinnedListViewAdapter) getAdapter()).hasPinnedItem()) {
            slideMyRankView();
        }
        if (fabTop != null) {
            // The button stays hidden while any part of item 0 is on screen, since this counts
            // partly visible rows.
            if (manager.findFirstVisibleItemPosition() == 0) {
                fabTop.setVisibility(View.GONE);
            } else {
                fabTop.setVisibility(View.VISIBLE);
                // Raised so it draws above the list.
                fabTop.bringToFront();
            }
        }
    }

    private void initRequiredItems() {
        // Each lookup runs only while its field is null; later calls reuse the cached value.
        if (manager == null)
            manager = (LinearLayoutManager) getLayoutManager();
        if (pinnedView == null) {
            pinnedView = ((View) getParent()).findViewById(R.id.parentView);
        }
        if (leaderboardLayout == null)
            leaderboardLayout = getRootView().findViewById(R.id.leaderBoardLayout);
        // setScrollButton attaches its click handler only on the call that first finds the button.
        setScrollButton();
    }

    private void slideMyRankView() {
        int firstVisiblePosition = manager.findFirstCompletelyVisibleItemPosition();
        int lastVisiblePosition = manager.findLastCompletelyVisibleItemPosition();
        // The managers return -1 when no item is fully visible, and in that case the copy is left
        // where it is.
        if (firstVisiblePosition < 0 || lastVisiblePosition < 0) return;
        // Example: with rows 10 to 18 fully visible, a pinned position of 25 docks the copy at the
        // bottom, 4 docks it at the top, and 12 hides it.
        int mineItemPos = ((PinnedListViewAdapter) getAdapter()).getPinnedItemPosition();
        if (mineItemPos > lastVisiblePosition) { // if Mine Rank item is below visible region then move Mine Rank view to bottom
            // -1 is RelativeLayout.TRUE and 0 removes a rule, so these two calls swap the top
            // anchor for the bottom one; the branch below does the reverse.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pinnedView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            pinnedView.bringToFront();
            pinnedView.setVisibility(VISIBLE);

        } else if (mineItemPos < firstVisiblePosition) {    // if Mine Rank item is above visible region then move Mine Rank view to top
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pinnedView.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            pinnedView.bringToFront();
            pinnedView.setVisibility(VISIBLE);

        } else { //if Mine Rank item is within visible region then hide Mine Rank view
            if (pinnedView.getVisibility() != View.GONE) {
                pinnedView.setVisibility(View.GONE);
                // Rearms the rebuild so the next draw creates a fresh copy, ready for when the row
                // leaves the screen again.
                isFirst = true;
            }
        }
    }

    private void setScrollButton() {
        if (fabTop == null) {
            fabTop = ((View) getParent()).findViewById(R.id.fabTop);
            fabTop.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // jump close to the target first, then smooth-scroll the rest after a short delay
                    scrollToPosition(3);
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            smoothScrollToPosition(0);
                        }
                    }, 100);
                }
            });
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        switch (state) {
            // Only the idle state is handled; other states leave the layout as it is.
            case SCROLL_STATE_IDLE:
                if (leaderboardLayout != null) {
                    // The fresh params get a single BELOW rule, chosen by whether item 0 is fully
                    // visible.
                    RelativeLayout.LayoutParams filterParams = new RelativeLayout.LayoutParams
                            (leaderboardLayout.getLayoutParams());
                    if (((LinearLayoutManager) getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 0) {
                        filterParams.addRule(RelativeLayout.BELOW, R.id.normalBuddyButtonLayout);
                    } else {
                        filterParams.addRule(RelativeLayout.BELOW, R.id.trek_switch);
                    }
                    // Raises normalBuddyButtonLayout so it draws above the re-anchored layout.
                    getRootView().findViewById(R.id.normalBuddyButtonLayout).bringToFront();
                    leaderboardLayout.setLayoutParams(filterParams);
                }

                break;

        }

    }

    public void refreshMyRankView() {
        // Does nothing until a draw or scroll has found the container.
        if (pinnedView == null) return;
        isFirst = true;
        // Forcing isFirst makes addMyRankView rebuild from the adapter's current pinned item.
        if (addMyRankView()) {
            // postInvalidate may be called from any thread and schedules a redraw of the
            // container.
            pinnedView.postInvalidate();
        }
    }

    public boolean addMyRankView() {
        if (isFirst) {
            LinearLayout llMineItemContainer = (LinearLayout) pinnedView;
            // The container is emptied before the adapter check, so a null adapter leaves it blank
            // with isFirst still set.
            llMineItemContainer.removeAllViews();
            PinnedListViewAdapter adapter = (PinnedListViewAdapter) getAdapter();
            if (adapter == null) return false;
            // Cleared before the pinned-item check, so a list without a pinned item is not
            // examined again on each draw until isFirst is set again.
            isFirst = false;
            if (adapter.hasPinnedItem()) {
                PinnedListViewItem pinnedItem = adapter.getPinneditem();
                // Without a pinned item or a view listener, the container stays empty but is still
                // slid into place below.
                if (pinnedItem != null && adapter.getViewListener() != null) {
                    View mineRankContainer = inflate(getContext(), resourceId, null);
                    JLeaderboardPage.Entry item = (JLeaderboardPage.Entry) pinnedItem.getEntry();
                    pinnedItem.containsOnClickListener(true);
                    // The adapter's view listener binds the pinned item into the freshly inflated
                    // layout.
                    adapter.getViewListener().setViewItem(mineRankContainer, pinnedItem);
                    llMineItemContainer.addView(mineRankContainer);
                    AndroidUtils.changeFontsWithTags(null,
                            llMineItemContainer, AndroidUtils.Font.MONT_B);
                    llMineItemContainer.clearAnimation();
                    llMineItemContainer.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            PinnedListViewAdapter adapter = (PinnedListViewAdapter) getAdapter();
                            // Jumps one row above the pinned position, or to row 1 when that would
                            // be 0 or less. Position 40 jumps to 39, and position 1 jumps to 1;
                            // the delayed smooth scroll then lands on the pinned position.
                            if (adapter.getPinnedItemPosition()-1>0){
                                scrollToPosition(adapter.getPinnedItemPosition()-1);
                            }else {
                                scrollToPosition(1);
                            }
                            // jump close to the target first, then smooth-scroll the rest after a short delay
                            (new Handler()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter is read again when the delayed task runs, so it
                                    // uses the pinned position current at that time.
                                    PinnedListViewAdapter adapter = (PinnedListViewAdapter) getAdapter();
                                    smoothScrollToPosition(adapter.getPinnedItemPosition());
                                }
                            }, 100);
                        }
                    });
                }
                // Positions the new copy at once instead of waiting for the next scroll.
                slideMyRankView();
                return true;
            }
        }
        return false;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public void resetPinnedView(){
        // Stops draws from rebuilding the pinned copy until refreshMyRankView runs or
        // slideMyRankView hides the copy.
        isFirst = false;
    }

    public void hidePinnedView() {
        // Also stops rebuilds, so the copy stays hidden on later draws; a later scroll can still
        // show it again through slideMyRankView.
        isFirst = false;
        if (pinnedView != null) {
            pinnedView.setVisibility(GONE);
        }
    }
}
