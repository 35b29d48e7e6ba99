/*
 * Response shape for the buddy search: a list of users, each with name, email id and image
 * strings; isValid always returns true.
 */
package in.mpower.getactive.mapp.android.buddies.data;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.ArrayList;
import java.util.List;

public class JBuddySearchList extends JSONAdapter {
    public List<SearchEntry> users;
    public JBuddySearchList () {
        // Starts as an empty list.
        users = new ArrayList<>();
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public static class SearchEntry {
        public String name;
        public String emailID;
        public String image;
    }
}
