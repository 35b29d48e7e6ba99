/*
 * Callback through which the delete sheet reports the option a user tapped.
 */
package in.mpower.getactive.mapp.android.events.selfieContest.selfieExpandedActivity;

public interface SelfieDeleteSheetListener {
    void onSelfieDeleteSheetListener(SelfieDeleteOption selfieDeleteOption);
}
