/*
 * Lists users already invited to a tribe, reusing TribeMemberAdapter's row binding. It adds a
 * cancel icon that sends CANCEL_INVITE for that row's user to the shared listener. It supplies its
 * own layout and holder type, and binding relies on every holder being that subclass.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.model.User;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Data.UserActionRequest;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.TribeMemberProcessInterface;
import in.mpower.getactive.mapp.android.feed.ui.tribes.adapter.TribeMemberAdapter;

import java.util.List;

public class InvitedTribeUserAdapter extends TribeMemberAdapter {


    public InvitedTribeUserAdapter(Context c, List<User> l, TribeMemberProcessInterface tmvm) {
        super(c, l, tmvm);
    }

    /**
     * Must return InviteTribeCustomViewHolder, because onBindViewHolder casts every holder to it.
     */
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.invited_tribe_user_layout, viewGroup, false);
        return new InviteTribeCustomViewHolder(view);
    }

    /**
     * The superclass binds the common row fields first. This method then wires the cancel icon,
     * replacing its listener on each bind so it acts on the user at position i.
     */
    @Override
    public void onBindViewHolder(CustomViewHolder viewHolder, int i) {
        super.onBindViewHolder(viewHolder, i);
        User user = userList.get(i);
        InviteTribeCustomViewHolder customProfileViewHolder = (InviteTribeCustomViewHolder) viewHolder;
        customProfileViewHolder.cancelInvite_Iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.performUserAction(user, UserActionRequest.OwnerUserAction.CANCEL_INVITE);
            }
        });

    }

    /**
     * Adds the cancel icon from invited_tribe_user_layout to the base holder's views.
     */
    public class InviteTribeCustomViewHolder extends CustomViewHolder {
        ImageView cancelInvite_Iv;

        public InviteTribeCustomViewHolder(View v) {

            super(v);
            cancelInvite_Iv = v.findViewById(R.id.cancel_invite_iv);
        }
    }
}
