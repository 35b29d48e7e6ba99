/*
 * Food-intake records grouped by a long date key, with the earliest and latest dates of the data
 * held. merge folds another instance in, either by replacing the map or by appending each day's
 * list, and it widens the date range.
 */
package in.mpower.getactive.mapp.android.activity.data;

import in.mpower.getactive.mapp.android.activity.FoodIntake;
import in.mpower.getactive.mapp.android.common.data.JAbstractData;
import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.util.List;
import java.util.Map;

public class JNutritionData extends JAbstractData<JNutritionData> {
	private Map<Long, List<FoodIntake>> data = null;
	/**
	 * -1 means no range known yet, and merge treats it as unset.
	 */
	private Long firstDate = -1L;
	private Long lastDate = -1L;

	public void setData(Map<Long, List<FoodIntake>> data) {
		this.data = data;
	}

	public Map<Long, List<FoodIntake>> getData() {
		return data;
	}

	public Long getFirstDate() {
		return firstDate;
	}

	public Long getLastDate() {
		return lastDate;
	}

	@Override
	public boolean merge(JNutritionData data) {
		// A null argument, or one without data, leaves this object unchanged and returns false.
		if (data == null || data.getData() == null)
			return false;

		// With no map here, or when isMerge declines, the incoming map reference replaces the
		// current one outright.
		if (this.data == null || !isMerge(data.getData(), data, "foodintake")) {
			this.data = data.getData();
		} else {
			Map<Long, List<FoodIntake>> map = data.getData();
			if (Assert.isNonEmpty(map)) {
				for (Long key : map.keySet()) {
					if (!this.data.containsKey(key)) {
						this.data.put(key, map.get(key));
					} else {
						// Appends to the list already held for that date, so that list object is
						// changed in place.
						this.data.get(key).addAll(map.get(key));
					}
				}
			}
		}

		// The range only widens. A range of 10..20 merged with 5..15 becomes 5..20.
		if (firstDate == -1L || firstDate > data.getFirstDate())
			firstDate = data.getFirstDate();
		if (lastDate == -1L || lastDate < data.getLastDate())
			lastDate = data.getLastDate();
		return true;
	}
}
