/*
 * Shows a bottom sheet of Edit, Delete, Bookmark and Cancel rows and reports each tap to the
 * hosting context as an int code through BottomSheetSelectedListener. A caller builds it through a
 * static getInstance factory, which writes two static flags before creating the fragment.
 * setupDialog later reads those flags when it inflates the layout, so the flags from the most
 * recent getInstance call govern the sheet. onAttach binds the listener before the dialog is
 * built, and a behavior callback dismisses the fragment once the sheet is swiped hidden.
 */
package in.mpower.getactive.mapp.android.feed.ui.bottomsheet;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.feed.R;

public class BottomSheetOptionForEditDelete extends BottomSheetDialogFragment {
    /**
     * Option codes handed to selectedOptionListener; the host switches on these values to act on a
     * tap.
     */
    public static final int CANCEL_OPTION_SELECTED = 2, EDIT_OPTION_SELECTED = 3, DELETE_OPTION_SELECTED = 4,
    BOOKMARK_OPTION_SELECTED = 5;
    /**
     * Static, so it is shared by every instance; when true the bookmark row reads as a removal and
     * the toast confirms a removal.
     */
    private static boolean shouldReverseBookmarkOption = false;
    private BottomSheetSelectedListener bottomSheetListener;
    /**
     * Static like the bookmark flag; when false, setupDialog leaves the Edit and Delete rows as
     * the layout defines them and gives them no click handlers.
     */
    private static boolean shouldShowEditOrDeleteOption = true;

    public static BottomSheetOptionForEditDelete getInstance(boolean isShouldShowEditOrDeleteOption) {
        shouldShowEditOrDeleteOption = isShouldShowEditOrDeleteOption;
        // Resets the bookmark flag so a reversed setting from an earlier two-argument call does
        // not carry over to this sheet.
        shouldReverseBookmarkOption = false;
        return new BottomSheetOptionForEditDelete();
    }

    public static BottomSheetOptionForEditDelete getInstance(boolean isShouldShowEditOrDeleteOption, boolean isReverseBookmarkOption) {
        shouldShowEditOrDeleteOption = isShouldShowEditOrDeleteOption;
        shouldReverseBookmarkOption = isReverseBookmarkOption;
        return new BottomSheetOptionForEditDelete();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The context passed on attach must implement the listener; any other context fails
            // the cast here.
            bottomSheetListener = (BottomSheetSelectedListener) context;
        } catch (ClassCastException e){
            // Rethrown with the context's text so the crash names the host that lacks the
            // interface.
            throw new ClassCastException(context.toString() +
                    " must implement BottomSheetSelectedListener");
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.fragment_pic_upload_bottom_tribe, null);
        dialog.setContentView(contentView);
        RelativeLayout rlEdit  = (RelativeLayout) contentView.findViewById(R.id.rlEdit);
        RelativeLayout rlCancel = (RelativeLayout) contentView.findViewById(R.id.rlCancel);
        RelativeLayout rlDelete = (RelativeLayout) contentView.findViewById(R.id.rlDelete);
        RelativeLayout rlBookmark = contentView.findViewById(R.id.rl_bookmark);
        // The inflated view gains a parent only after setContentView; that parent's
        // CoordinatorLayout params carry the sheet's BottomSheetBehavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)
                ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        // Only the label changes; the row still sends BOOKMARK_OPTION_SELECTED, so the host gets
        // the same code for adding and removing.
        if(shouldReverseBookmarkOption){
            TextView tvBookmarkFeed = rlBookmark.findViewById(R.id.bookmark_feed_tv);
            tvBookmarkFeed.setText(getString(R.string.remove));
        }

        rlCancel.setOnClickListener((View v) -> bottomSheetListener.selectedOptionListener(CANCEL_OPTION_SELECTED));
        if(shouldShowEditOrDeleteOption) {
            rlEdit.setVisibility(View.VISIBLE);
            rlDelete.setVisibility(View.VISIBLE);
            rlEdit.setOnClickListener((View v) -> bottomSheetListener.selectedOptionListener(EDIT_OPTION_SELECTED));
            rlDelete.setOnClickListener((View v) -> bottomSheetListener.selectedOptionListener(DELETE_OPTION_SELECTED));
        }
        rlBookmark.setOnClickListener((View v) -> {
            bottomSheetListener.selectedOptionListener(BOOKMARK_OPTION_SELECTED);
            // The toast text comes from the static flag, not from any result of the listener call,
            // and is shown right after the listener returns.
            String msg = (shouldReverseBookmarkOption)?"Successfully removed bookmark":"Successfully Bookmarked the post";
            Toast.makeText(rlBookmark.getContext(), msg, Toast.LENGTH_SHORT).show();
        });
    }

    //default BottomSheetBehavior.BottomSheetCallback
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Only STATE_HIDDEN acts, dismissing the fragment once the user swipes the sheet away;
            // the other listed states fall through with no effect.
            switch (newState) {
                case BottomSheetBehavior.STATE_HIDDEN:
                    dismiss();
                    break;
                case BottomSheetBehavior.STATE_EXPANDED:
                case BottomSheetBehavior.STATE_COLLAPSED:
                case BottomSheetBehavior.STATE_SETTLING:
                    break;
            }
        }
        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };
}
