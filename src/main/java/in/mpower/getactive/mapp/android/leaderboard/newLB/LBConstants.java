/*
 * Shared leaderboard settings: a page size of 10 and four datastore key strings.
 */
package in.mpower.getactive.mapp.android.leaderboard.newLB;

public class LBConstants {
    public static final int PAGE_SIZE = 10;
    public static final String DS_KEY_LB_W_G = "datastore.lb.weekly.general";
    public static final String DS_KEY_LB_M_G = "datastore.lb.monthly.general";
    public static final String DS_KEY_LB_W_B = "datastore.lb.weekly.buddy";
    public static final String DS_KEY_LB_M_B = "datastore.lb.monthly.buddy";
}
