/*
 * Carries search text to TribeFragment, which filters its adapter with it.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces;

public interface TribeListener {
    public void onTribeSearch(final String searchText);
}
