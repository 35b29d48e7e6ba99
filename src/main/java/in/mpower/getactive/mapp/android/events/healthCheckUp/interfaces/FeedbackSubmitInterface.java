/*
 * Callback reporting whether a feedback submission succeeded, as a single boolean flag.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces;

public interface FeedbackSubmitInterface {
    public void feedbackSubmited(boolean isSuccessfull);
}
