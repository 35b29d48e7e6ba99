/*
 * Renders one row per ReportParamResult: the parameter name, its value with unit, and its low-high
 * reference range. CheckupReportSectionAdapter creates one for each section's parameter list; the
 * package-private constructor keeps creation inside this package. Rows are inflated with the
 * stored context rather than the parent's.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.ReportParamResult;

import java.util.List;

public class CheckupParamAdapter extends RecyclerView.Adapter<CheckupParamAdapter.CustomViewHolder> {

    private Context context;
    private List<ReportParamResult> list;

    /**
     * Package-private; the list is kept by reference and only read.
     */
    CheckupParamAdapter(Context context, List<ReportParamResult> list) {
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.checkup_param_item, viewGroup, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder customViewHolder, int i) {
        ReportParamResult reportParamResult = list.get(i);
        customViewHolder.paramNameTv.setText(reportParamResult.getParam());
        // "%s %s" joins value and unit with a space, e.g. value 5.4 and unit "mg/dL" give "5.4
        // mg/dL"; String.format prints a null part as "null".
        customViewHolder.valueTv.setText(String.format("%s %s", reportParamResult.getValue(), reportParamResult.getUnit()));
        // Range drawn as low, hyphen, high, e.g. 4 and 6 give "4-6"; no units are added here.
        customViewHolder.rangeTv.setText(String.format("%s-%s", reportParamResult.getLow(), reportParamResult.getHigh()));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Non-static inner class, so each holder keeps a reference to the adapter that made it.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView paramNameTv, valueTv, rangeTv;

        CustomViewHolder(@NonNull View itemView) {
            super(itemView);
            paramNameTv = itemView.findViewById(R.id.parameter_tv);
            valueTv = itemView.findViewById(R.id.value_tv);
            rangeTv = itemView.findViewById(R.id.range_tv);
        }
    }

}
