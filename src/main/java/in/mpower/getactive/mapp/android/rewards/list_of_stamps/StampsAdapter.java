/*
 * Binds stamps to grid tiles and reports taps to a StampSelectionListener. setData copies the
 * given list and redraws every tile. Each bind shows a placeholder and then loads the stamp's
 * image from its URL through the shared ImageLoader, caching it in memory and on disk. When the
 * image arrives it is shown, and stamps not yet achieved also get a blurred copy of it as an
 * overlay. Each holder remembers the stamp it was last bound to, so a load that finishes after the
 * holder is reused is ignored.
 */
package in.mpower.getactive.mapp.android.rewards.list_of_stamps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.rewards.BlurBuilder;
import in.mpower.getactive.mapp.android.rewards.R;
import in.mpower.getactive.mapp.android.rewards.listener.StampSelectionListener;
import in.mpower.getactive.mapp.android.rewards.model.StampInfo;

import java.util.ArrayList;
import java.util.List;

public class StampsAdapter extends RecyclerView.Adapter<StampsAdapter.StampsViewHolder> {

    private DisplayImageOptions options;
    private List<StampInfo> allStamps = new ArrayList<>();
    private StampSelectionListener stampSelectionListener;

    StampsAdapter(@NonNull StampSelectionListener stampSelectionListener) {
        this.stampSelectionListener = stampSelectionListener;
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }

    @NonNull
    @Override
    public StampsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new StampsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_stamp_tile, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull StampsViewHolder holder, int position) {
        holder.populateData(allStamps.get(position));
    }

    @Override
    public int getItemCount() {
        return allStamps.size();
    }

    public void setData(List<StampInfo> stampInfoList) {
        // The adapter keeps its own copy, so later changes to the caller's list, such as
        // ListOfStampsViewModel.clear, do not change what is shown.
        if (!allStamps.isEmpty()) allStamps.clear();
        allStamps.addAll(stampInfoList);
        // Every tile is rebound; no item-level change events are sent.
        notifyDataSetChanged();
    }

    class StampsViewHolder extends RecyclerView.ViewHolder {

        final View parentView;
        final ImageView stampImageIv;
        final View blurView;
        /**
         * Compared by identity in the load callback to tell whether the holder still shows the
         * stamp whose image just finished loading.
         */
        private StampInfo boundStamp;

        StampsViewHolder(View itemView) {
            super(itemView);
            parentView = itemView;
            stampImageIv = itemView.findViewById(R.id.stamp_image_iv);
            blurView = itemView.findViewById(R.id.blur_view);
        }

        void populateData(@NonNull StampInfo stampInfo) {
            boundStamp = stampInfo;
            // The click listener is replaced on every bind, so a reused tile reports the stamp it
            // now shows.
            parentView.setOnClickListener(v -> stampSelectionListener.onStampSelected(stampInfo));
            // Stops any pending load for this ImageView left over from the stamp the holder showed
            // before.
            ImageLoader.getInstance().cancelDisplayTask(stampImageIv);
            // The placeholder stays in place when the stamp has no URL or until its image arrives.
            stampImageIv.setImageResource(R.drawable.ic_place_holder_stamp);
            if (stampInfo.getUrl() != null) {
                ImageLoader.getInstance().displayImage(CommonUtil.validateImageUrl(stampInfo.getUrl()),
                        stampImageIv, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Stale load check: a holder bound to stamp A and then reused for
                                // B before A's image arrives sees B here and ignores A's bitmap.
                                if (boundStamp != stampInfo) return;
                                stampImageIv.setImageBitmap(loadedImage);
                                // The blurred copy is made on every completed load, before the
                                // achieved check decides whether it is used.
                                showOrHideBlurBasedOnRequirement(stampInfo, getBlurredBitmap(blurView.getContext(), loadedImage));
                            }
                        });
            }
        }

        private void showOrHideBlurBasedOnRequirement(@NonNull StampInfo stampInfo, @NonNull Bitmap blurredBitmap) {
            // Only stamps not yet achieved show the blurred overlay; achieved stamps hide it.
            if (!stampInfo.isStampAchieved()) {
                blurView.invalidate();
                blurView.setVisibility(View.VISIBLE);
                blurView.setBackground(new BitmapDrawable(blurView.getContext().getResources(), blurredBitmap));
            } else blurView.setVisibility(View.GONE);
        }

        private Bitmap getBlurredBitmap(@NonNull Context context, @NonNull Bitmap loadedImage) {
            // Bitmap.copy with the same config and mutable set to true gives BlurBuilder a
            // separate bitmap, so the one shown in stampImageIv is not handed to it.
            return BlurBuilder.getBlurBitmapForImage(context, loadedImage.copy(loadedImage.getConfig(), true));
        }
    }

}
