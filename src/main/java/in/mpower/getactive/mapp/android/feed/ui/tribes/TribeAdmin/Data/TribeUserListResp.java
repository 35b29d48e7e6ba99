/*
 * Holds one page of users with two counts, total and count; it has only getters and never computes
 * either number itself.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Data;

import in.mpower.getactive.mapp.android.feed.ui.model.User;

import java.util.List;

public class TribeUserListResp {

    private int total;
    private int count;
    private List<User> users;

    public int getTotal() {
        return total;
    }

    public int getCount() {
        return count;
    }

    public List<User> getUsers() {
        return users;
    }
}
