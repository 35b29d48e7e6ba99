/*
 * Shows the signed-in user's account screen: profile picture, ID, display name, and a list of
 * gender, birthday, e-mail, height and weight rows. Each resume shows a spinner, loads the cached
 * UserProfile from ProfileDataManager and renders it. _userProfileCallback feeds later refresh
 * results or failures back to the UI thread, and the render step redraws the views from
 * _userProfile. A switch mirrors and toggles a notification status through CommunicationHandler,
 * and logout goes through a confirmation dialog.
 */
package in.mpower.getactive.mapp.android.common.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.common.MoreActivityBase;
import in.mpower.getactive.mapp.android.common.R;
import in.mpower.getactive.mapp.android.common.data.Callback;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.WOUtils;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class AccountDetailsActivity extends MoreActivityBase {
    public static final int REQUEST_CODE = 101;
    private ImageView _profileImageView;
    private UserProfile _userProfile;
    private TextView _weightView;
    private TextView _displayNameView;
    private DisplayImageOptions options;
    /**
     * Pattern gives day, short month name and four-digit year. SimpleDateFormat is not
     * thread-safe, but renderData, its only user, runs on the UI thread on every shown path.
     */
    private SimpleDateFormat _sdf = new SimpleDateFormat("dd MMM, yyyy");

    /**
     * Both data paths drop the result once the activity is destroyed or finishing, so views are
     * never touched after teardown. Surviving results are posted to the UI thread before views
     * change.
     */
    protected Callback<UserProfile> _userProfileCallback = new Callback<UserProfile>() {
        @Override
        public void onRefreshFail(final int errorCode,final  UserProfile data, final long tag) {
            // The version test short-circuits, so isDestroyed is called only on API 18 and later.
            // Older platforms rely on the isFinishing check alone.
            if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN_MR2 && isDestroyed()){
                return;
            }
            if(isFinishing()){
                return;
            }
            runOnUiThread(()->{
                onUserProfileRefreshFail(errorCode, data, tag);

            });
        }

        @Override
        public void onRefreshProgress(final int tag) {

        }

        @Override
        public void onData(final UserProfile data, final long tag) {
            // Local preferences are updated before the lifecycle checks, so fresh data is saved
            // even when the screen is already closing.
            AndroidUtils.updateAppPreferencesInLocal(data);
            if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN_MR2 && isDestroyed()){
                return;
            }
            if(isFinishing()){
                return;
            }
            runOnUiThread(()->{
                onUserProfileRefreshed(data, tag);
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_account_details_main);
        AndroidUtils.changeFontsWithTags(this, (ViewGroup)findViewById(android.R.id.content), AndroidUtils.Font.CABIN);

        // The display options are kept for every later displayImage call in renderData.
        options = AndroidUtils.initImageLoader(this);
        final AccountDetailsActivity _act = this;
        findViewById(R.id.profile_account_edit_button).setOnClickListener((v)-> {
            Intent i = new Intent();
            i.setClass(_act,AccountEditActivity.class);
            _act.startActivity(i);
        });

        SwitchCompat sgStatus = (SwitchCompat) findViewById(R.id.notifSwitch);
        // The fetched value is unboxed to a primitive, so fetchData must return a non-null Boolean
        // here.
        boolean statusFrDP =  (boolean) CommunicationHandler.getInstance().fetchData("SDN_STATUS");
        sgStatus.setChecked(statusFrDP);
        // performAction returns the resulting state, and the switch is forced to it. If the user
        // tried to turn it on (i is true) and the result is false, a toast explains why it stays
        // off.
        sgStatus.setOnCheckedChangeListener((b,i)->{boolean statusFrDP1 =  CommunicationHandler.getInstance().performAction("SDN_TOGGLE");
            if(!statusFrDP1 && i)
                Toast.makeText(_act.getApplicationContext(),"You are not using any device.Notification can't be shown.", Toast.LENGTH_SHORT).show();
            b.setChecked(statusFrDP1);});
    }

    @Override
    protected void onResume() {
        super.onResume();
        analyticsScreenOpened("User Profile Screen");
        // renderData hides the spinner at once, so it is visible only while getData runs.
        showSpinner("Updating...");
        _userProfile = ProfileDataManager.getInstance().getData(null);
        renderData();
    }

    protected void onUserProfileRefreshed(UserProfile userProfile, long tag){
        this._userProfile = userProfile;
        renderData();
    }

    /**
     * data may be a stale copy or null. With no copy nothing is redrawn and only the connectivity
     * toast appears. Otherwise the old data is shown with a staleness warning.
     */
    protected void onUserProfileRefreshFail(int errorCode, UserProfile data, long tag){
        _userProfile = data;
        hideSpinner();
        if(_userProfile == null){
            Toast.makeText(this.getApplicationContext(),"Failed to fetch data from server. Please check if you are connected to internet", Toast.LENGTH_LONG).show();
        }
        else{
            renderData();
            Toast.makeText(this.getApplicationContext(),"Failed to fetch data from server. You may not see the latest data",Toast.LENGTH_LONG).show();
        }
    }

    private void renderData(){
        hideSpinner();

        // Without a profile or its personal details the screen stays as it was. The spinner is
        // already hidden at this point.
        if(_userProfile == null || _userProfile.getPersonalDetails() == null){
            return;
        }
        findViewById(R.id.profile_account_edit_button).setEnabled(true);
        /* refresh view */
        _profileImageView = (ImageView) findViewById(R.id.profile_account_user_image);
        String url = _userProfile.getPicURL();

        // Fall back to the stored picture URI when no absolute picture URL is available
        if(!Assert.isValid(url) || !url.startsWith("http")){
            String inUrl = _userProfile.getPicURI();
            url = Assert.isValid(inUrl)? CommonUtil.getImageUrl(inUrl): inUrl;
        }

        if(Assert.isValid(url)) {
            ImageLoader.getInstance().displayImage(url, _profileImageView, this.options);
        }
        JUserProfile.JPersonalDetails pd = _userProfile.getPersonalDetails();
        JUserProfile.JHealthDetails hd = _userProfile.getHealthDetails();

        ((TextView) findViewById(R.id.profile_account_user_name)).setText(pd.getId());
        _displayNameView = ((TextView) findViewById(R.id.profile_account_user_display_name));
        _displayNameView.setText(pd.getDisplayName());
        List<Detail> details = new ArrayList<Detail>();
        details.add(new Detail("GENDER", pd.getGender()));
        details.add(new Detail("BIRTHDAY", _sdf.format(pd.getDOB())));
        details.add(new Detail("E-MAIL",pd.getId()));
        details.add(new Detail("HEIGHT", WOUtils.getHeightInFeet(hd.getHeight())));
        details.add(new Detail("WEIGHT", hd.getWeight() + " kg"));


        // The list order above sets the row order in the ListView. A new adapter is set on every
        // render, so the rows always match the current _userProfile.
        Detail[] arrDetail = details.toArray(new Detail[details.size()]);
        ListView lv = ((ListView) findViewById(R.id.profile_account_details_container));
        ListAdapter adapter = new ContentListAdapter(this, arrDetail);
        lv.setAdapter(adapter);


    }

    /**
     * Starts a fresh instance of this screen, then finishes the current one so the back stack
     * holds only the new copy.
     */
    private void reloadActivity() {
        Intent i = new Intent(this,AccountDetailsActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * One label/value row of the details list. A null value is shown as an empty string by the
     * adapter.
     */
    private class Detail{
        String key;
        String value;

        public Detail(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    private class ContentListAdapter extends ArrayAdapter<Detail> {
        private Activity _act;
        private Detail[] _items;

        public ContentListAdapter(Activity a, Detail[] items) {
            super(a, R.layout.profile_account_details_listitem, items);
            _act = a;
            _items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row view is reused, and only a new row is inflated.
            if (v == null) {
                LayoutInflater li = _act.getLayoutInflater();
                v = li.inflate(R.layout.profile_account_details_listitem, null);
            }

            ((TextView)v.findViewById(R.id.tvKey)).setText(_items[position].key);
            TextView tvValue = (TextView)v.findViewById(R.id.tvValue);
            tvValue.setText(_items[position].value == null ? "" :  _items[position].value);

            if(_items[position].key.equals("Weight")){
                _weightView = tvValue;
            }

            // Fonts are applied per row because rows are inflated after onCreate's font pass over
            // the content view.
            AndroidUtils.changeFontsWithTags(_act, (ViewGroup)v, AndroidUtils.Font.CABIN);
            return v;
        }
    }

    @Override
    protected void handleDataRefresh() {

    }

    /**
     * Takes a View so it fits a layout onClick handler. Logout navigation runs only on the
     * positive button, and Cancel just closes the dialog.
     */
    public void logoutUser(View v){
        final AccountDetailsActivity _act = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to logout?")
                .setTitle("Logout");
        builder.setPositiveButton("Logout", (dialog,id)->{
            CommunicationHandler.getInstance().navigate("NAV_LOGOUT",null,_act);
        });
        builder.setNegativeButton("Cancel", (dialog,id)->{
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected String getLeftMenukey() {
        return "NAV_ACCOUNT";
    }
}
