/*
 * Base for the data screens. It sets the shared layout, fills the action bar's list navigation
 * from a string array and builds tabs titled by every chrono type except the first. Choosing a
 * spinner entry other than the one this screen stands for starts a DataActivity with the matching
 * sample type and that position. Subclasses set _navItemHeadingPosition so that choosing the
 * current entry again does nothing.
 */
package in.mpower.getactive.mapp.android.data;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import in.mpower.getactive.mapp.android.ActivityBaseTabs;
import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.data.Constants;

@SuppressLint("NewApi")
public abstract class AbstractDataActivity extends ActivityBaseTabs implements ActionBar.OnNavigationListener{

	/**
	 * Extra key carrying the spinner position to the new DataActivity, which reads it back to
	 * preselect that entry.
	 */
	protected static final String SELECTED_NAV_INDEX = "data.selectedNavIndex";
	/**
	 * Spinner position of the entry this screen shows; starts at 0, the steps entry.
	 */
	protected int _navItemHeadingPosition = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_data_view);
        
		ActionBar actionBar;
	    SpinnerAdapter mSpinnerAdapter = ArrayAdapter.createFromResource(this,
	          R.array.action_list, android.R.layout.simple_spinner_dropdown_item);
	    actionBar = getSupportActionBar();
	    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	    actionBar.setListNavigationCallbacks(mSpinnerAdapter, this);
	    
        createTabs();
    }

    
    /**
     * Tab titles are all chrono types except the first one.
     */
    @Override
    protected String[] populateTabTitles() {
		// Example: with four chrono types A, B, C and D, the titles are B, C and D. An empty type
		// array would make the size -1 and throw NegativeArraySizeException.
		int startIndex = 1;
    	String[] allSamples = Constants.CHRONO_TYPE.getAllStringRepresentation();
    	String[] TABS_TITLE = new String[allSamples.length - startIndex];
    	for (int i=startIndex; i<allSamples.length; i++) {
    		String title = allSamples[i];
    		TABS_TITLE[i - startIndex] = title;
    	}
    	
    	return TABS_TITLE;
    }

	@Override
	public boolean onNavigationItemSelected(int position, long itemID) {
		
		String dataType = null;

		boolean rc = false;
		if (position != _navItemHeadingPosition)
		{
		   // Positions 0 to 3 map in order to steps, calories, distance and duration, so this
		   // order must match the entries of R.array.action_list; any other position is reported
		   // as unhandled.
		   switch (position)
		   {
		   case 0:
			  dataType = Constants.SAMPLE_TYPE.STEPS.name();
			  break;
		   case 1:
		      dataType = Constants.SAMPLE_TYPE.CALORIES.name();
		      break;
		   case 2:
		      dataType = Constants.SAMPLE_TYPE.DISTANCE.name();
		      break;
		   case 3:
		      dataType = Constants.SAMPLE_TYPE.DURATION.name();
		      break;
		   default:
		      return rc;
		   }

		   Intent intent = new Intent();
		   intent.setClass(this, DataActivity.class);
		   intent.putExtra(DataActivity.INTENT_EXTRA_KEY_DATA_TYPE, dataType);
		   intent.putExtra(AbstractDataActivity.SELECTED_NAV_INDEX, position);
		   startActivity(intent);
		   // Returning true tells the action bar the selection was handled.
		   rc = true;
		}
		return rc;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}

}
