/*
 * Receives a chosen search result's rank, or an image tap with rank, URL and id.
 */
package in.mpower.getactive.mapp.android.leaderboard;

public interface ProfileSearchListener {
    void onSearchSelected(int rank);
    void onImageClicked(int rank, String userImageUrl, String id);
}
