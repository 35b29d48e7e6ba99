/*
 * Holds a user's accrued and redeemed point totals as parsed from JSON.
 */
package in.mpower.getactive.mapp.android.backend.data.adapter;

public class JUserPoints extends JSONAdapter {

    private String userid = null;
    private int accrued = 0, redeemed = 0;

    public String getUserid() {
	return userid;
    }

    public int getAccrued() {
	return accrued;
    }

    public int getRedeemed() {
	return redeemed;
    }

    public boolean isValid() {
	// Requires a non-blank user ID and no negative total: a userid of " " fails, while accrued 0
	// and redeemed 0 pass.
	return (userid != null && userid.trim().length() > 0 && accrued >= 0 && redeemed >= 0);
    }

}
