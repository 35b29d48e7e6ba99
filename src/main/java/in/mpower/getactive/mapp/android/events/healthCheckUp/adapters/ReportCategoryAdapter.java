/*
 * Shows test reports grouped by category; each row has the category name, an icon and a nested
 * RecyclerView listing that category's reports through ReportListAdapter. The icon shows the
 * ic_doc drawable first. When the category has an icon URL, Universal Image Loader fetches it with
 * memory and disk caching. The URL is also stored as the view's tag, so a late result for a
 * recycled row is dropped. The DownloadTestReport callback is not used here directly and is handed
 * to each nested adapter.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.ReportWithCategoryResp;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.DownloadTestReport;

import java.util.List;

public class ReportCategoryAdapter extends RecyclerView.Adapter<ReportCategoryAdapter.ReportCategoryViewHolder> {

    /**
     * One entry per category row, read by position and size only.
     */
    private List<ReportWithCategoryResp> values;
    private Context context;
    /**
     * Passed unchanged to every ReportListAdapter created during binding.
     */
    private DownloadTestReport downloadTestReport;

    public ReportCategoryAdapter(List<ReportWithCategoryResp> values, Context context, DownloadTestReport
            downloadTestReport) {
        this.values = values;
        this.context = context;
        this.downloadTestReport = downloadTestReport;
    }

    @NonNull
    @Override
    public ReportCategoryAdapter.ReportCategoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.test_result_category_list_item,
                viewGroup, false);
        return new ReportCategoryAdapter.ReportCategoryViewHolder(view);
    }

    static class ReportCategoryViewHolder extends RecyclerView.ViewHolder{
        TextView categoryName;
        ImageView categoryImage;
        RecyclerView categoryRecyclerView;

        public ReportCategoryViewHolder(View itemView) {
            super(itemView);
            categoryName = itemView.findViewById(R.id.category_name);
            categoryImage = itemView.findViewById(R.id.category_image);
            categoryRecyclerView = itemView.findViewById(R.id.category_report_rv);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final ReportCategoryAdapter.ReportCategoryViewHolder reportCategoryViewHolder, int i) {
        final ReportWithCategoryResp resp = values.get(i);
        reportCategoryViewHolder.categoryName.setText(resp.getCategoryData().getName());
        // The placeholder goes in first so a recycled row never keeps the previous category's icon
        // while loading or when this category has none.
        reportCategoryViewHolder.categoryImage.setImageResource(R.drawable.ic_doc);
        // The tag is set even when the URL is null; a pending load for the old URL then fails the
        // equals check below, because equals(null) is false.
        reportCategoryViewHolder.categoryImage.setTag(resp.getCategoryData().getIcon());
        if(resp.getCategoryData().getIcon() != null){
            // Caching in memory and on disk lets a row rebound to the same URL get its icon
            // without another download.
            DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisk(true).build();
            // loadImage returns at once and delivers the bitmap later in the callback, which sets
            // it on the holder only if the holder is still bound to the same icon URL.
            ImageLoader.getInstance().loadImage(resp.getCategoryData().getIcon(), options, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (imageUri.equals(reportCategoryViewHolder.categoryImage.getTag())) {
                        reportCategoryViewHolder.categoryImage.setImageBitmap(loadedImage);
                    }
                }
            });
        }
        // A new layout manager and adapter are built on each bind, so a recycled row loses the old
        // category's reports.
        reportCategoryViewHolder.categoryRecyclerView.setLayoutManager(new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false));
        // Nested scrolling is off so the enclosing parent, not each category's inner list, handles
        // scroll gestures.
        reportCategoryViewHolder.categoryRecyclerView.setNestedScrollingEnabled(false);
        // Reports are passed by reference together with the shared download callback.
        ReportListAdapter reportListAdapter = new ReportListAdapter(resp.getReports(), downloadTestReport);
        reportCategoryViewHolder.categoryRecyclerView.setAdapter(reportListAdapter);
    }

    @Override
    public int getItemCount() {
        return values.size();
    }
}
