/*
 * Response shape for fetched buddy invites, held as two lists, invitor and invitee, of InviteEntry
 * records; isValid always returns true.
 */
package in.mpower.getactive.mapp.android.buddies.data;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.ArrayList;
import java.util.List;

public class JFetchInviteResp extends JSONAdapter {
    public List<InviteEntry> invitor;
    public List<InviteEntry> invitee;

    public JFetchInviteResp() {
        // Both lists start empty instead of null.
        invitor = new ArrayList<>();
        invitee = new ArrayList<>();
    }

    public static class InvitesAsInvitor {
        public long notificationid;
        public String buddylistid;
        public String[] to;
        public String creationdate;
        public String status;
    }

    public static class InvitesAsInvitee {
        public long notificationid;
        public String buddylistid;
        public String[] from;
        public String creationdate;
        public String status;
    }

    /**
     * The one entry type both lists use: a numeric notification id, to and from arrays, a long
     * created value and an int status.
     */
    public static class InviteEntry {
        public long notifID;
        public String[] to;
        public String[] from;
        public long created;
        public int status;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
