/*
 * Builds the profile menu list by parsing the profile menu resource as raw XML instead of
 * inflating it as an options menu. parseXml walks the resource and turns each item element into a
 * label and an optional icon. The resulting list becomes the array behind the ListView adapter.
 * Taps are handled by list position: the first row opens account details, the second opens the
 * badges screen, and any other row only shows its label in a toast. The position switch therefore
 * depends on the order of items in the XML.
 */
package in.mpower.getactive.mapp.android.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;

import in.mpower.getactive.mapp.android.ActivityBase;
import in.mpower.getactive.mapp.android.R;

import java.util.ArrayList;

public class ProfileActivity extends ActivityBase implements AdapterView.OnItemClickListener {

    /**
     * Filled in XML document order by parseXml, which must run before onCreate builds the adapter
     * from this list.
     */
    private ArrayList<MenuItem> _menuItemsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.title_activity_profile);
        setContentView(R.layout.activity_profile);

        int menuId = R.menu.profile;
        parseXml(menuId);

        ListView listView = (ListView) findViewById(R.id.profile_root_view);
        MenuItem[] menuItems = _menuItemsList.toArray(new MenuItem[_menuItemsList.size()]);
        ProfileSubContentListAdapter adapter = new ProfileSubContentListAdapter(this, menuItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions match the order of item elements in the menu resource, so reordering the XML
        // changes which screen each row opens.
        switch (position) {
            case 0: {
                Intent accountDetailsIntent =  new Intent();
                accountDetailsIntent.setClass(this, AccountDetailsActivity.class);
                startActivity(accountDetailsIntent);
                break;
            }
            case 1: {
                Intent accountDetailsIntent =  new Intent();
                accountDetailsIntent.setClass(this, BadgesDisplayActivity.class);
                startActivity(accountDetailsIntent);
                break;
            }
            default: {
                TextView labelView = (TextView) view.findViewById(R.id.menu_label);
                Toast.makeText(this, labelView.getText(), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    /**
     * The list is reset first, so a zero resource id leaves it empty rather than null.
     */
    private void parseXml(int resourceId) {
        _menuItemsList = new ArrayList<MenuItem>();
        if(resourceId == 0) {
            return;
        }
        XmlResourceParser xpp = null;
        try {
            xpp = getResources().getXml(resourceId);
            // The first next() moves past START_DOCUMENT before the loop starts reading event
            // types.
            xpp.next();
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    if(xpp.getName().equals("item")) {
                        // The code expects a resource reference to appear as "@" followed by a
                        // decimal id, so "@123" becomes resource id 123; titles without "@" are
                        // used as literal text.
                        String labelResourceId = xpp.getAttributeValue("http://schemas.android.com/apk/res/android","title");
                        String iconResourceId = xpp.getAttributeValue("http://schemas.android.com/apk/res/android","icon");
                        MenuItem menuItem = new MenuItem();

                        if(iconResourceId != null) {
                            menuItem.imageIcon = getResources().getDrawable(Integer.valueOf(iconResourceId.replace("@","")));
                        }
                        menuItem.label = resourceIdToString(labelResourceId);
                        _menuItemsList.add(menuItem);
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (xpp != null) {
                xpp.close();
            }
        }
    }

    private String resourceIdToString(String resourceIdString) {
        if(resourceIdString.contains("@")) {
            resourceIdString = resourceIdString.replace("@","");
            int resourceId = Integer.valueOf(resourceIdString);
            resourceIdString = getResources().getString(resourceId);
        }
        return resourceIdString;
    }

    private class ProfileSubContentListAdapter extends ArrayAdapter<MenuItem> {

        private Activity _act;
        private MenuItem[] _items;

        public ProfileSubContentListAdapter(Activity act, MenuItem[] items) {
            super(act, R.id.menu_label,items);
            _act = act;
            _items =items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused through convertView here; the label and the icon are set on every
            // call, so a reused row never keeps the previous item's values.
            View rowView = convertView;

            if(rowView == null) {
                rowView = _act.getLayoutInflater().inflate(R.layout.profile_mainmenu_item,null);
            }

            TextView labelView = (TextView) rowView.findViewById(R.id.menu_label);
            labelView.setText(_items[position].label);

            ImageView iconView = (ImageView) rowView.findViewById(R.id.menu_icon);
            iconView.setImageDrawable(_items[position].imageIcon);

            return rowView;
        }
    }

    /**
     * imageIcon stays null when the XML item has no icon, which clears the row's image view.
     */
    private class MenuItem {

        String label;
        Drawable imageIcon;

        public MenuItem() {

        }
    }
}
