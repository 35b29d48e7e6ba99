/*
 * Hosts the tribe members list. On create it inflates its layout, wires the back button to the
 * normal back action, and places a TribeMembersFragment in the container view.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import in.mpower.getactive.mapp.android.common.ActivityUtils;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.TribeMembersFragment;

public class AllTribeMembersActivity extends AppCompatActivity {

    ImageView backIv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_tribe_members);
        initializeView();
    }

    private void initializeView() {
        backIv = findViewById(R.id.ibBack);
        backIv.setOnClickListener(v -> {
            AllTribeMembersActivity.this.onBackPressed();

        });
        // A new fragment is created on every onCreate, including after a configuration change. The
        // R.id.container view must exist in activity_all_tribe_members.
        showFragment(new TribeMembersFragment(), false);
    }

    private void showFragment(@NonNull Fragment fragment, boolean addToBackStack) {
        ActivityUtils.replaceFragmentInActivity(getSupportFragmentManager(), fragment, R.id.container, addToBackStack);
    }
}
