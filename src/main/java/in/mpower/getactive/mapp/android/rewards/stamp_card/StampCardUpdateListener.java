/*
 * Callback a stamp card implements so other code can ask it to recount.
 */
package in.mpower.getactive.mapp.android.rewards.stamp_card;

public interface StampCardUpdateListener {
    void onStampCountUpdated();
}
