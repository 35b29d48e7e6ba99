/*
 * Shows the user's current location and lets them either confirm it or pick another through
 * CampusLocationActivity. Either way it records the confirmation time in the default data store
 * and finishes with RESULT_OK. LOCATION_CHANGED is set to true only when a new location came back
 * from the picker. A picker result other than RESULT_OK shows a toast and keeps this screen open.
 */
package in.mpower.getactive.mapp.android.common.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.R;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;

public class CurrentCampusLocationActivity extends AppCompatActivity {

    /**
     * Request code that ties the picker's result back to onActivityResult.
     */
    private final int CAMPUS_SELECTION_REQUEST_CODE = 101;
    private UserProfile _userProfileData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_campus_location);
        this._userProfileData = ProfileDataManager.getInstance().getData(null);
        initView();
    }

    private void initView() {
        findViewById(R.id.back_iv).setOnClickListener(v -> {
            onBackPressed();
        });

        TextView currentCampusTextView =
                findViewById(R.id.confirm_current_campus_text_view);
        currentCampusTextView.setText(_userProfileData != null
                && _userProfileData.getCurrentLocation() != null ?
                _userProfileData.getCurrentLocation().getDescription() :
                "Current location is not set");

        findViewById(R.id.current_campus_confirm_text_view_button).setOnClickListener(
                v -> locationConfirmed(false)
        );

        // Opens the picker for a result instead of changing the location on this screen.
        findViewById(R.id.change_current_campus_button).setOnClickListener(
                v -> startActivityForResult(new Intent(CurrentCampusLocationActivity.this,
                                CampusLocationActivity.class),
                        CAMPUS_SELECTION_REQUEST_CODE)
        );
        ((TextView) findViewById(R.id.change_current_campus_button)).setText(R.string.change_location);
    }

    private void locationConfirmed (boolean changedLocation) {
        // Stores the current time in milliseconds as a long, so confirming without a change still
        // refreshes the timestamp.
        DataStoreManager.saveToDefault("LOCATION_UPDATE_TIME",
                System.currentTimeMillis(),
                DataStoreManager.ObjectType.LONG);

        Intent intent = new Intent();
        intent.putExtra("LOCATION_CHANGED", changedLocation);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == CAMPUS_SELECTION_REQUEST_CODE){
            if(resultCode == Activity.RESULT_OK){
                // Parses the JSON the picker put under LABEL_RESULT back into a LabelInfo and
                // updates only the in-memory profile.
                LabelInfo locationInfo = new Gson().
                        fromJson(data.getStringExtra("LABEL_RESULT"),
                                LabelInfo.class);

                if (_userProfileData != null) {
                    _userProfileData.setCurrentLocation(locationInfo);
                }
                ((TextView) findViewById(R.id.confirm_current_campus_text_view)).setText(
                        _userProfileData != null ?
                                _userProfileData.getCurrentLocation().getDescription() :
                                "Current location is not set");
                locationConfirmed(true);
            } else {
                // Also reached when the user backs out of the picker, since an activity that
                // finishes without setting a result returns RESULT_CANCELED.
                Toast.makeText(this, "Error setting location", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
