/*
 * Splits a user's treks into one active trek, completed treks sorted by start date from latest to
 * earliest, and the routes the user has not tried. A route counts as tried when some trek with
 * status ACTIVE or COMPLETED uses its id. process runs in the constructor and then drops the raw
 * trek list and the route list, so only the three derived fields remain. createPersonalTrek posts
 * a join for a route and updates those fields when it succeeds.
 */
package in.mpower.getactive.mapp.android.backend.data;

import in.mpower.getactive.mapp.android.backend.data.adapter.JTrekData;
import in.mpower.getactive.mapp.android.backend.data.adapter.JTrekRoute;
import in.mpower.getactive.mapp.android.utils.DataException;
import in.mpower.getactive.mapp.android.utils.inet.HTTPJSONStatus;
import in.mpower.getactive.mapp.android.utils.inet.InetManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class PersonalTrek extends DataObject<List<JTrekData>> {
	protected static final String URL_CREATE_TREK = "http://www.fitness-portal.example/api/0.1/user/data/trek/join";

	protected JTrekData _activeTrek = null;
	protected List<JTrekData> _completedTreks = new ArrayList<JTrekData>();
	protected Set<JTrekRoute> _unattemptedTreks = new HashSet<JTrekRoute>();

	private List<JTrekRoute> _allTrekRoutes;

	/**
	 * p_trekRoutes must not be null, because process iterates it.
	 */
	public PersonalTrek(List<JTrekData> data, List<JTrekRoute> p_trekRoutes) {
		super(data);
		_allTrekRoutes = p_trekRoutes;
		process();
	}

	protected void process() {
		if (_data == null) {
			_data = new ArrayList<JTrekData>();
		}

		Set<Long> attemptedTreks = new HashSet<Long>();
		for (Iterator<JTrekData> iterator = _data.iterator(); iterator.hasNext();) {
			JTrekData trekData = iterator.next();
			// If several treks are ACTIVE, the last one in the list is kept.
			if (trekData.getStatus() == JTrekData.STATUS.ACTIVE) {
				_activeTrek = trekData;
			} else if (trekData.getStatus() == JTrekData.STATUS.COMPLETED) {
				_completedTreks.add(trekData);
			} else {
				// Treks with any other status are skipped and do not mark their route as tried.
				continue;
			}
			attemptedTreks.add(trekData.getTrekRouteID());
		}

		// For example, routes 1, 2 and 3 with an ACTIVE trek on 1, a COMPLETED trek on 2 and a
		// trek of another status on 3 leave only route 3 untried.
		for (Iterator<JTrekRoute> iterator = _allTrekRoutes.iterator(); iterator.hasNext();) {
			JTrekRoute route = iterator.next();
			if (!attemptedTreks.contains(route.getRouteID())) {
				_unattemptedTreks.add(route);
			}
		}

		Collections.sort(_completedTreks, new Comparator<JTrekData>() {

			@Override
			public int compare(JTrekData lhs, JTrekData rhs) {
				return (lhs.getStartDate() > rhs.getStartDate() ? -1 : (lhs.getStartDate() < rhs.getStartDate()) ? 1 : 0);
			}
		});
		_allTrekRoutes = null;
		_data = null;
	}

	public JTrekData getActivePersonalTrek() {
		return _activeTrek;
	}

	public List<JTrekData> getCompletedPersonalTreks() {
		return _completedTreks;
	}

	public Set<JTrekRoute> getNewTreksForUser() {
		return _unattemptedTreks;
	}

	/**
	 * Throws when a trek is already active. On success the new trek becomes the active one and its
	 * route leaves the untried set; a failed post throws and changes nothing.
	 */
	public JTrekData createPersonalTrek(JTrekRoute trekRoute) throws DataException {
		if (getActivePersonalTrek() != null) {
			throw new DataException("Invalid State");
		} else {
			String data = "userdata={\"trekrouteid\" : " + trekRoute.getRouteID() + "}";
			HTTPJSONStatus<JTrekData> postJSONData = InetManager.doPostJSON(URL_CREATE_TREK, data, JTrekData.class);
			if (postJSONData.isSuccess()) {
				_activeTrek = postJSONData.getData();
				_unattemptedTreks.remove(trekRoute);
			} else {
				throw new DataException("Failed to create data");
			}
			return postJSONData.getData();
		}

	}
}
