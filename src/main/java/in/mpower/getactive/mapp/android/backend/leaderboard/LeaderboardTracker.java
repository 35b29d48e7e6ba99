/*
 * Pages through a leaderboard held on a server, caching pages by sequence number and fetching
 * another batch over HTTP only when navigation steps past the cached pages. The constructor makes
 * the first fetch, which supplies a home page, flank pages around it, optional first and last
 * pages, and pagination cursors; the public getters retry that fetch until it succeeds. Navigation
 * keeps a current sequence and a region (first, home or last), so that each fetch extends the
 * right block of pages with its own cursor pair. When a block grows into pages already cached, an
 * overlap flag is set and the cursors are merged so that the block stops fetching in that
 * direction.
 */
package in.mpower.getactive.mapp.android.backend.leaderboard;

import in.mpower.getactive.mapp.android.backend.leaderboard.JLeaderboardResponse.JPagination;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;
import in.mpower.getactive.mapp.android.utils.inet.HTTPJSONStatus;
import in.mpower.getactive.mapp.android.utils.inet.InetManager;

import java.util.List;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class LeaderboardTracker {
	private static final String LB_URL = "https://www.service.example/api/0.1/user/data/trek/fetchleaderboard";
	/**
	 * Region markers for _lastDropLocation: the block of pages reached from the first page, the
	 * block around the home page, or the block reached from the last page.
	 */
	private static final char FIRST = 'f';
	private static final char HOME = 'h';
	private static final char LAST = 'l';
	
	/**
	 * Keyed by sequence; the sorted map lets firstKey and lastKey supply fallback first, last and
	 * home sequences, and neighbouring pages are found by adding or subtracting one.
	 */
	private ConcurrentSkipListMap<Integer, JLeaderboardPage> _allPages;

	private String _userid;
	private String _type;
	private String _refid;
	private int _chunk;
	private int _flanks;
	private boolean _firstpage;
	private boolean _lastpage;
	
	/**
	 * Cursors per region: _homeNext and _homePrevious extend the home block both ways, _firstNext
	 * extends the first block forward and _lastPrevious extends the last block backward.
	 */
	private String _homeNext;
	private String _homePrevious;
	
	private String _firstNext;
	
	private String _lastPrevious;
	
	/**
	 * -1 means unknown; _currentPageSequence stays -1 until the first navigation call.
	 */
	private int _homePageSequence;
	private int _lastPageSequence;
	private int _firstPageSequence;
	private int _currentPageSequence;
	
	/**
	 * Set when a fetch meets pages already cached; no code resets them.
	 */
	private boolean _firstOverlap;
	private boolean _lastOverlap;
	
	/**
	 * Active cursors for the next forward or backward fetch, reloaded from the region cursors
	 * whenever the region changes.
	 */
	private String _nextBatchId;
	private String _previousBatchId;

	/**
	 * Shared request; every fetch overwrites its paginationid before serializing it.
	 */
	private JLeaderboardRequest _request;
	private char _lastDropLocation;
	
	
	private AtomicBoolean _isInitialized;
	
	/**
	 * Copies the request parameters and fetches the initial data at once, so construction waits on
	 * the network; a failed fetch leaves the tracker uninitialized instead of throwing.
	 */
	public LeaderboardTracker(JLeaderboardRequest request) {
		this._allPages = new ConcurrentSkipListMap<Integer, JLeaderboardPage> ();
		this._homePageSequence = -1;
		this._lastPageSequence = -1;
		this._firstPageSequence = -1;
		
		this._firstOverlap = false;
		this._lastOverlap = false;
		
		this._nextBatchId = null;
		this._previousBatchId = null;
		
		this._currentPageSequence = -1;
		this._isInitialized = new AtomicBoolean(false);
		
		this._userid = request.getUserid();
		this._type = request.getType();
		this._refid = request.getRefid();
		this._chunk = request.getChunk();
		this._flanks = request.getFlanks();
		this._firstpage = request.isFirstpage();
		this._lastpage = request.isLastpage();
		
		this._request = request;
		initialize();
	}
	
	/**
	 * Synchronized, with a recheck of the flag, so two callers do not both fetch; a null response
	 * or DataException returns without setting the flag, and the next public getter tries again.
	 */
	private synchronized void initialize() {
		if ( isInitialized() ) {
			return;
		}
		
		JLeaderboardResponse data;
		try {
			HTTPJSONStatus<JLeaderboardResponse> response = InetManager.doGetJSON(LB_URL + "?userdata=" + _request.toJSON(), JLeaderboardResponse.class);
			if ( response == null ) {
				return;
			}
			data = response.getData();
		} catch (DataException e) {
			return;
		}
		
		// The flag is set only after the cache is filled, so a caller that sees it true finds the
		// pages in place.
		populateLeaderboard(data);
		this._isInitialized.set(true);
	}

	/**
	 * Pagination is read before the first and last pages because their fallbacks test the cursors
	 * together with the map's lowest and highest keys.
	 */
	private void populateLeaderboard(JLeaderboardResponse data) {
		JLeaderboardPage page = data.getHome();
		if ( page != null ) {
			this._allPages.put(page.getSeq(), page);
			this._homePageSequence = page.getSeq();
		}
		
		List<JLeaderboardPage> flanks = data.getFlanks();
		if ( flanks != null ) {
			for ( JLeaderboardPage flank : flanks ) {
				this._allPages.put(flank.getSeq(), flank);		
				//Without home page we want to set the home page sequence reference
				if ( this._homePageSequence == -1 ) {
					this._homePageSequence = flank.getSeq();
				}
			}
		}
		
		JPagination pagination = data.getPagination();
		if ( pagination != null ) {
			// The active cursors and the home cursors start equal, since navigation begins in the
			// home block.
			this._nextBatchId = pagination.getNext();				
			this._previousBatchId = pagination.getPrevious();

			this._homeNext = pagination.getNext();
			this._homePrevious = pagination.getPrevious();
			this._firstNext = pagination.getFirstNext();
			this._lastPrevious = pagination.getLastPrevious();
		}
		
		JLeaderboardPage first = data.getFirst();
		if ( first != null ) {
			this._firstPageSequence = first.getSeq();
			// A page already cached under the same sequence is kept; the first page is added only
			// if the home and flank pages did not include it.
			if ( !this._allPages.containsKey(first.getSeq()) ) {
				this._allPages.put(first.getSeq(), first);
			}
		} else {
			// With no explicit first page, a missing previous cursor means nothing lies before the
			// cached pages: cached 3, 4 and 5 make 3 the first sequence. With a previous cursor
			// the first sequence stays -1.
			if ( this._previousBatchId == null && this._allPages.size() > 0 ) {
				this._firstPageSequence = this._allPages.firstKey();
			}
		}
		
		JLeaderboardPage last = data.getLast();
		if ( last != null ) {
			this._lastPageSequence = last.getSeq();
			if ( !this._allPages.containsKey(last.getSeq()) ) {
				this._allPages.put(last.getSeq(), last);
			}
		} else {
			// Mirror of the first-page case: with no next cursor the highest cached key becomes
			// the last sequence.
			if ( this._nextBatchId == null && this._allPages.size() > 0  ) {
				this._lastPageSequence = this._allPages.lastKey();
			}
		}
		
		//Neither home nor flanks gave a sequence: fall back to the lowest stored page
		if ( this._homePageSequence == -1 && this._allPages.size() > 0 ) {
			this._homePageSequence = this._allPages.firstKey();
		}
		
		this._lastDropLocation = HOME;
	}
	
	public JLeaderboardPage getFirst() {
		if ( !isInitialized() ) {
			initialize();
		}
		
		JLeaderboardPage page = null;
		
		// Returns null without moving when already on the first page, so null here does not only
		// mean missing data.
		if ( this._currentPageSequence != -1 && this._currentPageSequence == this._firstPageSequence) {
			//Already on first page;
			return page;
		}
		
		// A first page equal to home belongs to the home block and takes its cursors; otherwise
		// the first block has no previous cursor, since nothing precedes the first page, and moves
		// forward with _firstNext.
		if ( this._firstPageSequence == this._homePageSequence ) {
			this._lastDropLocation = HOME;
			this._nextBatchId = this._homeNext;
			this._previousBatchId = this._homePrevious;
		} else {
			this._lastDropLocation = FIRST;
			this._nextBatchId = this._firstNext;
			this._previousBatchId = null;
		}
		
		this._currentPageSequence = this._firstPageSequence;
		return this._allPages.get(this._firstPageSequence);
	}
	
	public JLeaderboardPage getLast() {
		if ( !isInitialized() ) {
			initialize();
		}
		
		JLeaderboardPage page = null;
		
		if ( this._currentPageSequence != -1 && this._currentPageSequence == this._lastPageSequence) {
			//Already on last page;
			return page;
		}
		
		// Mirror of getFirst: a separate last page has no next cursor and moves backward with
		// _lastPrevious.
		if ( this._lastPageSequence == this._homePageSequence ) {
			this._lastDropLocation = HOME;
			this._nextBatchId = this._homeNext;
			this._previousBatchId = this._homePrevious;
		} else {
			this._lastDropLocation = LAST;
			this._previousBatchId = this._lastPrevious;
			this._nextBatchId = null;
		}
		
		this._currentPageSequence = this._lastPageSequence;
		return this._allPages.get(this._lastPageSequence);
	}
	
	public JLeaderboardPage getHome() {
		if ( !isInitialized() ) {
			initialize();
		}
		
		// No home sequence means nothing was cached, so no state changes and null is returned.
		if ( this._homePageSequence == -1 ) {
			return null;
		}
		
		// Jumping home replaces the active cursors with the home pair, whichever region was
		// active.
		this._lastDropLocation = HOME;
		this._nextBatchId = this._homeNext;
		this._previousBatchId = this._homePrevious;
		this._currentPageSequence = this._homePageSequence;
		return this._allPages.get(this._homePageSequence);
	}
	
	public JLeaderboardPage getNext() {
		if ( !isInitialized() ) {
			initialize();
		}
		
		return getNext(true);
	}
	
	public JLeaderboardPage getPrevious() {
		if ( !isInitialized() ) {
			initialize();
		}
		
		return getNext(false);
	}

	/**
	 * Steps the current sequence by one, serves that page from the cache if present, and otherwise
	 * fetches one batch with the active cursor; with no cursor, or still no page after the fetch,
	 * the step is undone and null returned. Example: home 5, cached 4 to 6, current 6: forward
	 * tries 7, finds nothing, fetches with _nextBatchId and returns page 7 only if that batch held
	 * it.
	 */
	private JLeaderboardPage getNext(boolean forward) {
		JLeaderboardPage page = null;
		
		// The first navigation call from an unset position lands on home in either direction.
		if ( this._currentPageSequence == -1 ) {
			this._currentPageSequence = this._homePageSequence;
			page = this._allPages.get(this._homePageSequence);
			return page;
		}
		
		if ( forward )  {
			this._currentPageSequence++;
			page = this._allPages.get(this._currentPageSequence);
			if ( page != null) {
				// Reaching or passing home from the first block moves into the home block, so
				// later forward fetches use the home cursors.
				if ( this._currentPageSequence >= this._homePageSequence ) {
					if ( this._lastDropLocation == FIRST ) {
						this._nextBatchId = this._homeNext;
						this._previousBatchId = this._homePrevious;
					}
					this._lastDropLocation = HOME;
				}
				return page;
			}
			
			// No cursor means the end of the board in this direction.
			if ( this._nextBatchId == null ) {
				this._currentPageSequence--;
				return page;
			}
			
			fetchNextData();
			page = this._allPages.get(this._currentPageSequence);
			if ( page != null ) {
				if ( this._currentPageSequence >= this._homePageSequence ) {
					this._lastDropLocation = HOME;
				}
				return page;
			}
			this._currentPageSequence--;
		} else {
			this._currentPageSequence--;
			page = this._allPages.get(this._currentPageSequence);
			if ( page != null) {
				// Moving back to or below home enters the home block, but unlike the forward case
				// the active cursors are left unchanged.
				if ( this._currentPageSequence <= this._homePageSequence ) {
					this._lastDropLocation = HOME;
				}
				return page;
			}
			
			if ( this._previousBatchId == null ) {
				this._currentPageSequence++;
				return page;
			}
			
			fetchPreviousData();
			page = this._allPages.get(this._currentPageSequence);
			if ( page != null ) {
				if ( this._currentPageSequence <= this._homePageSequence ) {
					this._lastDropLocation = HOME;
				}
				return page;
			}
			
			this._currentPageSequence++;
		}
		
		return page;
	}
	
	/**
	 * Requests the batch after the active next cursor and adds its flanks in order until one is
	 * already cached, which marks an overlap: the first block reaching the home block, or the home
	 * block reaching the last block. After a failed request nothing changes and getNext undoes its
	 * step.
	 */
	private void fetchNextData() {
		JLeaderboardResponse data;
		try {
			this._request.setPaginationid(this._nextBatchId);
			HTTPJSONStatus<JLeaderboardResponse> response = InetManager.doGetJSON(LB_URL + "?userdata=" + _request.toJSON(), JLeaderboardResponse.class);
			if ( response == null ) {
				return;
			}
			data = response.getData();
		} catch (DataException e) {
			return;
		}
		
		List<JLeaderboardPage> flanks = data.getFlanks();
		if ( flanks != null ) {
			for ( JLeaderboardPage flank : flanks ) {
				if ( !this._allPages.containsKey(flank.getSeq()) ) {
					this._allPages.put(flank.getSeq(), flank);
				} else {
					if ( this._lastDropLocation == FIRST ) {
						this._firstOverlap = true;
					} else if ( this._lastDropLocation == HOME ) {
						this._lastOverlap = true;
					}
					break;
				}
			}
		}
		
		JPagination pagination = data.getPagination();
		if ( pagination == null ) {
			return;
		}
		
		// On overlap the first block joins the home block: it takes the home forward cursor, and
		// _homePrevious is cleared since no gap remains behind home. Without overlap the first
		// block's cursor advances to the batch's next.
		if ( this._lastDropLocation == FIRST ) {
			if ( this._firstOverlap ) {
				this._firstNext = this._homeNext;
				this._homePrevious = null;
			} else {
				this._firstNext = pagination.getNext();
			}
			this._nextBatchId = this._firstNext;
		} else if ( this._lastDropLocation == HOME ) {
			// The home block meeting the last block clears _homeNext, which ends forward fetching,
			// and the last block takes the home previous cursor. In the last block neither branch
			// runs and the cursors stay as they were.
			if ( this._lastOverlap ) {
				this._lastPrevious = this._homePrevious;
				this._homeNext = null;
			} else {
				this._homeNext = pagination.getNext();
			}
			this._nextBatchId = this._homeNext;
		}
	}
	
	/**
	 * Backward counterpart of fetchNextData, except that overlap is judged from the batch's first
	 * flank alone and every uncached flank is added rather than stopping at the first cached one.
	 */
	private void fetchPreviousData() {
		JLeaderboardResponse data;
		try {
			this._request.setPaginationid(this._previousBatchId);
			HTTPJSONStatus<JLeaderboardResponse> response = InetManager.doGetJSON(LB_URL + "?userdata=" + _request.toJSON(), JLeaderboardResponse.class);
			if ( response == null ) {
				return;
			}
			data = response.getData();
		} catch (DataException e) {
			return;
		}
		
		List<JLeaderboardPage> flanks = data.getFlanks();
		if ( flanks != null ) {
			// The last block meeting the home block sets _lastOverlap; the home block meeting the
			// first block sets _firstOverlap.
			if ( !flanks.isEmpty() && this._allPages.containsKey(flanks.get(0).getSeq())) {
				if ( this._lastDropLocation == LAST ) {
					this._lastOverlap = true;
				} else if ( this._lastDropLocation == HOME ) {
					this._firstOverlap = true;
				}
			}
			
			for ( JLeaderboardPage flank : flanks ) {
				if ( !this._allPages.containsKey(flank.getSeq()) ) {
					this._allPages.put(flank.getSeq(), flank);
				}
			}
		}
		
		JPagination pagination = data.getPagination();
		if ( pagination == null ) {
			return;
		}
		
		// Cursor merging mirrors fetchNextData but moves the backward cursor of the extended
		// region; e.g. without overlap in the home block, _homePrevious becomes the batch's
		// previous cursor for the next backward fetch.
		if ( this._lastDropLocation == LAST ) {
			if ( this._lastOverlap ) {
				this._lastPrevious = this._homePrevious;
				this._homeNext = null;
			} else {
				this._lastPrevious = pagination.getPrevious();
			}
			this._previousBatchId = this._lastPrevious;
		} else if ( this._lastDropLocation == HOME ) {
			if ( this._firstOverlap ) {
				this._firstNext = this._homeNext;
				this._homePrevious = null;
			} else {
				this._homePrevious = pagination.getPrevious();
			}
			this._previousBatchId = this._homePrevious;
		}
	}

	public boolean isInitialized() {
		//If server responded to our request
		return this._isInitialized.get();
	}
	
	/**
	 * True only after a successful first fetch that cached no page, since any cached page gives a
	 * home sequence through the fallback in populateLeaderboard.
	 */
	public boolean isNoData() {
		return (isInitialized() && this._homePageSequence == -1);
	}
}
