/*
 * Receives filter choices from LBFilterAdapter in three forms.
 */
package in.mpower.getactive.mapp.android.leaderboard.filter;

import in.mpower.getactive.mapp.android.common.profile.LabelListData;
import in.mpower.getactive.mapp.android.common.profile.LeaderboardFilterType;

import java.util.List;

public interface LBAdditionalFilterInterface {

	/**
	 * Called when the switch of a filter flagged as a parameter is toggled, and carries its filter
	 * type.
	 */
	void onSelect(String code, LeaderboardFilterType type, boolean isSelected);

	/**
	 * Called when the switch of a filter that is not a parameter is toggled.
	 */
	void onSelect(String code, boolean isSelected);

	/**
	 * Called on a radio choice, with the chosen label code and the whole sorted label list.
	 */
	void onSelect(String code, List<LabelListData> labels);
}
