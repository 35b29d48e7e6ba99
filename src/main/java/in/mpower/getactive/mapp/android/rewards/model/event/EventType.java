/*
 * Names the kinds of event a user can take part in.
 */
package in.mpower.getactive.mapp.android.rewards.model.event;

public enum EventType {

    CHALLENGE,
    RUN_RIOT,
    HRA

}
