/*
 * Pairs a reward request's status text with the user's updated challenge event, which is held as a
 * UserEventResponse under the name userChallengeResponse.
 */
package in.mpower.getactive.mapp.android.rewards.model.reward;

import in.mpower.getactive.mapp.android.rewards.model.event.UserEventResponse;

public class RewardClaimResponse {

    private String status;
    private UserEventResponse userChallengeResponse;


    public void setStatus(String status) {
        this.status = status;
    }

    public void setUserChallengeResponse(UserEventResponse userChallengeResponse) {
        this.userChallengeResponse = userChallengeResponse;
    }

    public String getStatus() {
        return status;
    }

    public UserEventResponse getUserChallengeResponse() {
        return userChallengeResponse;
    }
}
