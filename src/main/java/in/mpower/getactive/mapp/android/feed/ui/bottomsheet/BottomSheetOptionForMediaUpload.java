/*
 * Shows a bottom sheet offering gallery, camera and link choices and reports the tapped choice to
 * the hosting context as a bare int through BottomSheetSelectedListener. onAttach binds the host
 * as listener first; setupDialog then inflates the layout, wires the three rows and hooks a
 * behavior callback so that hiding the sheet by swipe dismisses the fragment.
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
import android.widget.TextView;

import in.mpower.getactive.mapp.android.feed.R;

public class BottomSheetOptionForMediaUpload extends BottomSheetDialogFragment {
    private BottomSheetSelectedListener bottomSheetListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The attaching context must implement the listener; otherwise the cast fails and is
            // rethrown with the context's text in the message.
            bottomSheetListener = (BottomSheetSelectedListener) context;
        } catch (ClassCastException e){
            throw new ClassCastException(context.toString() +
                    " must implement BottomSheetSelectedListener");
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.fragment_pic_upload_bottom, null);
        dialog.setContentView(contentView);
        TextView tvGallery = (TextView) contentView.findViewById(R.id.tvGallery);
        TextView tvCamera = (TextView) contentView.findViewById(R.id.tvCamera);
        TextView tvLink = (TextView) contentView.findViewById(R.id.tvLink);
        // The parent exists only after setContentView; its CoordinatorLayout params hold the
        // sheet's behavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams)
                ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        // Gallery sends 1, camera 3, link 4; codes 3 and 4 equal the edit and delete codes of
        // BottomSheetOptionForEditDelete, so the int alone does not say which sheet produced it.
        tvGallery.setOnClickListener((View v) -> bottomSheetListener.selectedOptionListener(1));
        tvCamera.setOnClickListener((View v) -> bottomSheetListener.selectedOptionListener(3));
        tvLink.setOnClickListener((View v) -> bottomSheetListener.selectedOptionListener(4));
    }

    //default BottomSheetBehavior.BottomSheetCallback
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Only a hidden state triggers dismiss; expanded, collapsed and settling are ignored.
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
