/*
 * A request model that pairs a tribe id with one UserTribeAction, such as joining, leaving,
 * following or answering an invitation. It has a no-argument constructor, setters and getters, and
 * checks neither field.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

public class TribeActionRequest {

    private String tribeId;
    private UserTribeAction userTribeAction;

    public void setTribeId(String tribeId) {
        this.tribeId = tribeId;
    }

    public void setUserTribeAction(UserTribeAction userTribeAction) {
        this.userTribeAction = userTribeAction;
    }

    public TribeActionRequest() {
    }

    public TribeActionRequest(String tribeId, UserTribeAction userTribeAction) {
        this.tribeId = tribeId;
        this.userTribeAction = userTribeAction;
    }

    public String getTribeId() {
        return tribeId;
    }

    public UserTribeAction getUserTribeAction() {
        return userTribeAction;
    }

    public enum UserTribeAction {
        JOIN,
        ACCEPT_INVITATION,
        REJECT_INVITATION,
        LEAVE,
        UNFOLLOW,
        FOLLOW
    }
}
