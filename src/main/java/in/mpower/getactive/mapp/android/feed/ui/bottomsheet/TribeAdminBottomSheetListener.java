/*
 * Callback receiving the option code chosen in a tribe admin bottom sheet.
 */
package in.mpower.getactive.mapp.android.feed.ui.bottomsheet;

public interface TribeAdminBottomSheetListener{
    void selectedAdminOptionListener(int option);
}
