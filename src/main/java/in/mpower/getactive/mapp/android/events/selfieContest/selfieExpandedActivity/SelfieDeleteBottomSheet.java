/*
 * Shows a bottom sheet with delete and cancel choices for a selfie and passes the tapped choice to
 * a listener. The listener is handed over in getInstance and kept in a static weak reference. The
 * sheet inflates its own layout in setupDialog and wires both text views to that listener.
 */
package in.mpower.getactive.mapp.android.events.selfieContest.selfieExpandedActivity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.events.R;

import java.lang.ref.WeakReference;

public class SelfieDeleteBottomSheet extends BottomSheetDialogFragment {

    /**
     * Static, so every instance reports to the listener from the most recent getInstance call.
     * Held weakly, so a finished screen is not kept alive by it.
     */
    private static WeakReference<SelfieDeleteSheetListener> selfieDeleteSheetListener = new WeakReference<>(null);

    /**
     * The sheet gets its listener only through the static field; the new fragment itself holds no
     * state.
     */
    static SelfieDeleteBottomSheet getInstance(SelfieDeleteSheetListener selfieDeleteSheetListener) {
        SelfieDeleteBottomSheet.selfieDeleteSheetListener = new WeakReference<>(selfieDeleteSheetListener);
        return new SelfieDeleteBottomSheet();
    }

    /**
     * setupDialog is restricted in the support library, hence the lint suppression; the content
     * view is inflated here, not in onCreateView.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.selfie_delete_sheet_layout, null);
        dialog.setContentView(contentView);

        TextView deleteTextView = contentView.findViewById(R.id.delete_selfie_tv);
        TextView cancelTextView = contentView.findViewById(R.id.cancel_selfie_tv);

        // Neither click closes the sheet by itself; the listener decides, e.g. the activity
        // dismisses it on CANCEL.
        deleteTextView.setOnClickListener(v -> selfieDeleteSheetListener.get().onSelfieDeleteSheetListener(SelfieDeleteOption.DELETE_OPTION));
        cancelTextView.setOnClickListener(v -> selfieDeleteSheetListener.get().onSelfieDeleteSheetListener(SelfieDeleteOption.CANCEL));

    }
}
