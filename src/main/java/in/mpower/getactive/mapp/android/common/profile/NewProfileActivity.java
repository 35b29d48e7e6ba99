/*
 * Shows the user's profile: picture, name, gender, age range, email, recommended steps, optional
 * location, height and weight. On each resume it shows a spinner, asks ProfileDataManager for the
 * profile with a refresh callback, and renders whatever comes back at once. The callback may later
 * deliver fresh data or a failure; either one is posted to the UI thread only while the activity
 * is alive, replaces _userProfile and renders again. The edit overlay opens the account editor,
 * and sign-out asks for confirmation before navigating to logout.
 */
package in.mpower.getactive.mapp.android.common.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.common.AbstractBaseActivity;
import in.mpower.getactive.mapp.android.common.R;
import in.mpower.getactive.mapp.android.common.data.Callback;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.UnitSystemUtils;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.views.ImageViewRounded;
import in.mpower.getactive.mapp.android.dataModel.AgeRangeDisplayInfo;

import java.text.SimpleDateFormat;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class NewProfileActivity extends AbstractBaseActivity implements View.OnClickListener{
    private SimpleDateFormat _sdf = new SimpleDateFormat("dd MMM, yyyy");
    /**
     * Profile currently rendered; may be null before the first load, in which case renderData
     * shows nothing.
     */
    private UserProfile _userProfile;



    private ImageViewRounded ivProfile;
    private DisplayImageOptions options;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_new_profile );
        intializeView();

    }

    /**
     * Applies the CABIN font to tagged views, brings the camera and edit overlays to the front so
     * they draw above their siblings, and wires the edit, sign-out and back buttons.
     */
    private void intializeView() {
        AndroidUtils.changeFontsWithTags(this,
                (ViewGroup) findViewById(android.R.id.content), AndroidUtils.Font.CABIN);
        options = AndroidUtils.initImageLoader(this);

        ( (FrameLayout) findViewById( R.id.flCam ) ).bringToFront();
        ( (FrameLayout) findViewById( R.id.flEdit ) ).bringToFront();
        ( (FrameLayout) findViewById( R.id.flEdit ) ).setOnClickListener( this );
        ( (Button) findViewById( R.id.signout_btn ) ).setOnClickListener( v ->{
            logoutUser();
        } );
        ( (ImageView) findViewById( R.id.ivEdit ) ).bringToFront();
        findViewById( R.id.back_iv ).setOnClickListener( v -> onBackPressed() );
    }

    @Override
    protected void attachBaseContext( Context newBase ) {
        // Wrapping the base context lets Calligraphy apply fonts to the views this activity
        // inflates.
        super.attachBaseContext( CalligraphyContextWrapper.wrap( newBase ) );
    }


    @Override
    protected void onResume() {
        super.onResume();
        analyticsScreenOpened("User Profile Screen");
        showSpinner("Updating...");
        // The callback receives refreshed data, or a failure notice, when the cached data is
        // missing or stale.
        // The policy keeps the manager's default age of five minutes.
        _userProfile = ProfileDataManager.getInstance().getData(RefreshPolicy.builder(UserProfile.class)
                .withRefreshIfOlderThan(5 * 60 * 1000).withCallback(_userProfileCallback).build());
        // Renders the value returned right away, which may be cached or null; renderData also
        // hides the spinner, so it disappears even while a refresh is still pending.
        renderData();
    }



    @Override
    public void setContentView(View view) {
    }

    /**
     * Asks for confirmation; only the Logout button sends NAV_LOGOUT through CommunicationHandler,
     * while Cancel just dismisses the dialog.
     */
    private void logoutUser() {
        new AlertDialog.Builder( NewProfileActivity.this )
                .setMessage( "Are you sure you want to logout?" )
                .setTitle( "Logout" )
                .setPositiveButton( "Logout", ( dialog, which ) -> {
                    CommunicationHandler.getInstance()
                            .navigate( "NAV_LOGOUT", null, NewProfileActivity.this );

                } )
                .setNegativeButton( "Cancel", ( dialog, which ) -> {
                } )
                .create()
                .show();
    }


    protected Callback<UserProfile> _userProfileCallback = new Callback<UserProfile>() {
        @Override
        public void onData( UserProfile data, long refreshTimeMS ) {
            // Preferences are stored before the lifecycle checks, so they are updated even when
            // this screen has already closed.
            AndroidUtils.updateAppPreferencesInLocal(data);
            // isDestroyed is only consulted on JELLY_BEAN_MR2 or later; older versions rely on the
            // isFinishing check alone.
            if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 &&  isDestroyed() ) {
                return;
            }
            if ( isFinishing() ) {
                return;
            }
            runOnUiThread( () -> onUserProfileRefreshed( data, refreshTimeMS ) );
        }

        @Override
        public void onRefreshFail( int errorCode, UserProfile data, long refreshTimeMS ) {
            if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 &&  isDestroyed() ) {
                return;
            }
            if ( isFinishing() ) {
                return;
            }

            // Same lifecycle guards as onData, but no preferences are written on failure.
            runOnUiThread( () -> onUserProfileRefreshFail( errorCode, data, refreshTimeMS ) );
        }

        @Override
        public void onRefreshProgress( int percent ) {
            // ignore
        }
    };

    protected void onUserProfileRefreshed( UserProfile data, long refreshTimeMS ) {
        _userProfile = data;
        renderData();
    }

    /**
     * data is whatever the manager still holds: null leaves nothing to show, so only a warning
     * appears; otherwise the old profile is rendered and a stale-data warning follows.
     */
    protected void onUserProfileRefreshFail( int errorCode, UserProfile data, long refreshTimeMS ) {
        _userProfile = data;
        hideSpinner();
        if ( _userProfile == null ) {
            Toast.makeText( getApplicationContext(), "Failed to fetch data from server. Please check if you are connected to internet", Toast.LENGTH_LONG ).show();
        } else {
            // we still have some data (old data) present
            renderData();
            Toast.makeText( getApplicationContext(), "Failed to fetch data from server. You may not see the latest data", Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Hides the spinner first so every call clears it, including the early return when the profile
     * or its personal details are missing.
     */
    private void renderData() {
        hideSpinner();
        if ( _userProfile == null || _userProfile.getPersonalDetails() == null ) {
            return;
        }
        this.ivProfile = (ImageViewRounded) this.findViewById( R.id.ivRoundedProfile );
        String picUrl = _userProfile.getPicURL();

        // picURL is used only if valid and starting with "http" (which https also matches);
        // otherwise picURI is turned into a URL by CommonUtil.getImageUrl, e.g. an empty picURL
        // and picURI "a.jpg" load getImageUrl("a.jpg").
        if(!( Assert.isValid(picUrl) && picUrl.startsWith("http") ))
        {
            picUrl = _userProfile.getPicURI();

            if(Assert.isValid( picUrl ) ){
                picUrl = CommonUtil.getImageUrl( picUrl );
            }
        }

        // With no usable URL no image is requested, so the view keeps whatever it showed before.
        if( Assert.isValid( picUrl ) ){
            ImageLoader.getInstance().displayImage( picUrl, this.ivProfile,options );
        }

        // A missing age range leaves the date-of-birth field empty instead of failing.
        AgeRangeDisplayInfo ageRangeDisplayInfo = _userProfile.getAgeRange();
        JUserProfile.JPersonalDetails personalDetails = _userProfile.getPersonalDetails();

        JUserProfile.JHealthDetails healthDetails = _userProfile.getHealthDetails();
        ( (TextView) findViewById( R.id.tvUserName ) ).setText( personalDetails.getName() );

        ( (TextView) findViewById( R.id.tvGender ) ).setText( getGenderText() );
        ( (TextView) findViewById( R.id.tvDob ) ).setText( ageRangeDisplayInfo!=null?ageRangeDisplayInfo.getDescription(): "" );
        ( (TextView) findViewById( R.id.tvEmail ) ).setText(personalDetails.getAltemail());

        ( (TextView) findViewById( R.id.tvCondition ) ).setText( String.valueOf( _userProfile.getRecommendedSteps() ) );
        // The location row is only made visible here and never hidden, so when the org flag is off
        // it keeps its layout visibility.
        if (_userProfile.getOrgInfo().isShow_location_in_profile())
        {
            findViewById(R.id.ll_location).setVisibility(View.VISIBLE);
            ( (TextView) findViewById( R.id.location_description ) ).setText( String.valueOf( getCurrentLocationDescription() ) );
        }

        String height= UnitSystemUtils.heightToString(healthDetails.getHeight());
        ( (TextView) findViewById( R.id.tvHeight ) ).setText(height);

        // Weight text is the converted value and its unit joined by a space, both taken from
        // UnitSystemUtils, so it follows the current unit system.
        String weight= String.format("%s %s",UnitSystemUtils.weightToString(healthDetails.getWeight()),UnitSystemUtils.getWeightUnit());

        ( (TextView) findViewById( R.id.tvWeight ) ).setText(weight);
    }

    /**
     * Falls back to a fixed message when no current location is set.
     */
    private String getCurrentLocationDescription()
    {
        if(_userProfile.getCurrentLocation() != null)
            return _userProfile.getCurrentLocation().getDescription();
        else
            return "Current location is not set";
    }

    /**
     * Left empty: refreshing happens through the RefreshPolicy callback set up in onResume.
     */
    @Override
    protected void handleDataRefresh() {
        // do nothing
    }

    /**
     * Maps "M" or "Male" to Male and "F" or "Female" to Female; any other value, including
     * lowercase "m", shows Other. The gender must be non-null, since switching on a null String
     * throws.
     */
    String getGenderText() {
        String gender = _userProfile.getPersonalDetails().getGender();
        String genderText;
        switch ( gender ) {
            case "M":
            case "Male":
                genderText = "Male";
                break;

            case "F":
            case "Female":
                genderText = "Female";
                break;

            default:
                genderText = "Other";
                break;
        }

        return genderText ;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only flEdit registers this listener; coming back from AccountEditActivity runs onResume,
        // which reloads the profile.
        if(v.getId() == R.id.flEdit) {
            Intent intent = new Intent( NewProfileActivity.this, AccountEditActivity.class );
            startActivity( intent );
        }
    }
}
