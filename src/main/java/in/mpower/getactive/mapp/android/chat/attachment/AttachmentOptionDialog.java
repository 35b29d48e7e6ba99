/*
 * Shows a bottom sheet with four attachment choices, camera, gallery, video and document, and
 * reports the tapped one as a number to a listener. getInstance stores that listener in a static
 * field shared by every dialog, so the most recent call decides who hears the clicks, and it must
 * run before the sheet is shown. setupDialog builds the view and hooks the sheet's behaviour so
 * dragging it hidden dismisses the dialog.
 */
package in.mpower.getactive.mapp.android.chat.attachment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.chat.R;

public class AttachmentOptionDialog extends BottomSheetDialogFragment {

    /**
     * Static, so it outlives any single dialog and is replaced by each getInstance call.
     */
    private static BottomSheetSelectedListener bottomSheetListener;

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Only a sheet dragged away (hidden) closes; a drag that ends expanded or collapsed
            // keeps it open.
            switch (newState) {
                case BottomSheetBehavior.STATE_HIDDEN:
                    dismiss();
                    break;
                case BottomSheetBehavior.STATE_EXPANDED:
                    break;
                case BottomSheetBehavior.STATE_COLLAPSED:
                    break;
                case BottomSheetBehavior.STATE_DRAGGING:
                    break;
                case BottomSheetBehavior.STATE_SETTLING:
                    break;
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    public static AttachmentOptionDialog getInstance(@NonNull BottomSheetSelectedListener mBottomSheetListener) {
        bottomSheetListener = mBottomSheetListener;
        return new AttachmentOptionDialog();
    }

    /**
     * setupDialog is marked restricted in the support library, hence the lint suppression.
     */
    @Override
    @SuppressLint("RestrictedApi")
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.fragment_pic_upload_bottomsheet, null);
        // The content view gains its parent only once set on the dialog, so this must come before
        // the getParent lookup below.
        dialog.setContentView(contentView);

        TextView tvCamera = (TextView) contentView.findViewById(R.id.tvCamera);
        TextView tvGallery = (TextView) contentView.findViewById(R.id.tvGallery);
        TextView tvDocument = (TextView) contentView.findViewById(R.id.tvDocument);
        TextView tvVideo = (TextView) contentView.findViewById(R.id.tvVideo);

        // The parent's layout params hold the BottomSheetBehavior; the cast assumes the parent
        // sits in a CoordinatorLayout.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();

        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        tvCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Option codes are camera 1, gallery 2, video 3 and document 4; the listener tells
                // the choices apart by these numbers alone.
                bottomSheetListener.selectedOptionListener(1);
            }
        });

        tvGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetListener.selectedOptionListener(2);
            }
        });

        tvVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetListener.selectedOptionListener(3);
            }
        });

        tvDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetListener.selectedOptionListener(4);
            }
        });
    }
}
