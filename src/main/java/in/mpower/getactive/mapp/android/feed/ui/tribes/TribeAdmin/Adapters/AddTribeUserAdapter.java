/*
 * Shows tribe search results as rows with a name, a profile picture and an add button, and turns a
 * button tap into an INVITE action on the given TribeMemberProcessInterface. The adapter keeps the
 * caller's list reference instead of copying it, so the caller must notify the adapter after
 * changing that list. Image options are built once in the constructor and shared by every row.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.StringUtils;
import in.mpower.getactive.mapp.android.common.views.ImageViewRounded;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Data.TribeSearchResponse;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Data.UserActionRequest;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.TribeMemberProcessInterface;
import in.mpower.getactive.mapp.android.feed.ui.tribes.adapter.TribeAdapter;

import java.util.List;

public class AddTribeUserAdapter extends RecyclerView.Adapter<AddTribeUserAdapter.CustomAddViewHolder> {

    private final String TAG = TribeAdapter.class.getSimpleName();

    protected Context context;
    protected DisplayImageOptions options;
    protected List<TribeSearchResponse.SearchUser> userList;
    protected TribeMemberProcessInterface listener;


    /**
     * c supplies the inflater and the default image, l holds the rows in display order (a null
     * list gives zero rows), and ll receives each invite tap.
     */
    public AddTribeUserAdapter(Context c, List<TribeSearchResponse.SearchUser> l, TribeMemberProcessInterface ll) {
        context = c;
        userList = l;
        listener = ll;
        options = AndroidUtils.initImageLoader(context);
    }

    @NonNull
    @Override
    public CustomAddViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.add_tribe_user_layout, viewGroup, false);
        return new CustomAddViewHolder(view);
    }

    /**
     * A null list entry returns early, leaving whatever a recycled holder last showed. Otherwise
     * the name is capitalized, and a non-empty image URL is loaded through the shared ImageLoader.
     * A null or empty URL gets the default drawable, so a recycled row does not keep an earlier
     * user's picture.
     */
    @Override
    public void onBindViewHolder(@NonNull CustomAddViewHolder viewHolder, int i) {
        TribeSearchResponse.SearchUser item = userList.get(i);
        if (item == null) {
            return;
        }
        // Bind data for object
        viewHolder.tvName.setText(StringUtils.capitalized(item.getUser().getName()));
        if (item.getUser().getImageUrl() != null && !item.getUser().getImageUrl().isEmpty()) {
            ImageLoader.getInstance().displayImage(item.getUser().getImageUrl(), viewHolder.ivUserProfile, options);
        } else {
            viewHolder.ivUserProfile.setImageDrawable(AndroidUtils.getDefaultUserImageDrawable(context));
        }
        // A new click listener is set on each bind, so the button always invites the user
        // currently bound to this holder, not one from an earlier position.
        viewHolder.addUser_Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.performUserAction(item.getUser(), UserActionRequest.OwnerUserAction.INVITE);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return userList == null ? 0 : userList.size();
    }

    /**
     * Caches the three views from add_tribe_user_layout so binding needs no repeated lookups.
     */
    class CustomAddViewHolder extends RecyclerView.ViewHolder {
        public ImageViewRounded ivUserProfile;
        Button addUser_Btn;
        public TextView tvName;

        public CustomAddViewHolder(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.tvUserName);
            ivUserProfile = (ImageViewRounded) v.findViewById(R.id.ivRoundedProfile);
            addUser_Btn = v.findViewById(R.id.addUser_btn);
        }
    }
}
