package in.mpower.getactive.mapp.android.leaderboard;

import in.mpower.getactive.mapp.android.leaderboard.data.LBFilters;

/**
 * Callbacks through which the leaderboard filter sheet reports choices to its host and reads the
 * host's current filters.
 */
interface BottomSheetSelectedListener {
    void selectedOptionListener(String text);
    void selectedFilterListener(LBFilters filteredResult);
    LBFilters getCurrentFilter(); }
