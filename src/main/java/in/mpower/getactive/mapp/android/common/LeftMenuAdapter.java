/*
 * Renders MenuItems as rows with an icon and a title, using a view holder so recycled rows avoid
 * repeated lookups. Each row click navigates to its item's nav key through CommunicationHandler,
 * with the held activity as context.
 */
package in.mpower.getactive.mapp.android.common;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

import java.util.List;

class LeftMenuAdapter extends ArrayAdapter<MenuItem> {

    /**
     * Supplies the layout inflater and the navigation context, apart from the context given to the
     * superclass.
     */
    private Activity activity;

    public LeftMenuAdapter(Activity activity, @NonNull Context context, @LayoutRes int resource, @NonNull List<MenuItem> objects) {
        super(context, resource, objects);
        this.activity = activity;
    }

    public LeftMenuAdapter(Activity activity, @NonNull Context context, @LayoutRes int resource, @IdRes int textViewResourceId) {
        super(context, resource, textViewResourceId);
        this.activity = activity;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;
        // A row is inflated only when none is recycled, so fonts and view lookups happen once per
        // row and the holder rides in the row's tag.
        if (convertView == null) {
            // With no parent, the root's layout parameters from XML are not applied.
            vi = activity.getLayoutInflater().inflate(R.layout.left_menu_item, null);
            AndroidUtils.changeFonts(null, (ViewGroup) vi, AndroidUtils.Font.CABIN);
            holder = new ViewHolder();
            holder.icon = (ImageView) vi.findViewById(R.id.menuIcon);
            holder.title = (TextView) vi.findViewById(R.id.menuTitle);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        final MenuItem item = getItem(position);
        if (item != null) {
            holder.title.setText(item.getTitle());
            holder.icon.setImageResource(item.getIcon());
            // The listener is set again on every bind, so a recycled row navigates to its current
            // item rather than the one it showed before.
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommunicationHandler.getInstance().navigate(item.getNavKey(), null, activity);
                }
            });
        } else {
            // A null item gets placeholder text, no icon (resource 0) and no listener, so a
            // recycled row keeps no stale click.
            holder.title.setText("Option");
            holder.icon.setImageResource(0);
            vi.setOnClickListener(null);
        }
        return vi;
    }

    /**
     * Caches a row's icon and title views.
     */
    class ViewHolder {
        private ImageView icon;
        private TextView title;
    }
}
