/*
 * Holds a list of buddy entries, each of which carries a list of user strings. Both levels extend
 * JSONAdapter and report themselves valid whatever they contain.
 */
package in.mpower.getactive.mapp.android.chat.newChat.models;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.ArrayList;
import java.util.List;

public class BuddyList extends JSONAdapter {

    /**
     * Starts as an empty list rather than null, so a fresh instance returns an empty list from
     * getBuddies.
     */
    private List<BuddyData> buddies = new ArrayList<>();

    public List<BuddyData> getBuddies() {
        return buddies;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public static class BuddyData extends JSONAdapter {
        private List<String> user = new ArrayList<>();

        public void setUser(List<String> user) {
            this.user = user;
        }

        public List<String> getUser() {
            return user;
        }

        @Override
        public boolean isValid() {
            return true;
        }
    }
}
