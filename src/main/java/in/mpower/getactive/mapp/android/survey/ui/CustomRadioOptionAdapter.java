/*
 * Adapter that shows one row per label, each row pairing a text with an image resource taken from
 * the same index of two parallel arrays. The row count comes from the label array alone, so the
 * image array must be at least as long, or getView throws for the extra positions.
 */
package in.mpower.getactive.mapp.android.survey.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.survey.R;

public class CustomRadioOptionAdapter extends BaseAdapter {
    Context context;

    String[] result;

    int[] imageId;

    /**
     * Held per instance, obtained from the context passed to the constructor.
     */
    private LayoutInflater inflater = null;

    /**
     * The inflater is fetched once here from the given context, and both arrays are kept as passed
     * and indexed by list position.
     */
    public CustomRadioOptionAdapter(Context _context, String[] _alphabet, int[] _image) {
        this.result = _alphabet;
        this.imageId = _image;
        inflater = (LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public int getCount() {
        return result.length;
    }

    /**
     * Returns the position itself as an Integer rather than the label at that position.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    public class Holder {

        TextView tv;

        ImageView img;

    }

    @Override

    public View getView(final int position, View convertView, ViewGroup parent) {

        Holder holder = new Holder();

        View rowView;

        // Each call inflates a new row from radio_image_option; with a null parent the inflated
        // root gets no layout parameters from the list.
        rowView = inflater.inflate(R.layout.radio_image_option, null);

        holder.tv = (TextView) rowView.findViewById(R.id.textView1);

        holder.img = (ImageView) rowView.findViewById(R.id.imageView1);

        holder.tv.setText(result[position]);

        holder.img.setImageResource(imageId[position]);

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        return rowView;
    }
}
