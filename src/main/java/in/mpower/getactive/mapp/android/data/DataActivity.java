/*
 * Data screen for one sample type, taken from the launching intent and defaulting to steps. It
 * creates one DataViewFragment per tab title, keyed by that title, and a FragmentStatePagerAdapter
 * serves them from the map. As the chart-bar listener, it turns a tap on a week or month bar into
 * a jump to the day tab, and a tap on a year bar into a jump to the month tab. If the target
 * fragment cannot show that date, a toast is shown instead.
 */
package in.mpower.getactive.mapp.android.data;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBar;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.data.Constants;
import in.mpower.getactive.mapp.android.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DataActivity extends AbstractDataActivity implements DataViewFragment.IOnChartBarSelected {
	
	public static final String INTENT_EXTRA_KEY_DATA_TYPE = "in.mpower.dataactivity.datatype";
	
	/**
	 * Sample type name passed to every fragment this screen creates.
	 */
	private String _dataType;	
	/**
	 * Fragments keyed by tab title; onChartBarSelect looks them up by getStringRepresentation, so
	 * titles and representations must match.
	 */
	private Map<String, DataViewFragment> _fragments;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reselects this screen's own spinner entry on return, since the spinner may still show
		// the entry picked to launch another screen.
		getSupportActionBar().setSelectedNavigationItem(_navItemHeadingPosition);		
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setTitle(R.string.title_activity_data);
		Intent intent = getIntent();
		if (intent == null) {
			_dataType = Constants.SAMPLE_TYPE.STEPS.name();
		}
		else {
			_dataType = intent.getStringExtra(INTENT_EXTRA_KEY_DATA_TYPE);
			if (_dataType == null) 
				_dataType = Constants.SAMPLE_TYPE.STEPS.name();

			// Position chosen in the spinner that launched this screen; 0 when absent.
			_navItemHeadingPosition = intent.getIntExtra(AbstractDataActivity.SELECTED_NAV_INDEX, 0);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setSelectedNavigationItem(_navItemHeadingPosition);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle("Data");
			
			createFragments();
		}
	}
	
	/**
	 * Has to run before the pager asks for items, because getItem only reads from this map.
	 */
	private void createFragments() {
	    _fragments = new HashMap<String, DataViewFragment>();
	    String[] TABS_TITLE = getTabTitles();
	    for (int i = 0; i < TABS_TITLE.length; i++) {
	    	_fragments.put(TABS_TITLE[i], DataViewFragment.newInstance(_dataType, TABS_TITLE[i], this));
	    }
    }

	@Override
	protected PagerAdapter getPagerAdapter(FragmentManager fm) {
		return new DataTabsAdapter(fm);
	}	
	
	@Override
	public void onChartBarSelect(Constants.CHRONO_TYPE p_chronoTypeDisplayed,
			Date p_dateDisplayed, int p_barIndexSelected) {
		String chronoTypeSelected = null;
		Date selectedDate = null;
		DataViewFragment fragmentToJumpTo = null;
		DataViewFragment displayFragment = this._fragments.get(p_chronoTypeDisplayed.getStringRepresentation());
		int currentItem = 0;
		
		switch (p_chronoTypeDisplayed) {
		case WEEK:
			// Bars are 1-based: bar 1 is the week's first day in GMT, and bar 3 is two days later.
			Date startofWeek = DateUtils.getStartofWeek(p_dateDisplayed, DateUtils.GMT_TIME_ZONE);
			selectedDate = DateUtils.addToDate(startofWeek, Calendar.DAY_OF_YEAR, p_barIndexSelected - 1, DateUtils.GMT_TIME_ZONE);
			chronoTypeSelected = Constants.CHRONO_TYPE.DAY.getStringRepresentation();
			fragmentToJumpTo = this._fragments.get(chronoTypeSelected);		
			// Tab index the pager jumps to; 0 is taken to be the day tab.
			currentItem = 0;
			
			break;
		case MONTH:
			Date startofMonth = DateUtils.getStartofMonth(p_dateDisplayed, DateUtils.GMT_TIME_ZONE);
			selectedDate = DateUtils.addToDate(startofMonth, Calendar.DAY_OF_YEAR, p_barIndexSelected - 1, DateUtils.GMT_TIME_ZONE);
			chronoTypeSelected = Constants.CHRONO_TYPE.DAY.getStringRepresentation();
			fragmentToJumpTo = this._fragments.get(chronoTypeSelected);	
			currentItem = 0;
			
			break;
		case YEAR:
			Date startofYear = DateUtils.getStartofYear(p_dateDisplayed, DateUtils.GMT_TIME_ZONE);
			// Bar n is the first day of month n. If that month is the displayed date's month and
			// starts earlier, the displayed date is kept; for example, a displayed 20 March with
			// bar 3 jumps to 20 March rather than 1 March.
			selectedDate = DateUtils.addToDate(startofYear, Calendar.MONTH, p_barIndexSelected - 1, DateUtils.GMT_TIME_ZONE);
			Calendar selectedCalendar = Calendar.getInstance();
			selectedCalendar.setTime(selectedDate);
			Calendar displayedMonth = Calendar.getInstance();
			displayedMonth.setTime(p_dateDisplayed);
			if (selectedCalendar.get(Calendar.MONTH) == displayedMonth.get(Calendar.MONTH)) {
				if (selectedCalendar.getTimeInMillis() < displayedMonth.getTimeInMillis()) {
					selectedDate = p_dateDisplayed;
				}
			}
			
			chronoTypeSelected = Constants.CHRONO_TYPE.MONTH.getStringRepresentation();
			fragmentToJumpTo = this._fragments.get(chronoTypeSelected);	
			currentItem = 2;

			break;
		// Any other type, such as a day chart, leaves the target null, so a tap does nothing.
		default:
			break;
		}
		
		if (fragmentToJumpTo != null && selectedDate != null) {
			// Zoom is reset on both fragments, and the tab switches, only when the target accepts
			// the date.
			if (fragmentToJumpTo.handleJump(selectedDate)) {
				displayFragment.setIsZoomed(false);
				fragmentToJumpTo.setIsZoomed(false);
				
				this.getTabPageIndicator().setCurrentItem(currentItem);
			}
			else {
				Toast.makeText(this, "Data not available", Toast.LENGTH_SHORT).show();
			}
		}		
	}
	
	public class DataTabsAdapter extends FragmentStatePagerAdapter {
		public DataTabsAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public Fragment getItem(int position) {
			String key = getTabTitles()[position];
			return _fragments.get(key);
		}
		  
	    @Override
	    public CharSequence getPageTitle(int position) {
	    	String[] TABS_TITLE = getTabTitles();
	        // Titles are upper-cased; positions 0, 1 and 3 get space padding, with position 0
	        // given an extra trailing space, and the modulo keeps the index within the title
	        // array.
	        String title = TABS_TITLE[position % TABS_TITLE.length].toUpperCase();
	        switch (position) {
			case 0:
				title = " "+title+"  ";
				break;
			case 1:
				title = " "+title+" ";
				break;
			case 3:
				title = " "+title+" ";
				break;
			default:
				break;
			}
	        return title;
	    }	    

		@Override
		public int getCount() {
			// Uses the same title array as getItem, so every position maps to one fragment key.
			return getTabTitles().length;
		}
	  }
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
	}
}
