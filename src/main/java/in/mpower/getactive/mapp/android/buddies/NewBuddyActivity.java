/*
 * Hosts the buddy screen: a buddy list fragment and an invitation list fragment in two layouts,
 * with tab buttons that show one and hide the other. The screen also has a search field and
 * buttons to add a buddy, open buddy requests or go back. Typing in the search field sends the
 * trimmed text to whatever SearchListener was assigned to the public searchListener field. This
 * class never assigns that field, so a fragment must register before the user types or closes the
 * search. The toolbar is kept in a static field, which onDestroy clears only if it is still this
 * activity's own toolbar.
 */
package in.mpower.getactive.mapp.android.buddies;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import in.mpower.getactive.mapp.android.common.ActivityBase;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NewBuddyActivity extends ActivityBase implements View.OnClickListener {

    private BuddyListFragment buddyListFragment;
    private InvitationListFragment inviteListFragment;

    private LinearLayout buddyListLayout;
    private LinearLayout inviteListLayout;
    private LinearLayout llInner;

    private ImageButton buddyImageButton;
    private ImageButton inviteImageButton;

    /**
     * True while the buddy tab is shown. The guards in showBuddyList and showBuddyInvites turn
     * repeated taps on the active tab into no-ops.
     */
    private boolean isBuddy = true;
    private EditText etSearch;
    private ImageView ivSearch;
    private TextWatcher textWatcher;

    /**
     * Must be set before any text change or tap on the close button, because both call it
     * directly.
     */
    public SearchListener searchListener;
    private ImageView ivClose;
    /**
     * Static, so it outlives this activity. onDestroy clears it only when it still refers to this
     * activity's toolbar, which leaves another instance's toolbar in place.
     */
    public static Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buddy);
        initializeView();
        // Must follow initializeView, which assigns toolbar.
        setSupportActionBar(toolbar);
    }

    private void initializeView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        etSearch = (EditText) findViewById(R.id.etSearchBuddy);
        ivSearch = (ImageView) findViewById(R.id.ivSearch);
        ivSearch.setOnClickListener(this);
        llInner = (LinearLayout) findViewById(R.id.llInner);
        llInner.setOnClickListener(this);
        ivClose = (ImageView) findViewById(R.id.ivClose);
        ivClose.setOnClickListener(this);
        // Hides parts of the shared layout that this screen does not use.
        findViewById(R.id.viewHorizontal).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.navigation)).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.chatbar)).setVisibility(View.GONE);
        ((FrameLayout) findViewById(R.id.chatIconArea)).setVisibility(View.GONE);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabAdd);
        fab.setOnClickListener(this);
        ImageButton backBtn = (ImageButton) findViewById(R.id.ibBack);
        backBtn.setOnClickListener(this);
        ImageView ivBuddiesReq = (ImageView) findViewById(R.id.ivBuddiesReq);
        ivBuddiesReq.setOnClickListener(this);

        buddyImageButton = (ImageButton) findViewById(R.id.buddyImageButton);
        inviteImageButton = (ImageButton) findViewById(R.id.inviteImageButton);

        buddyListLayout = (LinearLayout) findViewById(R.id.buddyListLayout);
        inviteListLayout = (LinearLayout) findViewById(R.id.inviteListLayout);

    buddyListFragment = new BuddyListFragment();
    // The invitation fragment is given the buddy list fragment instance created just above, and
    // both exist before attachFragments runs.
    inviteListFragment = InvitationListFragment.newInstance(buddyListFragment);
        attachFragments();
        searchViewListener();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrapper lets views inflated in this activity use its custom fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void attachFragments() {
        // Both replacements skip the back stack, so Back closes the activity instead of removing a
        // fragment. The tags give each fragment a name in the fragment manager.
        getSupportFragmentManager().beginTransaction().replace(buddyListLayout.getId(), buddyListFragment, "BUDDY_LIST")
                .disallowAddToBackStack()
                .commit();

        getSupportFragmentManager().beginTransaction().replace(inviteListLayout.getId(), inviteListFragment, "INVITE_LIST")
                .disallowAddToBackStack()
                .commit();

    }

    private void searchViewListener() {

        textWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every keystroke. Surrounding spaces are trimmed, so typing only spaces
                // sends an empty query.
                searchListener.onSearch(s.toString().trim());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };

        etSearch.addTextChangedListener(textWatcher);
    }

    @Override
    protected void onResume() {
        super.onResume();
        analyticsScreenOpened("Buddy Screen");
    }

    @Override
    protected void onDestroy() {
        // Compares against this activity's own toolbar view, so a toolbar stored by a newer
        // instance is not cleared.
        if (toolbar != null && toolbar == findViewById(R.id.toolbar)) {
            toolbar = null;
        }
        super.onDestroy();
    }

    @Override
    protected String getMenuKey() {
        return BuddyCommunicator.navKey;
    }

    public void showBuddyList(View view) {
        // isBuddy decides which tab is active; the same flag drives showBuddyInvites.
        if(isBuddy) return;
        isBuddy = true;
        buddyImageButton.setBackgroundResource(R.color.g2_buddy_tab_active);
        inviteImageButton.setBackgroundResource(R.color.g2_buddy_tab_inactive);
        buddyListLayout.setVisibility(View.VISIBLE);
        inviteListLayout.setVisibility(View.GONE);
    }

    public void showBuddyInvites(View view) {
        if(!isBuddy) return;
        isBuddy = false;
        buddyImageButton.setBackgroundResource(R.color.g2_buddy_tab_inactive);
        inviteImageButton.setBackgroundResource(R.color.g2_buddy_tab_active);
        buddyListLayout.setVisibility(View.GONE);
        inviteListLayout.setVisibility(View.VISIBLE);
    }

    public void addBuddy(View view) {
        Intent intent = new Intent(this, SearchBuddyActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.fabAdd:
                addBuddy(null);
                break;
            case R.id.ibBack:
                hideKeyBoard();
                finish();
                break;
            // The text is cleared while the watcher is removed, so opening search does not send a
            // query for the emptied field. The watcher is attached again afterwards.
            case R.id.ivSearch:
                llInner.setVisibility(View.GONE);
                ivClose.setVisibility(View.VISIBLE);
                etSearch.setVisibility(View.VISIBLE);
                etSearch.requestFocus();
                etSearch.removeTextChangedListener(textWatcher);
                etSearch.setText(null);
                etSearch.addTextChangedListener(textWatcher);
                showKeyBoard();
                break;
            case R.id.ivClose:
                // An empty query is sent first so the listener can show its full list. The field
                // is then set INVISIBLE, which keeps its space in the layout.
                searchListener.onSearch("");
                llInner.setVisibility(View.VISIBLE);
                ivClose.setVisibility(View.GONE);
                etSearch.setVisibility(View.INVISIBLE);
                hideKeyBoard();
                break;
            case R.id.ivBuddiesReq:
                startActivity(new Intent(this, BuddyRequestActivity.class));
                break;
        }


    }

    private void showKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, as hideKeyBoard does.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the search field's window token, which works even when the field is invisible.
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }

	@Override
	protected void handleDataRefresh() {		
	}
}
