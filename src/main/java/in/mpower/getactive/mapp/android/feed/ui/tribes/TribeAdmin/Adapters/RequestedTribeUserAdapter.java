/*
 * Lists pending join requests for a tribe, reusing TribeMemberAdapter's row binding. It adds
 * accept and reject icons that send ACCEPT_REQUEST or REJECT_REQUEST for that row's user to the
 * shared listener. It inflates its own layout and holder, which onBindViewHolder depends on.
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

public class RequestedTribeUserAdapter extends TribeMemberAdapter {

    public RequestedTribeUserAdapter(Context c, List<User> l, TribeMemberProcessInterface tmvm) { super(c, l, tmvm); }

    /**
     * The returned holder must be a RequestTribeUserViewHolder, because binding casts to it.
     */
    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
          View view = LayoutInflater.from(context).inflate(R.layout.requested_tribe_user_layout, viewGroup, false);
          return new RequestTribeUserViewHolder(view);
    }

    /**
     * After the superclass binds the shared fields, both icons get fresh listeners tied to the
     * user at position i, so a recycled row does not act on a previous user.
     */
    @Override
    public void onBindViewHolder(CustomViewHolder viewHolder, int i) {
        super.onBindViewHolder(viewHolder, i);
        User user = userList.get(i);
        RequestTribeUserViewHolder customProfileViewHolder = (RequestTribeUserViewHolder) viewHolder;
        customProfileViewHolder.acceptInvite_Iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.performUserAction(user, UserActionRequest.OwnerUserAction.ACCEPT_REQUEST);
            }
        });
        // Here the icon with id cancel_invite_iv rejects the request rather than cancelling an
        // invite.
        customProfileViewHolder.cancelInvite_Iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.performUserAction(user, UserActionRequest.OwnerUserAction.REJECT_REQUEST);
            }
        });
    }

    /**
     * Holds the two action icons from requested_tribe_user_layout on top of the base holder's
     * views.
     */
    public class RequestTribeUserViewHolder extends CustomViewHolder {
        ImageView cancelInvite_Iv, acceptInvite_Iv;

        public RequestTribeUserViewHolder(View v) {

            super(v);
            cancelInvite_Iv = v.findViewById(R.id.cancel_invite_iv);
            acceptInvite_Iv = v.findViewById(R.id.accept_invite_iv);
        }
    }
}
