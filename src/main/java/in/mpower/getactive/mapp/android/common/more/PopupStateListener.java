/*
 * Called when the More sheet is cancelled; MoreBottomSheetActivity finishes itself in response.
 */
package in.mpower.getactive.mapp.android.common.more;

public interface PopupStateListener {
    public void onCancel();
}
