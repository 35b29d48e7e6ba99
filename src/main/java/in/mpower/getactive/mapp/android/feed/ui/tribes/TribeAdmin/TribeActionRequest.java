/*
 * Pairs a tribe id with one user action; respondToInvitation passes it to PostData.with as the
 * body of its POST.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin;

public class TribeActionRequest {

    public static enum UserTribeAction {JOIN, ACCEPT_INVITATION, REJECT_INVITATION, LEAVE, FOLLOW, UNFOLLOW}

    private String tribeId;
    private UserTribeAction userTribeAction;

    public TribeActionRequest(String tribeId, UserTribeAction userTribeAction) {
        this.tribeId = tribeId;
        this.userTribeAction = userTribeAction;
    }
}
