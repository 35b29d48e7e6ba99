package in.mpower.getactive.mapp.android.common.utils;

/**
 * Use for dimissing a bottomsheet on pressing back key in the fragments contained inside it.
 */

public interface CustomBottomSheetDismissListener {

    /**
     * Takes no arguments; the implementer decides which sheet to close.
     */
    public void dismiss();
}
