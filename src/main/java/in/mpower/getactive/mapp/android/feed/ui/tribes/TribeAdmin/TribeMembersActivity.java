/*
 * Hosts a two-tab pager for one tribe: a members list and an invited list, each a fragment with
 * its own view model, both reading the tribe from this activity's intent extra named object.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.tribes.adapter.TribeOptionAdapter;

public class TribeMembersActivity extends AppCompatActivity {

    TabLayout tabLayout;
    ViewPager viewPager;
    ImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tribe_members);
        initializeView();
    }

    private void initializeView() {
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewpager);
        ivBack = findViewById(R.id.ibBack);
        ivBack.setOnClickListener(view -> onBackPressed());
        // Tabs follow the pager's adapter, in the order the fragments are added below: Members
        // first, Invited second.
        tabLayout.setupWithViewPager(viewPager);
        TribeOptionAdapter adapter = new TribeOptionAdapter(getSupportFragmentManager());
        adapter.addFragment(new TribeMembersFragment(), "Members");
        adapter.addFragment(new TribeInvitedMemberFragment(), "Invited");
        viewPager.setAdapter(adapter);
    }
}
