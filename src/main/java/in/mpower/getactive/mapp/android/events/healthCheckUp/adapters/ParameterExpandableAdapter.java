/*
 * Backs an ExpandableListView in which categories are groups and their parameter names are
 * children. Group i is titles.get(i), and its children come from listDetail under that title, so
 * every title needs a map entry. Group rows show the heading and an arrow that follows isExpanded;
 * child rows show one parameter name. All ids are 0, hasStableIds is false and no child is
 * selectable.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.events.R;

import java.util.List;
import java.util.Map;

public class ParameterExpandableAdapter extends BaseExpandableListAdapter {

    private List<String> titles;
    private Map<String,List<String>> listDetail;
    private Context context;

    public ParameterExpandableAdapter(List<String> titles, Map<String, List<String>> listDetail, Context context) {
        this.titles = titles;
        this.listDetail = listDetail;
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return this.titles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Child count goes through the title lookup; a title missing from the map makes get return
        // null and size() throw.
        return this.listDetail.get(this.titles.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.titles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.listDetail.get(this.titles.get(groupPosition)).get(childPosition);

    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group and child id is 0; since hasStableIds is false, the list does not treat
        // these ids as stable.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses the recycled row when given and inflates with a null parent otherwise.
        if(convertView == null){
            convertView = View.inflate(context, R.layout.param_group_view_item, null);
        }
        TextView category = convertView.findViewById(R.id.param_category_heading);
        category.setText(titles.get(groupPosition));
        ImageView imageView = convertView.findViewById(R.id.expand_more_icon);
        // Expand-more while collapsed, expand-less while open; both branches are needed because a
        // reused row may hold the other icon.
        if(!isExpanded){
            imageView.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.ic_expand_more_black_24dp));
        }else{
            imageView.setImageDrawable(context.getResources().getDrawable(
                    R.drawable.ic_expand_less_black_24dp
            ));
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = View.inflate(context, R.layout.param_child_view_item, null);
        }
        TextView category = convertView.findViewById(R.id.param_category_content);
        // Same title-then-index lookup as getChild, so the text shown matches what getChild
        // returns.
        category.setText(listDetail.get(titles.get(groupPosition)).get(childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
