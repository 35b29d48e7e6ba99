/*
 * Carries the reply to a bounty-hunt action: a status string plus the destination, the user's
 * bounty, a challenge and the hunt info it may include.
 */
package in.mpower.getactive.mapp.android.events.bountyhunter;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

public class ActionResponse extends JSONAdapter {

    public static enum STATUS {
        NOT_STARTED, IN_PROGRESS, DEST_CONTINUE, CONTINUE, COMPLETED, ENDED, INVALID_DEST,
        DEST_NOT_REACHED, CHALLENGE, CHALLENGE_FAILED_RETRY, CHALLENGE_FAILED_CONTINUE
    }

    /**
     * No method here converts this to STATUS; getStatus returns the raw string, or null when
     * unset.
     */
    private String status = null;
    private Destination destination = null;
    private UserBounty userBounty = null;
    private BHChallenge challenge = null;
    private BHInfoJSON bhInfo = null;

    public String getStatus() {
        return status;
    }

    public Destination getDestination() {
        return destination;
    }

    public UserBounty getUserBounty() {
        return userBounty;
    }

    public BHChallenge getChallenge() {
        return challenge;
    }

    public BHInfoJSON getBhInfo() {
        return bhInfo;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
