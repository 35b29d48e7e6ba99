/*
 * Shows the user's earned badges in a list, with a centred text view that appears when there are
 * none. onCreate reads the badge list from the dashboard data, copies it in reverse order into a
 * Badge array, and gives that array to an ArrayAdapter behind a ListView. Each row is filled with
 * the short and long descriptions and the formatted completion date. Each row also starts a
 * background task that takes the badge image from the shared image store or downloads it, then
 * stores it after display. Tapping a row shows or hides its long description, with the open state
 * kept in a tag object on the row.
 */
package in.mpower.getactive.mapp.android.profile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.ActivityBase;
import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.data.Dashboard;
import in.mpower.getactive.mapp.android.backend.data.DataManagerFactory;
import in.mpower.getactive.mapp.android.backend.data.DataStoreManager;
import in.mpower.getactive.mapp.android.backend.data.adapter.JDashboard;
import in.mpower.getactive.mapp.android.backend.data.adapter.JUserBadge;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BadgesDisplayActivity extends ActivityBase implements AdapterView.OnItemClickListener {

    /**
     * Badges in display order, which is the reverse of the dashboard's order; set once in onCreate
     * and never null afterwards, empty when the user has no badges.
     */
    private Badge[] _userBadges;
    /**
     * Completion-date pattern: two-digit day, short month name, a comma, then the four-digit year;
     * used only from getView on the UI thread.
     */
    SimpleDateFormat _sdf = new SimpleDateFormat("dd MMM, yyyy");

    /**
     * Fills the array from back to front, so the last badge in the list lands at index 0: for
     * badges A, B, C the array becomes C, B, A.
     */
    private void getUserBadgeArray(List<JUserBadge> badges) {
        _userBadges = new Badge[badges.size()];
        int size = badges.size();
        int index = size - 1;
        for(JUserBadge badge : badges) {
            // Keeps the high-resolution image path, both descriptions and the completion timestamp
            // of each badge.
            _userBadges[index] = new Badge(badge.getImage_hr(),badge.getDescr_short(),badge.getDescr_long(),badge.getCompletiondate());
            index--;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.title_activity_badges_display);
        setContentView(R.layout.profile_badges_main);

        // The dashboard is read from the data manager; the cast expects its underlying JSON
        // adapter object to be a JDashboard.
        Dashboard data = DataManagerFactory.getDataManager().getDashboardData();
        List<JUserBadge> userBadges = ((JDashboard) data.getUnderlyingJSONAdapterObject()).getUserBadges();
        // A null or empty list becomes an empty array, so the adapter never receives null and the
        // empty view is shown instead.
        if(userBadges != null && userBadges.size() != 0) {
            getUserBadgeArray(userBadges);
        } else {
            _userBadges = new Badge[0];
        }

        ListView listView = (ListView) findViewById(R.id.profile_root_view);
        // The empty view is created in code and added to the list's parent, because setEmptyView
        // only switches the visibility of a view that is already in the view hierarchy.
        TextView emptyView = new TextView(this);
        emptyView.setText("No Badges Won.");
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setTextSize(20.0F);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);

        ContentListAdapter adapter = new ContentListAdapter(this, _userBadges);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Shows or hides the tapped row's long description; the ListItemTag set in getView records
     * whether the description is currently open.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        View descView = view.findViewById(R.id.profile_badge_long_desc);
        ListItemTag tag = (ListItemTag) view.getTag();
        if(!tag.isClicked()) {
            descView.setVisibility(View.VISIBLE);
            tag.setClicked(true);
        } else {
            descView.setVisibility(View.GONE);
            tag.setClicked(false);
        }
    }

    /**
     * Holds the data for one badge; completionDate is read as milliseconds since the epoch when it
     * is wrapped in a Date.
     */
    private class Badge {

        String imageUri;
        String shortDesc;
        String longDesc;
        long completionDate;
        Bitmap imageBitmap = null;

        public Badge(String image, String shortDesc, String longDesc, long completionDate) {
            this.imageUri = image;
            this.shortDesc = shortDesc;
            this.longDesc = longDesc;
            this.completionDate = completionDate;
        }

        public void setImageBitmap(Bitmap image) {
            imageBitmap = image;
        }
    }

    /**
     * Adapter over the badge array; getView is overridden, so rows come from
     * profile_badges_listitem and not from the default ArrayAdapter row.
     */
    private class ContentListAdapter extends ArrayAdapter<Badge> {

        private Activity _act;
        private Badge[] _items;

        public ContentListAdapter(Activity act, Badge[] items) {
            super(act, R.id.profile_badge_short_desc,items);
            _act = act;
            _items =items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each row
            // starts closed, gets a new tag and starts its own image download.
            View rowView = _act.getLayoutInflater().inflate(R.layout.profile_badges_listitem,null);

            TextView shortDescView = (TextView) rowView.findViewById(R.id.profile_badge_short_desc);
            shortDescView.setText(_items[position].shortDesc);

            TextView longDescView = (TextView) rowView.findViewById(R.id.profile_badge_long_desc);
            longDescView.setText(_items[position].longDesc);

            TextView dateView = (TextView) rowView.findViewById(R.id.profile_badge_completion_date);
            dateView.setText(_sdf.format(new Date(_items[position].completionDate)));

            ImageView iconView = (ImageView) rowView.findViewById(R.id.profile_badge_image);

            // Only spaces in the stored image path are encoded as %20 before the path is added to
            // the fixed base address; for example "gold star.png" becomes "gold%20star.png".
            String encodedUri = _items[position].imageUri.replaceAll(" ", "%20");
            String url = "http://www.badge-images.example/".concat(encodedUri);

            // The thread-pool executor lets the downloads for several rows run in parallel instead
            // of one after another on AsyncTask's default serial executor.
            new DownloadImageTask(iconView,_items[position]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);

            ListItemTag tag = new ListItemTag();
            rowView.setTag(tag);

            return rowView;
        }
    }

    /**
     * Loads one badge image off the UI thread: it checks the shared image store first, falls back
     * to fetching and decoding the URL, and sets the result on the row's image view.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        ImageView bmImage;
        Badge badgeObject;
        /**
         * Set in doInBackground and used as the store key in onPostExecute; it stays null when no
         * usable URL was passed.
         */
        String url = null;

        public DownloadImageTask(ImageView bmImage, Badge badgeObject) {
            this.bmImage = bmImage;
            this.badgeObject = badgeObject;
        }

        protected Bitmap doInBackground(String... urls) {
            // A missing or blank argument ends the task with a null result, which onPostExecute
            // ignores.
            if(urls == null || urls.length == 0) {
                return null;
            }
            url = urls[0];
            if(url == null || url.trim().length() == 0) {
                return null;
            }
            // The lookup is keyed by the full encoded URL; on a miss the image is fetched over the
            // network.
            Bitmap mIcon11 = DataStoreManager.getImageForKey(urls[0]);
            if(mIcon11 == null) {
                String urldisplay = urls[0];
                mIcon11 = null;
                InputStream in = null;
                // Any failure while opening or decoding the stream leaves the result null;
                // decodeStream also returns null for data it cannot decode.
                try {
                    in = new URL(urldisplay).openStream();
                    mIcon11 = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                } finally {
                    // The stream is closed whether or not decoding succeeded; errors during close
                    // are ignored.
                    if(in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            if(result == null) {
                return;
            }
            if(bmImage != null) {
                bmImage.setImageBitmap(result);

                if(url != null){
                    // The bitmap is stored after it is displayed, so an image that came from the
                    // store is written again under the same key.
                    DataStoreManager.storeImageForKey(url, result);
                }
            }

        }
    }

    /**
     * Open or closed state for a row's long description; getView attaches it as the row's tag and
     * onItemClick reads it.
     */
    private class ListItemTag {
        private boolean clicked = false;

        public void setClicked(boolean status) {
            clicked = status;
        }

        public boolean isClicked() {
            return clicked;
        }
    }
}
