/*
 * Hosts the average-badge challenge screen. It loads challenge data into a BadgeChallengeViewModel
 * scoped to this activity, then picks one of three fragments from the challenge status and places
 * it in the container. The fragments get that same ViewModel instance through the activity, so the
 * status check here and the fields they show read one shared value.
 */
package in.mpower.getactive.mapp.android.events.badge.AvgBadgeChallenge;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import in.mpower.getactive.mapp.android.common.ActivityUtils;
import in.mpower.getactive.mapp.android.events.R;

public class AvgBadgeChallengeActivity extends AppCompatActivity {

    BadgeChallengeViewModel viewModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before handleBackButton, which looks up the back icon inside it.
        setContentView(R.layout.daily_badge_challenge_activity);
        handleBackButton();
        viewModel = ViewModelProviders.of(this).get(BadgeChallengeViewModel.class);
        // Loading must come before showBadgeView, because the status checks read the value this
        // call stores.
        viewModel.loadData();
        showBadgeView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Completed is tested before lost, and any other status shows the progress fragment. The
     * chosen fragment is not added to the back stack.
     */
    void showBadgeView(){
        if(viewModel.isCompleted())
            showFragment(AvgChallengeSuccessFragment.getInstance(),false);
        else if(viewModel.isLost())
            showFragment(AvgChallengeFailedFragment.getInstance(),false);
        else
            showFragment(AvgChallengeProgressFragment.getInstance(),false);

    }

    void handleBackButton(){
        ImageView back_Iv = (ImageView) findViewById(R.id.back_iv);
        back_Iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Replace the content of the container with the given fragment
     */
    private void showFragment(@NonNull Fragment fragment, boolean addToBackStack) {
        ActivityUtils.replaceFragmentInActivity(getSupportFragmentManager(), fragment,
                R.id.container, addToBackStack);
    }

}
