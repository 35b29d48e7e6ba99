/*
 * Pairs a user id with one of five owner membership actions; the one-argument constructor leaves
 * userId null.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Data;

public class UserActionRequest {

    /**
     * BulkMemberShipRequest uses this same enum for its action field.
     */
    public enum OwnerUserAction {
        INVITE,
        ACCEPT_REQUEST,
        REJECT_REQUEST,
        REMOVE,
        CANCEL_INVITE
    }
    private String userId;
    private OwnerUserAction ownerUserAction;

    public UserActionRequest( String userId,  OwnerUserAction ownerUserAction) {
        this.userId = userId;
        this.ownerUserAction = ownerUserAction;
    }

    public UserActionRequest(OwnerUserAction ownerUserAction) {
        this.ownerUserAction = ownerUserAction;
    }
}
