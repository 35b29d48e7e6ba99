/*
 * ArrayAdapter that shows FoodIntake entries as rows of meal name, calorie count and time of
 * intake, each with a circular default meal image. getView inflates a row layout only when no
 * recycled view is given, caches the child views in a ViewHolder stored as the view's tag, then
 * fills them from the list item at that position. Times are formatted as 12-hour clock text in the
 * zone DateUtils.GMT_TIME_ZONE, and fonts are reapplied to every row after binding.
 */
package in.mpower.getactive.mapp.android.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Adapter class for listing each food intake of particular user.
 */
public class FoodIntakeListAdapter extends ArrayAdapter<FoodIntake> {

    Bitmap defaultMealImage;
    private Activity activity;
    private LayoutInflater inflater;
    private List<FoodIntake> foodIntakeList;
    /**
     * Scratch reference overwritten on each getView call; it holds only the most recently bound
     * item.
     */
    private FoodIntake foodIntake;
    /**
     * One formatter is shared by all rows; its time zone is set in the constructor.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");

    /**
     * Instantiates a new food intake list adapter.
     *
     * @param context              the context
     * @param textViewResourceId   the text view resource id
     * @param foodIntake           the food intake list
     * @param activity             the activity
     */
    public FoodIntakeListAdapter(Context context, int textViewResourceId, List<FoodIntake> foodIntake, Activity activity) {
        super(context, textViewResourceId, foodIntake);
        this.activity = activity;
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The same list object passed to the superclass is kept here for getView and getCount.
        this.foodIntakeList = foodIntake;
        sdf.setTimeZone(DateUtils.GMT_TIME_ZONE);
    }

    /**
     * Gets view.
     *
     * @param position    the position
     * @param convertView the convert view
     * @param parent      the parent
     * @return the view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder dataViewHolder;
            // Only a newly inflated row gets view lookups and the default image. A recycled row
            // reuses the holder from its tag, which saves four findViewById calls per bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.nutrition_list_item, null);
                dataViewHolder = new ViewHolder();

                dataViewHolder.foodName = (TextView) convertView.findViewById(R.id.mealName);
                dataViewHolder.caloriesIntake = (TextView) convertView.findViewById(R.id.caloriesIntake);
                dataViewHolder.timeOfIntake = (TextView) convertView.findViewById(R.id.timeOfIntake);
                dataViewHolder.mealImage = (ImageView) convertView.findViewById(R.id.meal_image);
                dataViewHolder.mealImage.setImageBitmap(getDefaultMealImage());
                convertView.setTag(dataViewHolder);
            } else {
                dataViewHolder = (ViewHolder) convertView.getTag();
            }
            foodIntake = foodIntakeList.get(position);

            dataViewHolder.foodName.setText(foodIntake.getMealName());
            // Appending an empty string passes text, because TextView.setText(int) would treat the
            // number as a string resource id.
            dataViewHolder.caloriesIntake.setText(foodIntake.getCalories()+"");
            // The stored value is taken as milliseconds since the epoch, so 0 shows as "12:00 AM"
            // in a zone with no offset.
            dataViewHolder.timeOfIntake.setText(sdf.format(new Date(foodIntake.getTimeOfIntake())));
        } catch (Exception e) {
            // Any failure while binding is logged and printed, and the view is still returned
            // instead of the exception reaching the list.
            GALogger.d("FoodIntakeAdapter", "Error creating list for food intake items");
            e.printStackTrace();
        }
        AndroidUtils.changeFonts(activity, (ViewGroup) convertView, AndroidUtils.Font.MONT_B);
        return convertView;
    }

    @Override
    public int getCount() {
        // A null list counts as empty instead of throwing.
        return foodIntakeList != null ? foodIntakeList.size() : 0;
    }

    /**
     * The type View holder.
     */
    public static class ViewHolder {
        public TextView foodName;
        public TextView caloriesIntake;
        public TextView timeOfIntake;
        public ImageView mealImage;
    }

    private Bitmap getDefaultMealImage() {
        // Decoded once and cached in defaultMealImage, so every row shares one bitmap. It is
        // cropped with AndroidUtils.getCircularBitmapWithBorder using border width 0 and white.
        if (defaultMealImage == null) {
            defaultMealImage = ((BitmapDrawable) ContextCompat.getDrawable(getContext(), R.drawable.default_meal)).getBitmap();
            defaultMealImage = AndroidUtils.getCircularBitmapWithBorder(defaultMealImage, 0, Color.WHITE);
        }
        return defaultMealImage;
    }
}
