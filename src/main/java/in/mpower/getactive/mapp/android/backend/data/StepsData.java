/*
 * Wraps daily steps data: basic activity data is always built from it, and extended data only when
 * the source holds some, which hasExtendedStepsData reports.
 */
package in.mpower.getactive.mapp.android.backend.data;

import in.mpower.getactive.mapp.android.backend.data.adapter.JStepsData;

public class StepsData extends DataObject<JStepsData> {

	private UserActivityData _uad = null;
	private UserActivityDataExtended _uade = null;

	public StepsData(JStepsData data) {
		super(data);
		// The constructor needs non-null data, since it reads the steps here.
		_uad = new UserActivityData(_data.getSteps());
		if (_data.getExtended() != null) {
			_uade = new UserActivityDataExtended(_data.getExtended());
		}
	}

	public int getGoal() {
		return _data.getGoal().getDailyGoal();
	}

	public int getRecommendedSteps() {
		return _data.getRecommeded();
	}

	public boolean hasExtendedStepsData() {
		return _uade != null;
	}

	public UserActivityDataExtended getExtendedData() {
		return _uade;
	}

	public UserActivityData getUserActivityData() {
		return _uad;
	}

}
