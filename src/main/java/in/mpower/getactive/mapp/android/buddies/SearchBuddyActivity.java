package in.mpower.getactive.mapp.android.buddies;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import in.mpower.getactive.mapp.android.common.ActivityUtils;

/**
 * "Add buddy" screen: hosts NewBuddySearchFragment, which searches people and sends invites and
 * closes the screen from its own back button.
 */
public class SearchBuddyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            ActivityUtils.replaceFragmentInActivity(getSupportFragmentManager(), new NewBuddySearchFragment(),
                    android.R.id.content, false);
        }
    }
}
