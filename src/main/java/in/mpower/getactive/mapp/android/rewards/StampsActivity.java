/*
 * Hosts the stamps screens in one container. With a challenge id extra, it opens that stamp's
 * details directly and never sets up the list. Otherwise, it shows the list and opens details, on
 * the back stack, each time the view model publishes a selected ref id. Pressing back at the task
 * root goes to the home navigation instead of leaving.
 */
package in.mpower.getactive.mapp.android.rewards;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import in.mpower.getactive.mapp.android.common.ActivityUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.rewards.list_of_stamps.ListOfStampsFragment;
import in.mpower.getactive.mapp.android.rewards.listener.StampSelectionListener;
import in.mpower.getactive.mapp.android.rewards.stamp_details.StampDetailsFragment;

public class StampsActivity extends AppCompatActivity {
    /**
     * Set once per creation and consumed by the observer's first callback, so that a replayed
     * value is dropped only once.
     */
    private boolean skipRetainedStampId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamps);
        Intent intent = getIntent();

        //If a challenge id is passed, show stamp details directly
        if(intent != null && intent.hasExtra(StampConstants.EXTRA_CHALLENGE_ID)){
            // Only this path runs here, so neither the list nor the view model observer is set up.
            handleIntent(intent);
        } else {
            initializeVieModel();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent without the extra leaves the current screen as it is.
        if(intent != null && intent.hasExtra(StampConstants.EXTRA_CHALLENGE_ID)){
            handleIntent(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // At the task root there is nothing beneath to go back to, so the activity navigates to
        // "NAV_HOME" through CommunicationHandler and then closes.
        if(isTaskRoot()){
            CommunicationHandler.getInstance().navigate("NAV_HOME", null, this);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void handleIntent(@NonNull Intent intent) {
        String challengeId = intent.getStringExtra(StampConstants.EXTRA_CHALLENGE_ID);
        // An id that Assert.isValid rejects shows nothing and leaves the container as it was.
        if (Assert.isValid(challengeId)) {
            showStampDetails(challengeId, false);
        }
    }

    private void initializeVieModel() {
        StampViewModel stampViewModel = ViewModelProviders.of(this).get(StampViewModel.class);
        // A null id means no selection yet, so nothing opens. An id already held when observing
        // starts was handled before this activity was recreated, so it is not opened again
        // unless its details were still shown, which the list shown below would replace.
        skipRetainedStampId = stampViewModel.getStampIdLiveData().getValue() != null
                && !(getSupportFragmentManager().findFragmentById(R.id.container) instanceof StampDetailsFragment);
        // Example: select stamp A, then rotate while the list is shown. A is still held and the
        // flag is true, so the replayed A is dropped. If the details were showing instead, the
        // list below replaces them, and the replayed A reopens the details on the back stack.
        stampViewModel.getStampIdLiveData().observe(this, stampRefId -> {
            if (skipRetainedStampId) {
                skipRetainedStampId = false;
                return;
            }
            if (stampRefId != null) {
                showStampDetails(stampRefId, true);
            }
        });
        // Runs after the observer is registered, and the list replaces the container with no back
        // stack entry.
        showAllStamps(stampViewModel);
    }

    private void showAllStamps(@NonNull StampSelectionListener listener) {
        Fragment fragment = ListOfStampsFragment.getInstance(listener);
        showFragment(fragment, false);
    }

    /**
     * The boolean is handed to showFragment as shouldAddToBackStack.
     */
    private void showStampDetails(@NonNull String stampRefId, boolean shouldShowToolbarBackArrow) {
        StampDetailsFragment stampDetailsFragment = StampDetailsFragment.getInstance(stampRefId);
        showFragment(stampDetailsFragment, shouldShowToolbarBackArrow);
    }

    private void showFragment(@NonNull Fragment fragment, boolean shouldAddToBackStack) {
        ActivityUtils.replaceFragmentInActivity(getSupportFragmentManager(), fragment, R.id.container,
                shouldAddToBackStack);
    }
}
