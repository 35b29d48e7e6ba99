package in.mpower.getactive.mapp.android;

import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;

import com.viewpagerindicator.TabPageIndicator;

import in.mpower.getactive.mapp.android.utils.customui.CustomViewPager;

/**
 * Base Activity class to be derived in all activities which need tab support. This provides the
 * base functionality of creating the tab fragments and adding them to the tab layout.
 * 
 * 
 * 
 */
public abstract class ActivityBaseTabs extends ActivityBase {
	
	private TabPageIndicator _tabPageIndicator = null;
	private String[] TABS_TITLE = null;
	
	/**
	 * Call after setContentView with a layout holding the pager and the indicator. Titles are
	 * filled before the adapter is built, so the adapter can read them through getTabTitles.
	 */
	protected void createTabs() {
		TABS_TITLE = populateTabTitles();
		PagerAdapter adapter= getPagerAdapter(getSupportFragmentManager());
		CustomViewPager pager = (CustomViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		pager.setPagingEnabled(false);
		// One page is kept alive on each side of the current one.
		pager.setOffscreenPageLimit(1);
		
		_tabPageIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		_tabPageIndicator.setViewPager(pager, 0);
		_tabPageIndicator.setCurrentItem(0);
	}
	
	/**
	 * Never null: returns an empty array before createTabs runs.
	 */
	protected final String[] getTabTitles() {
		if (TABS_TITLE == null)
			return new String[]{};
		return TABS_TITLE;
	}
	
	protected TabPageIndicator getTabPageIndicator() {
		return _tabPageIndicator;
	}
	
	protected abstract PagerAdapter getPagerAdapter(FragmentManager fm);
	protected abstract String[] populateTabTitles();
}
