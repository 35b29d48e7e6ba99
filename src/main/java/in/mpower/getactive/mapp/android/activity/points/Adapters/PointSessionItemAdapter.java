/*
 * Shows a list of PointInfo rows, each with a description and a point value passed through
 * CommonUtils number formatting. A year-view flag turns all three text views of a row white. The
 * flag is read only when a holder is created.
 */
package in.mpower.getactive.mapp.android.activity.points.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.points.Data.PointInfo;

import java.util.List;

public class PointSessionItemAdapter extends RecyclerView.Adapter<PointSessionItemAdapter.CustomViewHolder> {

    private List<PointInfo> pointInfoList;
    private Context context;
    /**
     * The flag is read in the holder constructor, not in onBindViewHolder. setYearView must
     * therefore be called before the list creates its holders, because holders made earlier keep
     * their old colours.
     */
    private Boolean isYearView = false;

    PointSessionItemAdapter(Context context, List<PointInfo> pointInfoList) {
        this.context = context;
        this.pointInfoList = pointInfoList;
    }

    public void setYearView(Boolean yearView) {
        isYearView = yearView;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CustomViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.points_session_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        PointInfo pointInfo = pointInfoList.get(position);
        holder.descTv.setText(pointInfo.getPointDesc());
        // The points are turned into a string first because the formatting helper takes a String.
        holder.pointsTv.setText(CommonUtils.formatNumberWithoutDecimal(String.valueOf(pointInfo.getPoints())));
    }

    @Override
    public int getItemCount() {
        return pointInfoList.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView descTv, pointsTv, pointsLabelTv;

        public CustomViewHolder(View itemView) {
            super(itemView);

            descTv = itemView.findViewById(R.id.desc_tv);
            pointsTv = itemView.findViewById(R.id.points_value_tv);
            pointsLabelTv = itemView.findViewById(R.id.points_label_tv);

            // This only turns text white. With the flag false, the layout's own colours stay.
            if (isYearView) {
                descTv.setTextColor(Color.WHITE);
                pointsTv.setTextColor(Color.WHITE);
                pointsLabelTv.setTextColor(Color.WHITE);
            }
        }
    }
}
