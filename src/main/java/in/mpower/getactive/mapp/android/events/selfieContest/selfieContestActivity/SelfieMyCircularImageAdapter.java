/*
 * Shows selfie posts as circular thumbnails whose overlays reflect each post's review status and
 * points. onBindViewHolder draws the circular image, adding a border when the post has points,
 * then passes the header status to handleSelfieStatus. That method chooses among the hourglass,
 * points, approved and rejected overlays through the show and hide helpers. Holders are recycled,
 * so each handled status sets the visibility of every overlay explicitly. updateSelfiePost keeps
 * the list in step with single-post changes as SelfieGridAdapter does, and taps open
 * SelfieExpandedActivity for a result, so the context must be an Activity.
 */
package in.mpower.getactive.mapp.android.events.selfieContest.selfieContestActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AlignmentSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.selfieContest.models.SelfiePost;
import in.mpower.getactive.mapp.android.events.selfieContest.selfieExpandedActivity.SelfieExpandedActivity;

import java.util.ArrayList;

public class SelfieMyCircularImageAdapter extends RecyclerView.Adapter<SelfieMyCircularImageAdapter.MySelfieCircularViewHolder> {

    /**
     * Stored by reference and not copied. It must be set before the RecyclerView calls
     * getItemCount, which dereferences it.
     */
    private ArrayList<SelfiePost> selfiePosts;
    private Context context;

    SelfieMyCircularImageAdapter(Context context) {
        this.context = context;
    }

    void setSelfiePosts(ArrayList<SelfiePost> selfiePosts) {
        this.selfiePosts = selfiePosts;
    }

    public ArrayList<SelfiePost> getSelfiePosts() {
        return selfiePosts;
    }

    @NonNull
    @Override
    public MySelfieCircularViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.selfie_horizontal_recycler_item, parent, false);
        return new MySelfieCircularViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MySelfieCircularViewHolder holder, int position) {
        final SelfiePost selfiePost = selfiePosts.get(position);

        final String thumbnail = selfiePost.getData().getThumbnail();
        if (thumbnail != null) {
            byte[] bytes = Base64.decode(thumbnail, Base64.NO_WRAP);
            final Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            // Selfies that earned points get a gold border
            int width = 0;
            // A null or non-positive points value keeps the width at 0. For example, 10 points
            // draws a border 15 wide and 0 points draws none.
            if(selfiePost.getHeader().getPoints() != null && selfiePost.getHeader().getPoints() > 0){
                width = 15;
            }

            // The border color is fixed, and only the width varies with points.
            holder.mySelfieImage.setImageBitmap(AndroidUtils.getCircularBitmapWithBorder(bmp, width, Color.parseColor("#fbc815")));
        } else {
            holder.mySelfieImage.setImageDrawable(null);
        }

        if (selfiePost.getHeader().getStatus() != null) {
            handleSelfieStatus(holder, selfiePost);
        }

        // Only the JSON form of the post is passed here, with no author-name extra.
        holder.parentlayout.setOnClickListener(v -> {
            Gson gson = new Gson();
            String selfieObject = gson.toJson(selfiePost, SelfiePost.class);

            Intent intent = new Intent(context, SelfieExpandedActivity.class);
            intent.putExtra("selfieObject", selfieObject);
            ((Activity) context).startActivityForResult(intent, SelfieExpandedActivity.ACTIVITY_REQUEST_CODE);
        });

    }

    /**
     * UPLOADED and INITIATED share the pending look: the hourglass is shown and the points badge
     * and both status icons are hidden. A status outside the four cases leaves every view as it
     * was.
     */
    private void handleSelfieStatus(MySelfieCircularViewHolder holder, SelfiePost selfiePost) {
        switch (selfiePost.getHeader().getStatus()) {
            case UPLOADED:
                showHourGlassLayout(holder);
                hidePointsLayout(holder);
                holder.mySelfieApprovedStatus.setVisibility(View.GONE);
                holder.mySelfieRejectedStatus.setVisibility(View.GONE);
                break;

            case INITIATED:
                showHourGlassLayout(holder);
                hidePointsLayout(holder);
                holder.mySelfieApprovedStatus.setVisibility(View.GONE);
                holder.mySelfieRejectedStatus.setVisibility(View.GONE);
                break;

            case APPROVED:
                handleApprovedSelfie(holder, selfiePost);
                break;

            case REJECTED:
                hideHourGlassLayout(holder);
                hidePointsLayout(holder);
                holder.mySelfieApprovedStatus.setVisibility(View.GONE);
                holder.mySelfieRejectedStatus.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * The color filter must be removed on recycled holders, or a pending post's tint would stay on
     * an approved or rejected image.
     */
    private void hideHourGlassLayout(MySelfieCircularViewHolder holder) {
        holder.mySelfieImage.setColorFilter(null);
        holder.hourGlass.setVisibility(View.GONE);
    }

    private void showHourGlassLayout(MySelfieCircularViewHolder holder) {
        // The tint stays on the ImageView until hideHourGlassLayout clears it.
        holder.mySelfieImage.setColorFilter(Color.parseColor("#BF252525"));
        holder.hourGlass.setVisibility(View.VISIBLE);
    }

    /**
     * Points above zero replace the approved icon with the points badge. Null or zero points fall
     * back to the plain approved icon, with the badge hidden.
     */
    private void handleApprovedSelfie(@NonNull MySelfieCircularViewHolder holder, SelfiePost selfiePost) {
        hideHourGlassLayout(holder);

        if (selfiePost.getHeader().getPoints() != null && selfiePost.getHeader().getPoints() > 0) {
            holder.mySelfieApprovedStatus.setVisibility(View.GONE);
            holder.mySelfieRejectedStatus.setVisibility(View.GONE);

            holder.pointsView.setText(getPointsSpannableString(selfiePost.getHeader().getPoints()));
            showPointsLayout(holder);
        } else {
            hidePointsLayout(holder);
            holder.mySelfieApprovedStatus.setVisibility(View.VISIBLE);
            holder.mySelfieRejectedStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Builds two centered lines; for example, 25 gives "25" above "POINTS". The second span,
     * including its leading newline, is drawn at 0.8 of the text size.
     */
    private SpannableStringBuilder getPointsSpannableString(int points) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        SpannableString pointSpan = new SpannableString(Integer.toString(points));
        SpannableString pointTextSpan = new SpannableString("\nPOINTS");

        pointSpan.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, pointSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        pointTextSpan.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, pointTextSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        pointTextSpan.setSpan(new RelativeSizeSpan(0.8f), 0, pointTextSpan.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        spannableStringBuilder.append(pointSpan).append(pointTextSpan);
        return spannableStringBuilder;
    }

    /**
     * The frame, star and text are always changed together, so the badge never appears partly
     * shown.
     */
    private void hidePointsLayout(@NonNull MySelfieCircularViewHolder holder) {
        holder.pointsFrameLayout.setVisibility(View.GONE);
        holder.pointsStarView.setVisibility(View.GONE);
        holder.pointsView.setVisibility(View.GONE);
    }

    private void showPointsLayout(@NonNull MySelfieCircularViewHolder holder) {
        holder.pointsFrameLayout.setVisibility(View.VISIBLE);
        holder.pointsStarView.setVisibility(View.VISIBLE);
        holder.pointsView.setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the first entry whose header id matches, and unknown ids are ignored rather
     * than added. A valid, non-deleted post replaces the entry and refreshes that item alone.
     * Otherwise the entry is removed and the whole list is refreshed, since every later position
     * moves.
     */
    void updateSelfiePost(SelfiePost selfiePost) {
        for (int i = 0; i < selfiePosts.size(); ++i) {
            if (selfiePosts.get(i).getHeader().getId().equals(selfiePost.getHeader().getId())) {
                if (selfiePost.isValid() && !selfiePost.getHeader().isDeleted()) {
                    selfiePosts.set(i, selfiePost);
                    notifyItemChanged(i);
                } else {
                    selfiePosts.remove(i);
                    notifyDataSetChanged();
                }
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return selfiePosts.size();
    }

    class MySelfieCircularViewHolder extends RecyclerView.ViewHolder {
        private ImageView mySelfieImage, mySelfieApprovedStatus, mySelfieRejectedStatus, hourGlass, pointsStarView;
        private ConstraintLayout parentlayout;
        private FrameLayout pointsFrameLayout;
        private TextView pointsView;

        MySelfieCircularViewHolder(View itemView) {
            super(itemView);
            mySelfieImage = itemView.findViewById(R.id.my_selfie_circular_image);
            mySelfieApprovedStatus = itemView.findViewById(R.id.selfie_approved_status);
            mySelfieRejectedStatus = itemView.findViewById(R.id.selfie_rejected_status);
            hourGlass = itemView.findViewById(R.id.my_selfie_circular_hour_glass);
            parentlayout = itemView.findViewById(R.id.selfie_horizontal_recycler_item_constraint_layout);
            pointsStarView = itemView.findViewById(R.id.star_view);
            pointsFrameLayout = itemView.findViewById(R.id.points_frame_layout);
            pointsView = itemView.findViewById(R.id.points_text_view);
        }
    }

}
