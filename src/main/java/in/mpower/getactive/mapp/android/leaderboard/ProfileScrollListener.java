/*
 * Receives requests to scroll to a rank or to show a user's image.
 */
package in.mpower.getactive.mapp.android.leaderboard;

public interface ProfileScrollListener {
    void actionScroll(int rank);
    void actionOpenImageDialog(int rank, String userImageUrl,String id);
}
