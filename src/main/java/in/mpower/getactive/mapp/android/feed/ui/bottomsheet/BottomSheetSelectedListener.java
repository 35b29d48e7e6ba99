/*
 * Callback a host implements to receive a bottom sheet's chosen option code.
 */
package in.mpower.getactive.mapp.android.feed.ui.bottomsheet;

public interface BottomSheetSelectedListener {
    void selectedOptionListener(int option);
}
