/*
 * A single no-argument callback signalling that a member was selected.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces;

public interface TribeMembersCallback {
    public void onMemberSelected();
}
