/*
 * Top level of a checkup report screen: each ReportTestValues becomes a section with a header and
 * its own nested RecyclerView of parameter rows. On each bind the section gets a vertical
 * LinearLayoutManager and a new CheckupParamAdapter over that section's parameter values, sharing
 * the stored context. Nested scrolling is switched off on the inner list, so scroll gestures are
 * handled by the enclosing scrolling parent instead of each section.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.ReportTestValues;

import java.util.List;

public class CheckupReportSectionAdapter extends RecyclerView.Adapter<CheckupReportSectionAdapter.CustomViewHolder> {

    private Context context;
    private List<ReportTestValues> list;

    /**
     * Both arguments are held by reference; the context is used for inflation and handed to every
     * nested adapter.
     */
    public CheckupReportSectionAdapter(Context context, List<ReportTestValues> list) {
        this.context = context;
        this.list = list;
    }


    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.param_section_item, viewGroup, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final CustomViewHolder customViewHolder, int i) {
        ReportTestValues reportTest = list.get(i);
        customViewHolder.headerTv.setText(reportTest.getName());

        // A new layout manager and adapter are made on every bind, so a recycled section drops the
        // previous section's parameters entirely.
        customViewHolder.paramRv.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // With nested scrolling off, the inner list does not take part in nested scrolling, so the
        // enclosing parent moves the sections together.
        customViewHolder.paramRv.setNestedScrollingEnabled(false);
        CheckupParamAdapter paramAdapter = new CheckupParamAdapter(context, reportTest.getParamValues());
        customViewHolder.paramRv.setAdapter(paramAdapter);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Keeps the section header and the inner list that the bind fills.
     */
    class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView headerTv;
        RecyclerView paramRv;

        CustomViewHolder(@NonNull View itemView) {
            super(itemView);
            headerTv = itemView.findViewById(R.id.header_tv);
            paramRv = itemView.findViewById(R.id.param_rv);

        }
    }

}
