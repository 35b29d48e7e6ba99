/*
 * A Serializable pairing of a reaction type string with the User who reacted.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

import java.io.Serializable;

public class UserReacted implements Serializable{

    /**
     * A free-form String; this class enforces no set of valid reaction types.
     */
    private String reactionType;
    private User user;

    public void setReactionType(String reactionType) {
        this.reactionType = reactionType;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getReactionType() {
        return reactionType;
    }

    public User getUser() {
        return user;
    }

    public UserReacted(String reactionType, User user) {
        this.reactionType = reactionType;
        this.user = user;
    }

    public UserReacted() {
    }

    /**
     * Embeds the user's own toString, so the output depends on User's implementation.
     */
    @Override
    public String toString() {
        return "UserReacted{" +
                "reactionType='" + reactionType + '\'' +
                ", user=" + user +
                '}';
    }
}
