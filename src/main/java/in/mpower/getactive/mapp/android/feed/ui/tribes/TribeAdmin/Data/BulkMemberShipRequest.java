/*
 * Holds an owner action with an apply-to-all flag; its only constructor sets the flag to true and
 * leaves the user id list null.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Data;

import java.util.List;

public class BulkMemberShipRequest {

    private Boolean applyToAllRecvRequests=false;
    private UserActionRequest.OwnerUserAction action;
     private List<String> userIds;

    public BulkMemberShipRequest(UserActionRequest.OwnerUserAction action) {
        this.action=action;
        this.applyToAllRecvRequests=true;
    }
}
