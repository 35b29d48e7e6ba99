/*
 * Bundles a user's points with the offers open to them and the offers they have already redeemed.
 */
package in.mpower.getactive.mapp.android.backend.data.adapter;

import java.util.List;

public class JUserOffers extends JSONAdapter {

    private JUserPoints points = null;
    /**
     * Both lists stay null, not empty, when the JSON omits them, so callers must check for null
     * before looping.
     */
    private List<JOffer> offers = null, redeemed = null;

    public JUserPoints getPoints() {
	return points;
    }

    public List<JOffer> getOffers() {
	return offers;
    }

    public List<JOffer> getRedeemedOffers() {
	return redeemed;
    }

    public boolean isValid() {
	return true;
    }

}
