/*
 * Builds rows for a list of string suggestions, each an inflated item layout holding one text view
 * set in the Cabin font. getView reuses recycled rows through a ViewHolder kept in the view's tag,
 * so view lookup and the font change run only once per inflated row.
 */
package in.mpower.getactive.mapp.android.getactivemodulartwo;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.util.List;

public class InstantAutoCompleteAdapter extends ArrayAdapter<String> {

    public InstantAutoCompleteAdapter(Context context, int textViewResourceId,
                                      List<String> objects) {
        super(context, textViewResourceId, objects);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {

            // Inflating with a null parent means layout params declared on the item layout's root
            // are not applied.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.email_suggestion_item, null);

            holder = new ViewHolder();
            holder.emailId = (TextView) convertView.findViewById(R.id.email);
            AndroidUtils.changeFonts(null, (ViewGroup) convertView, AndroidUtils.Font.CABIN);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder set when it was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        String customer = getItem(position);
        // Invalid entries get empty text so a recycled row does not keep the previous item's text.
        if (Assert.isValid(customer)) {
            //setting the text for the item in the list
            holder.emailId.setText(customer);
        } else {
            holder.emailId.setText("");
        }

        return convertView;
    }


    class ViewHolder {
        TextView emailId;
    }
}
