/*
 * Lists PointDetailInfo entries, each as an upper-cased date label above a nested list of its
 * transactions. The nested list uses PointToolTipAdapter with the STEPS_EXT type and no four-row
 * cap. As a result each transaction shows an hour range rather than a calendar date.
 */
package in.mpower.getactive.mapp.android.activity.points.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.data.PointDetailInfo;
import in.mpower.getactive.mapp.android.activity.points.Data.TXN_REFTYPE;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PointDetailInfoAdapter extends RecyclerView.Adapter<PointDetailInfoAdapter.CustomViewHolder> {

    /**
     * The field is static, so every instance shares one formatter, and each constructor call sets
     * its time zone to GMT again.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());
    private Context context;
    private List<PointDetailInfo> infoList;

    public PointDetailInfoAdapter(Context context, List<PointDetailInfo> infoList) {
        this.context = context;
        this.infoList = infoList;
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CustomViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.point_detail_info_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder holder, int position) {
        PointDetailInfo info = infoList.get(position);
        // The label text arrives already formatted from the data object. Only its case is changed
        // here, using the default locale.
        holder.dateTv.setText(info.getDateTime().toUpperCase());

        holder.pointsRv.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // Any type other than STEPS sends PointToolTipAdapter down its time branch, so a
        // transaction at 09:00:00 shows "9 AM - 10 AM". Passing false lets every transaction show.
        PointToolTipAdapter toolTipAdapter = new PointToolTipAdapter(context, info.getInfos(), TXN_REFTYPE.STEPS_EXT, false);
        holder.pointsRv.setAdapter(toolTipAdapter);
    }

    @Override
    public int getItemCount() {
        return infoList.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView dateTv;
        RecyclerView pointsRv;

        public CustomViewHolder(View itemView) {
            super(itemView);

            dateTv = itemView.findViewById(R.id.date_tv);
            pointsRv = itemView.findViewById(R.id.detail_rv);
        }
    }
}
