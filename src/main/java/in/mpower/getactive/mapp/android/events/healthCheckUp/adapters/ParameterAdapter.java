/*
 * Shows one row per parameter category: the category name and, under it, that category's parameter
 * names joined into one comma-separated line. Row order follows categoryList. For each category,
 * the names are looked up in parametersMap using the category string as the key. Every category in
 * the list therefore needs a matching map entry.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.events.R;

import java.util.List;
import java.util.Map;

public class ParameterAdapter extends RecyclerView.Adapter<ParameterAdapter.ParameterViewHolder> {

    /**
     * Category name to its parameter names; keys must match the strings in categoryList exactly.
     */
    private Map<String,List<String>> parametersMap;
    private List<String> categoryList;

    public ParameterAdapter(List<String> categoryList, Map<String, List<String>> parameters) {
        this.parametersMap = parameters;
        this.categoryList = categoryList;
    }

    @Override
    @NonNull
    public ParameterViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.parameter_list_item, viewGroup,
                false);
        return new ParameterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ParameterViewHolder parameterViewHolder, int i) {
        final String category = categoryList.get(i);
        parameterViewHolder.parameterCategory.setText(category);
        // Map.get returns null for a category with no entry, and the join below would then throw
        // on size().
        parameterViewHolder.parameterList.setText(getParamDetailsFromList(parametersMap.get(category)));
    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }

    static class ParameterViewHolder extends RecyclerView.ViewHolder{
        private TextView parameterCategory;
        private TextView parameterList;

        ParameterViewHolder(View itemView) {
            super(itemView);
            parameterCategory = itemView.findViewById(R.id.parameter_category);
            parameterList  = itemView.findViewById(R.id.parameter_list);
        }
    }

    /**
     * Puts ", " between names but not after the last one: ["HB", "WBC", "RBC"] gives "HB, WBC,
     * RBC", and an empty list gives "".
     */
    private String getParamDetailsFromList(List<String> paramList){
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i<paramList.size(); i++){
            builder.append(paramList.get(i));
            // Separator is skipped only at the final index.
            builder.append(i == paramList.size()-1 ? "" : ", ");
        }
        return builder.toString();
    }
}
