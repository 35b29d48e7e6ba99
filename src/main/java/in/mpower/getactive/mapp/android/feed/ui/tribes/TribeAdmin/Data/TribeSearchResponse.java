/*
 * Holds a search result count and a list of entries, each pairing a user with that user's
 * membership status in a tribe.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Data;

import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.model.User;

import java.util.List;

public class TribeSearchResponse {
    /**
     * count is returned exactly as stored and is never compared with the size of result.
     */
    private int count;
    private List<SearchUser> result;


    public int getCount() {
        return count;
    }

    public List<SearchUser> getResult() {
        return result;
    }

    /**
     * Entries can be changed through their setters, so a caller can update a shown result's status
     * or user in place after reading it.
     */
    public static class SearchUser {

        private Tribe.MembershipStatus status;
        private User user;

        public void setStatus(Tribe.MembershipStatus status) {
            this.status = status;
        }

        public void setUser(User user) {
            this.user = user;
        }

        public User getUser() {
            return user;
        }

        public Tribe.MembershipStatus getStatus() {
            return status;
        }
    }
}
