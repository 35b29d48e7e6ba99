package in.mpower.getactive.mapp.android.leaderboard;

/**
 * Leaderboard scope; BottomSheetFilter compares ACTIVITY's "Global" text with the checked radio
 * button's label.
 */
public enum FilterTypeActivityOrBuddy {

    ACTIVITY("Global"), BUDDY("Buddy");

    private final String name;

    public String getName() {
        return name;
    }

    FilterTypeActivityOrBuddy(String s) {
        name = s;
    }
}
