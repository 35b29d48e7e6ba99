/*
 * Indexes trek routes by route id for lookup and then drops the list.
 */
package in.mpower.getactive.mapp.android.backend.data;

import in.mpower.getactive.mapp.android.backend.data.adapter.JTrekRoute;
import in.mpower.getactive.mapp.android.common.data.DataObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrekRoutes extends DataObject<List<JTrekRoute>> {
	protected Map<Long, JTrekRoute> _routeMap = new HashMap<Long, JTrekRoute>();

	/**
	 * The list must not be null, because process iterates it.
	 */
	protected TrekRoutes(List<JTrekRoute> data) {
		super(data);
		process();
	}

	protected void process() {
		for (Iterator<JTrekRoute> iterator = _data.iterator(); iterator.hasNext();) {
			JTrekRoute curr = iterator.next();
			// When two routes share an id, the later one in the list replaces the earlier one.
			_routeMap.put(curr.getRouteID(), curr);
		}
		_data = null;
	}

	/**
	 * Returns null for an id that was not in the list.
	 */
	public JTrekRoute getTrekRouteForId(long trekRouteId) {
		return _routeMap.get(trekRouteId);
	}
}
