/*
 * Callback contract through which a sent search query string is delivered.
 */
package in.mpower.getactive.mapp.android.buddies;

public interface SearchSentListener {
    public void onSearch(String query);
}
