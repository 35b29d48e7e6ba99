/*
 * Shows a two-row admin sheet whose remove row sends DELETE (1) and cancel row sends CANCEL (2) to
 * a TribeAdminBottomSheetListener stored statically by getInstance. It reuses the listener
 * interface of TribeAdminBottomSheet, whose codes 1 and 2 mean add member and member requests, so
 * a host serving both sheets must know which one is open.
 */
package in.mpower.getactive.mapp.android.feed.ui.bottomsheet;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.feed.R;

public class TribeAdminOptionBottomSheet extends BottomSheetDialogFragment {
    public static final int DELETE = 1, CANCEL = 2;
    /**
     * A separate static field from TribeAdminBottomSheet's, set only by this class's getInstance.
     */
    static TribeAdminBottomSheetListener bottomSheetListener;

    public static TribeAdminOptionBottomSheet getInstance(TribeAdminBottomSheetListener listener){
        bottomSheetListener = listener;
        return new TribeAdminOptionBottomSheet();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tribe_admin_options_layout,container,false);
        initializeView(view);
        return view;
    }

    void initializeView(View view){
        TextView delete = view.findViewById(R.id.tv_remove);
        TextView cancel = view.findViewById(R.id.tv_cancel);
        delete.setOnClickListener(v -> bottomSheetListener.selectedAdminOptionListener(DELETE));
        cancel.setOnClickListener(v -> bottomSheetListener.selectedAdminOptionListener(CANCEL));
    }
}
