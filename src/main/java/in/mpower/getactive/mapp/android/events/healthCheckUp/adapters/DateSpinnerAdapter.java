/*
 * ArrayAdapter of strings for a spinner that draws its items in the Cabin Regular font from the
 * app assets. Each constructor loads the typeface once, so getView and getDropDownView only apply
 * it, to the closed spinner and to each drop-down row. Both casts need the layout resource to
 * produce a TextView.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class DateSpinnerAdapter extends ArrayAdapter<String> {

    private Typeface font;

    public DateSpinnerAdapter(@NonNull Context context, int resource) {
        super(context, resource);
        font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Cabin-Regular.ttf");
    }

    public DateSpinnerAdapter(Context context, int resource, List<String> list) {
        super(context, resource, list);
        font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Cabin-Regular.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super may hand back the recycled convertView, so the font is set again on every call.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTypeface(font);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows come from a separate super call, so they need the font applied
        // separately.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTypeface(font);
        return view;
    }
}
