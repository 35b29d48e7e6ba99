package in.mpower.getactive.mapp.android.leaderboard;

/**
 * Leaderboard periods; BottomSheetFilter sends the constant names themselves to its host as period
 * codes.
 */
public enum FilterTypeTime {
    M("Monthly"), W("Weekly"),O("Overall");

    private final String name;

    FilterTypeTime(String s) {
        this.name = s;
    }

    public String getName() {
        return name;
    }
}
