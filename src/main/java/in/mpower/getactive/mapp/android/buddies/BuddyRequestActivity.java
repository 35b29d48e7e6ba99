/*
 * Hosts the buddy request screen: a search bar over a pager with Received and Sent tabs, a
 * floating button that opens SearchBuddyActivity and a back button that finishes. initializeView
 * wires the views in order: the pager, then the tabs, then the tab icons, then the tab and search
 * listeners. Each text change in the search field is trimmed and sent to both public listener
 * fields, which other code must set before the user types. Opening the search clears the field and
 * sends both listeners an empty query. Closing it hides the field and keyboard but leaves the
 * text.
 */
package in.mpower.getactive.mapp.android.buddies;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.ActivityBase;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BuddyRequestActivity extends ActivityBase implements View.OnClickListener{

	private final String TAG = BuddyRequestActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_buddy_request);
		
		initializeView();
	}

	private ViewPager viewPager;
	private TabLayout tabLayout;
	private InviteReceivedFragment inviteReceivedFragment;
	private InvitationSentFragment invitationSentFragment;
	private InvitationListFragment inviteListFragment;
	private BuddyListFragment buddyListFragment;
	private EditText etSearch;
	private ImageView ivSearch;
	private LinearLayout llInner;
	private ImageView ivClose;
	private TextWatcher textWatcher;
	/**
	 * Must be non-null before any text change, since onTextChanged calls this and
	 * searchSentListener directly.
	 */
	public SearchListener searchListener;
	public SearchSentListener searchSentListener;

	private void initializeView(){
		findViewById(R.id.viewHorizontal).setVisibility(View.GONE);

		// hide the navigation tabs on the bottom
		LinearLayout mNavigationLayout =  (LinearLayout) findViewById(R.id.navigation);
		mNavigationLayout.setVisibility(View.GONE);

		etSearch = (EditText)findViewById(R.id.etSearchBuddy);
		ivSearch = (ImageView)findViewById(R.id.ivSearch);
		ivSearch.setOnClickListener(this);
		llInner = (LinearLayout)findViewById(R.id.llInner);
		llInner.setOnClickListener(this);
		ivClose = (ImageView)findViewById(R.id.ivClose);
		ivClose.setOnClickListener(this);

		// Creates the buddy list fragment and passes it to each of the three invitation fragments'
		// factories.
		buddyListFragment = new BuddyListFragment();
		inviteListFragment = InvitationListFragment.newInstance(buddyListFragment);
		inviteReceivedFragment = InviteReceivedFragment.newInstance(buddyListFragment);
		invitationSentFragment = InvitationSentFragment.newInstance(buddyListFragment);

		// Handler for the 'Add Buddy' button click using floating-button in buddy-leaderboard page.
		((FloatingActionButton) findViewById(R.id.fabAdd)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.ibBack)).setOnClickListener(this);

		((RelativeLayout)findViewById(R.id.chatbar)).setVisibility(View.GONE);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// The pager needs its adapter before setupWithViewPager so the tabs are built from its two
		// pages, which setupTabIcons then reads at index 0 and 1.
		setupViewPager(viewPager);

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);

		setupTabIcons(0);
		selectedTab();

		searchViewListener();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with Calligraphy so fonts set in layouts are applied.
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	private void searchViewListener() {
		textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Both listeners get each change trimmed, so typing "  an " sends "an".
				searchListener.onSearch(s.toString().trim());
				searchSentListener.onSearch(s.toString().trim());
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		etSearch.addTextChangedListener(textWatcher);
	}

	private void selectedTab() {

		tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

			@Override
			public void onTabSelected(TabLayout.Tab tab) {

				int selectedTabPosition = tab.getPosition();
				GALogger.info(TAG, "selected tab" +selectedTabPosition);
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

				int selectedTabPosition = tab.getPosition();
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});
	}

	private void setupViewPager(ViewPager viewPager) {

		ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
		// Two pages, Received at index 0 and Sent at index 1, matching the tab icons set later.
		adapter.addFragment(new InviteReceivedFragment(), "Received");
		adapter.addFragment(new InvitationSentFragment(), "Sent");
		viewPager.setAdapter(adapter);
	}

	private void setupTabIcons(int selectedPosition) {

		TextView recieivedTab = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
		TextView sentTab = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab_sent, null);
		recieivedTab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.received_icon, 0, 0, 0);


		// getTabAt returns null unless the tabs were first built from the pager.
		tabLayout.getTabAt(0).setCustomView(recieivedTab);

		sentTab.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sent_icon, 0, 0, 0);

		tabLayout.getTabAt(1).setCustomView(sentTab);	
	}

	@Override
	protected String getMenuKey() {
		return BuddyCommunicator.navKey;
	}

	@Override
	protected void handleDataRefresh() {
		
	}

	public void addBuddy(View view) {
		startActivity(new Intent(this, SearchBuddyActivity.class));
	}

	@Override
	public void onClick(View view) {
		// Each click matches at most one id, so only one branch runs.
		int id = view.getId();
		if (id == R.id.ibBack) {
			finish();
		}
		if(id == R.id.fabAdd){
			addBuddy(null);
		}
		if(id == R.id.ivSearch){
			llInner.setVisibility(View.GONE);
			ivClose.setVisibility(View.VISIBLE);
			etSearch.setVisibility(View.VISIBLE);
			etSearch.requestFocus();
			// The watcher is detached while the field is cleared, the listeners are sent one
			// empty search so no old filter stays applied, and the watcher is reattached for typing.
			etSearch.removeTextChangedListener(textWatcher);
			etSearch.setText(null);
			if (searchListener != null) searchListener.onSearch("");
			if (searchSentListener != null) searchSentListener.onSearch("");
			etSearch.addTextChangedListener(textWatcher);
			showKeyBoard();
		}
		if(id == R.id.ivClose){
			llInner.setVisibility(View.VISIBLE);
			ivClose.setVisibility(View.GONE);
			// INVISIBLE keeps the field's space, and its text and any filter stay until the search
			// is opened again.
			etSearch.setVisibility(View.INVISIBLE);
			hideKeyBoard();
		}
	}


	private void showKeyBoard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput toggles, so it shows the keyboard only when it is hidden.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void hideKeyBoard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard tied to the search field's window.
		imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
	}
}
