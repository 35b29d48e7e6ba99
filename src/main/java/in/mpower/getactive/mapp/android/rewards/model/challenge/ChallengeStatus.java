/*
 * Lists the stages a challenge moves through, from initiation to finish.
 */
package in.mpower.getactive.mapp.android.rewards.model.challenge;

public enum ChallengeStatus {
    INITIATED,
    IN_PROGRESS,
    FINISHED
}
