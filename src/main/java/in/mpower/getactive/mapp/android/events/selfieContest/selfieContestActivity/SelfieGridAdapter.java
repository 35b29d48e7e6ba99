/*
 * Shows selfie posts as a grid of rounded thumbnails, each with its author's name, a like icon and
 * a like count, and opens an expanded view on tap. The owning screen supplies the post list
 * through setSelfies and the mask-id-to-participant map through setUserMaskParticipantHashMap.
 * onBindViewHolder reads both for each visible cell. updateSelfiePost applies one changed post to
 * that same list, either replacing it in place or dropping it, and then notifies the RecyclerView.
 * The context must be an Activity, because taps launch SelfieExpandedActivity for a result through
 * it.
 */
package in.mpower.getactive.mapp.android.events.selfieContest.selfieContestActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.chat.newChat.models.Participant;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.selfieContest.FirebaseUtils.FirebaseSelfieUtils;
import in.mpower.getactive.mapp.android.events.selfieContest.models.SelfiePost;
import in.mpower.getactive.mapp.android.events.selfieContest.selfieExpandedActivity.SelfieExpandedActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class SelfieGridAdapter extends RecyclerView.Adapter<SelfieGridAdapter.SelfieGridViewHolder> {

    /**
     * The list passed to setSelfies is stored by reference, not copied, so updateSelfiePost edits
     * the caller's list as well. It must be set before the RecyclerView calls getItemCount, which
     * dereferences it.
     */
    private ArrayList<SelfiePost> selfies;
    private Context context;
    /**
     * Keyed by a user's masked id. A missing map or a missing key shows an empty name instead of
     * failing.
     */
    private HashMap<String, Participant> userMaskParticipantHashMap;

    ArrayList<SelfiePost> getSelfies() {
        return selfies;
    }

    SelfieGridAdapter(Context context) {
        this.context = context;
    }

    void setSelfies(ArrayList<SelfiePost> selfies) {
        this.selfies = selfies;
    }

    void setUserMaskParticipantHashMap(HashMap<String, Participant> userMaskParticipantHashMap) {
        this.userMaskParticipantHashMap = userMaskParticipantHashMap;
    }

    @NonNull
    @Override
    public SelfieGridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.selfie_grid_item, parent, false);
        return new SelfieGridViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull SelfieGridViewHolder holder, final int position) {
        // The thumbnail is Base64 text without line breaks. The corner radius scales with the
        // decoded image: a 320-pixel-high bitmap gets a radius of 320 / 16 = 20.
        final SelfiePost selfiePost = selfies.get(position);
        final String thumbnail = selfiePost.getData().getThumbnail();
        if (thumbnail != null) {
            byte[] bytes = Base64.decode(thumbnail, Base64.NO_WRAP);
            final Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            holder.selfieImage.setImageBitmap(AndroidUtils.getRoundedCornerBitmap(bmp, (bmp.getHeight() / 16)));
        } else {
            holder.selfieImage.setImageDrawable(null);
        }

        holder.itemNameTextView.setText(getUsernameFromUserMaskId(selfiePost.getHeader().getCreatedBy()));

        if (isSelfieLikeByUser(position)) {
            holder.itemLikeButton.setImageDrawable(context.getResources().getDrawable(R.drawable.like_icon_filled));
        } else {
            holder.itemLikeButton.setImageDrawable(context.getResources().getDrawable(R.drawable.like_icon_white));
        }

        // The count is the number of entries in the reaction map, so three reacting users show
        // "3". A null social block, a null map and an empty map all show an empty label rather
        // than "0".
        if (selfiePost.getSocial() != null) {
            if (selfiePost.getSocial().getUserReactionMap() != null
                    && selfiePost.getSocial().getUserReactionMap().size() > 0) {
                holder.itemLikeCount.setText(String.valueOf(selfiePost.getSocial().getUserReactionMap().size()));
            } else {
                holder.itemLikeCount.setText("");
            }
        } else {
            holder.itemLikeCount.setText("");
        }

        // The post is serialized to JSON so the whole object fits in an Intent extra. The author's
        // name is resolved now and sent with it.
        holder.parentLayout.setOnClickListener(v -> {
            Gson gson = new Gson();
            String selfieObject = gson.toJson(selfiePost, SelfiePost.class);

            Intent intent = new Intent(context, SelfieExpandedActivity.class);
            intent.putExtra("selfieObject", selfieObject);
            intent.putExtra("name", getUsernameFromUserMaskId(selfiePost.getHeader().getCreatedBy()));
            ((Activity) context).startActivityForResult(intent, SelfieExpandedActivity.ACTIVITY_REQUEST_CODE);
        });
    }

    /**
     * Matches on header id and changes only the first match, and a post whose id is not in the
     * list is ignored rather than added. A valid, non-deleted post replaces the old entry and
     * refreshes just that item. An invalid or deleted post is removed and the whole list is
     * refreshed, because every later position shifts down by one.
     */
    void updateSelfiePost(SelfiePost selfiePost) {
        for (int i = 0; i < selfies.size(); ++i) {
            if (selfies.get(i).getHeader().getId().equals(selfiePost.getHeader().getId())) {
                if (selfiePost.isValid() && !selfiePost.getHeader().isDeleted()) {
                    selfies.set(i, selfiePost);
                    notifyItemChanged(i);
                } else {
                    selfies.remove(i);
                    notifyDataSetChanged();
                }
                break;
            }
        }
    }

    private String getUsernameFromUserMaskId(String usermaskId) {
        if (userMaskParticipantHashMap != null && userMaskParticipantHashMap.containsKey(usermaskId)) {
            return userMaskParticipantHashMap.get(usermaskId).getName();
        } else {
            return "";
        }
    }

    @Override
    public int getItemCount() {
        return selfies.size();
    }

    class SelfieGridViewHolder extends RecyclerView.ViewHolder {
        ImageView selfieImage, itemLikeButton;
        FrameLayout parentLayout;

        TextView itemNameTextView, itemLikeCount;

        SelfieGridViewHolder(View itemView) {
            super(itemView);
            selfieImage = itemView.findViewById(R.id.selfie_image);
            parentLayout = itemView.findViewById(R.id.selfie_item_layout);
            itemNameTextView = itemView.findViewById(R.id.grid_item_name_tv);
            itemLikeButton = itemView.findViewById(R.id.grid_item_like_image);
            itemLikeCount = itemView.findViewById(R.id.grid_item_likes_count_tv);
        }
    }

    /**
     * Returns true only when the current user's masked id is a key with a non-null value, so a key
     * mapped to null counts as not liked.
     */
    private boolean isSelfieLikeByUser(int pos) {
        boolean isSelfieLiked = false;
        SelfiePost selfiePost = selfies.get(pos);

        if (selfiePost.getSocial() == null || selfiePost.getSocial().getUserReactionMap() == null)
            return false;

        // The reaction map is keyed by the masked id of the reacting user
        if (selfiePost.getSocial().getUserReactionMap().keySet().contains(FirebaseSelfieUtils.maskIt(AuthManager.getInstance().getCurrentLoggedInUser()))
                && selfiePost.getSocial().getUserReactionMap().get(FirebaseSelfieUtils.maskIt(AuthManager.getInstance().getCurrentLoggedInUser())) != null) {
            isSelfieLiked = true;
        }

        return isSelfieLiked;
    }
}
