/*
 * Shows the tribe admin menu with add member, member requests and members rows, passing code 1, 2
 * or 3 to a TribeAdminBottomSheetListener. getInstance stores the listener in a static field
 * before creating the fragment, and onCreateView inflates the layout and wires the rows to that
 * field.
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

public class TribeAdminBottomSheet extends BottomSheetDialogFragment {
    public static final int ADD_MEMBER = 1, MEMBERS_REQUEST = 2, MEMBERS = 3;
    /**
     * Static, so every instance reports to whichever listener the latest getInstance call stored.
     */
    static TribeAdminBottomSheetListener bottomSheetListener;

    public static TribeAdminBottomSheet getInstance(TribeAdminBottomSheetListener listener){
        bottomSheetListener = listener;
        return new TribeAdminBottomSheet();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tribe_admin_setting_bottomsheet,container,false);
        initializeView(view);
        return view;
    }

    void initializeView(View view){
        TextView addMember = view.findViewById(R.id.tv_add_members);
        TextView membersRequest = view.findViewById(R.id.tv_member_request);
        TextView members = view.findViewById(R.id.tv_members);
        // The static listener is read when a row is tapped, not when the row is wired.
        addMember.setOnClickListener(v -> bottomSheetListener.selectedAdminOptionListener(ADD_MEMBER));
        membersRequest.setOnClickListener(v -> bottomSheetListener.selectedAdminOptionListener(MEMBERS_REQUEST));
        members.setOnClickListener(v -> bottomSheetListener.selectedAdminOptionListener(MEMBERS));
    }
}
