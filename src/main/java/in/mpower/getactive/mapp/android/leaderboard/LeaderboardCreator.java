/*
 * Builds a paged leaderboard inside a container the caller supplies, fetching pages off the UI
 * thread and drawing them as list items. create inflates the layout, wires four navigation buttons
 * and starts the first fetch. Each fetch is a FetchLeaderboardAsyncTask given one action code:
 * doInBackground asks the LeaderboardTracker for a page and stores it in _displayPage, and
 * onPostExecute then calls drawLayout on the UI thread. setWhen must come before create, because
 * only the ACTION_CREATE request reads _whenType and _whenDate. The other actions need the tracker
 * and page holder that ACTION_CREATE sets up.
 */
package in.mpower.getactive.mapp.android.leaderboard;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.leaderboard.JLeaderboardPage;
import in.mpower.getactive.mapp.android.backend.leaderboard.JLeaderboardRequest;
import in.mpower.getactive.mapp.android.backend.leaderboard.LeaderboardTracker;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LeaderboardCreator {

	//request parameters
	private static final int FLANK_SIZE = 4;
	/**
	 * These request parameters are only copied into a request during ACTION_CREATE, so changing
	 * them affects only trackers built after that.
	 */
	private static final int CHUNK_SIZE = 5;
	private static final boolean FIRST_PAGE_REQ = true;
	private static final boolean LAST_PAGE_REQ = true;
	
	private String _whenType = null;
	private Date _whenDate = null;
	private String _userid;
	private String _type;
	private String _refid;

	private LeaderboardTracker _tracker;
	/**
	 * Written from the background thread and read on the UI thread in drawLayout; null until the
	 * first ACTION_CREATE fetch returns a page.
	 */
	private AtomicReference<JLeaderboardPage> _displayPage;
	
	// Actions (control messages)
	private static final int ACTION_CREATE = 100;
	/**
	 * Each action code is passed as the single AsyncTask parameter; a code not handled by the
	 * switch makes doInBackground return false.
	 */
	private static final int ACTION_FIRST = 101;
	private static final int ACTION_PREVIOUS = 102;
	private static final int ACTION_NEXT = 103;
	private static final int ACTION_LAST = 104;
	
	private ViewGroup _leaderboardContainer;
	private LinearLayout _itemsContainer;
	private ProgressBar _progressBar;
	private View _buttonFirst;
	private View _buttonBack;
	private View _buttonForward;
	private View _buttonLast;
	private Activity _act;
	/**
	 * Builds one row view per entry; a null return leaves that entry out of the list.
	 */
	private ILeaderboardListItemLayout _listItemImpl;
	
	public static interface ILeaderboardListItemLayout {
		public View getLeaderboardListItem(JLeaderboardPage.Entry e);
	}
	
	public LeaderboardCreator( Activity act, ViewGroup container, String userid, String leaderboardType, String refid, ILeaderboardListItemLayout listItemLayoutImpl ) {
		this._act = act;
		this._leaderboardContainer = container;
		this._userid = userid;
		this._type = leaderboardType;
		this._refid = refid;
		this._listItemImpl = listItemLayoutImpl;
	}
	
	public void setWhen(char whenType, Date whenDate) {
		// Turns the single char into a one-character String, the form the request's setWhen
		// receives here.
		this._whenType = new StringBuilder(String.valueOf(whenType)).toString();
		this._whenDate = whenDate;
	}
	
	public void create() {
		
		placeLeaderboardLayout();
		
		// The layout is placed first so that onPreExecute finds _itemsContainer, _progressBar and
		// the buttons already set.
		new FetchLeaderboardAsyncTask().execute(ACTION_CREATE);
	}
	
	private void placeLeaderboardLayout() {
		
		LayoutInflater inflater = _act.getLayoutInflater();
		View v = inflater.inflate(R.layout.leaderboard, null);
		
		_itemsContainer = (LinearLayout) v.findViewById(R.id.leaderboard_list_container);
		_progressBar = (ProgressBar) v.findViewById(R.id.leaderboard_progress_bar);
		_buttonFirst = v.findViewById(R.id.leaderboard_button_first);
		_buttonFirst.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				first();
			}
		});
		_buttonBack = v.findViewById(R.id.leaderboard_button_back);
		_buttonBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				previous();
			}
		});
		_buttonForward = v.findViewById(R.id.leaderboard_button_forward);
		_buttonForward.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				next();
			}
		});
		_buttonLast = v.findViewById(R.id.leaderboard_button_end);
		_buttonLast.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				last();
			}
		});

		try {
			_leaderboardContainer.removeAllViews();
			_leaderboardContainer.addView(v);
		} catch (ClassCastException e) {
			// ignore
		}
	}
	
	private void first() {
		new FetchLeaderboardAsyncTask().execute(ACTION_FIRST);
	}
	
	private void last() {
		new FetchLeaderboardAsyncTask().execute(ACTION_LAST);
	}
	
	private void next() {
		new FetchLeaderboardAsyncTask().execute(ACTION_NEXT);
	}
	
	private void previous() {
		new FetchLeaderboardAsyncTask().execute(ACTION_PREVIOUS);
	}
	
	/**
	 * The buttons are turned off while a fetch runs, so clicks can't start overlapping tasks on
	 * the shared tracker.
	 */
	private void enableButtons(boolean enable) {
		_buttonBack.setEnabled(enable);
		_buttonFirst.setEnabled(enable);
		_buttonForward.setEnabled(enable);
		_buttonLast.setEnabled(enable);
	}
	
	private class FetchLeaderboardAsyncTask extends AsyncTask<Integer, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			
			_itemsContainer.setVisibility(View.GONE);
			_progressBar.setVisibility(View.VISIBLE);
			enableButtons(false);
		}
		
		@Override
		protected Boolean doInBackground(Integer... params) {

			// Only the first parameter is read; each execute call passes exactly one action code.
			int action = params[0];
			
			switch (action) {
			case ACTION_CREATE: // Create new tracker

				JLeaderboardRequest request = new JLeaderboardRequest();
				request.setUserid(_userid);
				request.setType(_type);
				request.setRefid(_refid);
				request.setFlanks(FLANK_SIZE);
				request.setChunk(CHUNK_SIZE);
				request.setFirstpage(FIRST_PAGE_REQ);
				request.setLastpage(LAST_PAGE_REQ);
				request.setWhen(_whenType, _whenDate);
				
				// A new tracker replaces any earlier one, and its first getNext result is used as
				// the opening page.
				_tracker = new LeaderboardTracker(request);
				JLeaderboardPage home = _tracker.getNext();
				if (home != null) {
					// The holder is created only here, and the other actions call set on it, so
					// they depend on this fetch having returned a page.
					_displayPage = new AtomicReference<JLeaderboardPage>(home);
					return true;
				}
				break;
			case ACTION_FIRST:
				JLeaderboardPage first = _tracker.getFirst();
				if (first != null) {
					_displayPage.set(first);
					return true;
				}
				break;
			case ACTION_LAST:
				JLeaderboardPage last = _tracker.getLast();
				if (last != null) {
					_displayPage.set(last);
					return true;
				}
				break;
			case ACTION_NEXT:
				JLeaderboardPage next = _tracker.getNext();
				if (next != null) {
					_displayPage.set(next);
					return true;
				}
				break;
			case ACTION_PREVIOUS:
				JLeaderboardPage previous = _tracker.getPrevious();
				if (previous != null) {
					_displayPage.set(previous);
					return true;
				}
				break;
			}
			// Reached when the tracker gives null; _displayPage keeps the page that was shown
			// before.
			return false;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			_progressBar.setVisibility(View.GONE);
			_itemsContainer.setVisibility(View.VISIBLE);
			
			// On failure the list is shown again with its old rows and nothing is redrawn; the
			// buttons become visible only after a successful fetch.
			if (result) {
				
				_buttonBack.setVisibility(View.VISIBLE);
				_buttonFirst.setVisibility(View.VISIBLE);
				_buttonForward.setVisibility(View.VISIBLE);
				_buttonLast.setVisibility(View.VISIBLE);

				drawLayout();
			}
			
			// Runs whether or not the fetch succeeded, so a failed page request never leaves
			// navigation locked.
			enableButtons(true);
		}
	}
	
	private void drawLayout() {
		
		// Returns without drawing if setup is incomplete, for example when the tracker reports it
		// is not initialized.
		if (_tracker == null || _tracker.isInitialized() == false || _itemsContainer == null || _displayPage == null) {
			return;
		}

		_itemsContainer.removeAllViews();

		JLeaderboardPage displayData = _displayPage.get();				
		List<JLeaderboardPage.Entry> entries = displayData.getEntries();
		// Sorts the list from getEntries in place by ascending rank, so ranks 7, 3, 5 are drawn as
		// 3, 5, 7; subtracting the ranks gives the negative, zero or positive result that
		// Comparator expects.
		Collections.sort(entries, new Comparator<JLeaderboardPage.Entry>(){
			@Override
			public int compare(JLeaderboardPage.Entry lhs, JLeaderboardPage.Entry rhs) {
				return lhs.getRank() - rhs.getRank();
			}});
		
		// For each leaderboard entry
		for (JLeaderboardPage.Entry data : entries ) {
			
			View listItem = _listItemImpl.getLeaderboardListItem(data);
			
			if ( listItem != null ) {
				_itemsContainer.addView(listItem);
			}
		}
		
		// The scroll view is looked up in the whole activity, not the container, and re-laid out
		// so it measures the new rows.
		View view = _act.findViewById(R.id.leaderboard_scroll);
		if (view != null) {
			view.requestLayout();
		}
	}
}
