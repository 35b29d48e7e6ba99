/*
 * Lists the states a user's attempt at a challenge can report, including none.
 */
package in.mpower.getactive.mapp.android.rewards.model.challenge;

public enum UserChallengeStatus {
    NONE,
    INPROGRESS,
    FAILED,
    COMPLETED
}
