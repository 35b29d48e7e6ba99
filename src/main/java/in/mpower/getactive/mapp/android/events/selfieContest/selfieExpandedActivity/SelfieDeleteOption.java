/*
 * The two choices the delete sheet reports back to its listener.
 */
package in.mpower.getactive.mapp.android.events.selfieContest.selfieExpandedActivity;

enum SelfieDeleteOption {
    DELETE_OPTION,
    CANCEL
}
