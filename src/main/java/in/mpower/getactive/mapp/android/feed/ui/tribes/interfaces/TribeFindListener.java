/*
 * Carries search text to the find fragment, which filters its adapter with it.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces;

public interface TribeFindListener {

    public void onTribeSearch(final String searchText);
}
