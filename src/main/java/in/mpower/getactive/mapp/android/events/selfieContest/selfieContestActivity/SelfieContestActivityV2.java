/*
 * Shows one selfie contest: a horizontal strip of the user's own selfies above a three-column grid
 * of every contest selfie, with a button or floating button that opens the upload screen. A
 * SelfieContestViewModel does the fetching and subscribing; this activity observes its LiveData
 * and hands each result to one of two adapters. Paging is driven by the outer NestedScrollView:
 * scrolling near the bottom requests the next page, and the isLoading and moreSelfiesAvailable
 * flags gate those requests. RxJava subscriptions returned by the view model are kept in
 * CompositeDisposable fields and all disposed in onDestroy.
 */
package in.mpower.getactive.mapp.android.events.selfieContest.selfieContestActivity;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.selfieContest.SelfieUploadActivity.SelfieUploadActivity;
import in.mpower.getactive.mapp.android.events.selfieContest.models.SelfiePost;
import in.mpower.getactive.mapp.android.events.selfieContest.selfieExpandedActivity.SelfieExpandedActivity;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

public class SelfieContestActivityV2 extends AppCompatActivity {

    private RecyclerView circularRecyclerView;
    private RecyclerView gridRecyclerView;
    private SelfieMyCircularImageAdapter selfieMyCircularImageAdapter;
    private SelfieGridAdapter selfieGridAdapter;
    private NestedScrollView selfieNestedScrollView;
    private SelfieContestViewModel viewModel;
    /**
     * Set before a page request and cleared by the contest list observer when it receives a
     * non-empty list, so one scroll gesture that fires many scroll events sends only one request.
     */
    private boolean isLoading = false;
    /**
     * Starts false and is set only from the view model's last-page LiveData, so no extra page is
     * requested until that value has arrived at least once.
     */
    private boolean moreSelfiesAvailable = false;
    private String contestId;
    private TextView noSelfieTV;
    private ProgressBar progressBar;
    private Button selfieUploadActivityButton;
    private ImageButton uploadActionButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie_contest);
        handleBackButton();
        if (getIntent() == null) {
            finish();
            GALogger.debug("SelfieContestV2", "value of intent is null");
        }
        // A missing extra gives the default -1, which becomes the string "-1"; the contest id is
        // kept as a string because every view model call below takes it that way.
        contestId = String.valueOf(getIntent().getLongExtra("CONTEST_ID", -1));
        if (contestId.equals("-1")) {
            finish();
            GALogger.debug("SelfieContestV2", "contest id error");
        }
        noSelfieTV = findViewById(R.id.no_selfie_found_tv);
        selfieUploadActivityButton = findViewById(R.id.selfie_upload_btn);
        selfieUploadActivityButton.setOnClickListener((View view) -> {
            startUploadActivity();
        });
        progressBar = findViewById(R.id.grid_progress_spinner);
        uploadActionButton = findViewById(R.id.upload_fab);
        uploadActionButton.setOnClickListener((View view) -> {
            startUploadActivity();
        });

        uploadTextTextView = findViewById(R.id.upload_selfie_tv);
        circularRecyclerView = findViewById(R.id.selfie_horizontal_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        // With reverse layout, item 0 sits at the end edge, so scrollToPosition(0) in the
        // observers below brings the first post of the list into view.
        linearLayoutManager.setReverseLayout(true);
        circularRecyclerView.setLayoutManager(linearLayoutManager);
        initialiseMySelfieAdapter();
        gridRecyclerView = findViewById(R.id.selfie_grid_recycle_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        gridRecyclerView.setLayoutManager(gridLayoutManager);
        // Nested scrolling is off so the grid does not scroll by itself and the NestedScrollView
        // moves the whole page; that is why paging listens to the scroll view and not to the
        // RecyclerView.
        gridRecyclerView.setNestedScrollingEnabled(false);
        initialiseContestSelfieAdapter();
        initialiseViewModel();
        // Sets the initial upload message for the case of no own selfie, before any own selfie
        // data has been delivered.
        viewModel.updateSelfieMessageTextView(null);

        selfieNestedScrollView = findViewById(R.id.selfie_contest_nested_view);
        selfieNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                View child = view.getChildAt(view.getChildCount() - 1);
                // distance left between the visible area and the bottom of the content
                int diff = (child.getBottom() - (view.getHeight() + view.getScrollY()));
                GALogger.debug("setOnScrollChangeListener", String.format("diff %s", diff));
                if(!moreSelfiesAvailable){
                    progressBar.setVisibility(View.GONE);
                }else{
                    // near the bottom: load the next page of contest selfies
                    if (diff <= 60 && !isLoading) {
                        isLoading = true;
                        progressBar.setVisibility(View.VISIBLE);
                        viewModel.startFetchingContestSelfieFromLiveData(contestId);
                    }
                }

            }
        });
        // The first page and the own selfies are requested only after the view model and its
        // observers exist, so the first results are not missed.
        viewModel.startFetchingContestSelfieFromLiveData(contestId);
        viewModel.startFetchingMySelfieFromLiveData(contestId);
        // These four subscriptions live for the whole activity and are only disposed in onDestroy,
        // unlike the update subscriptions, which are renewed per list.
        contestSelfieAddedDisposable = viewModel.startObservingContestNewSelfieAdded(contestId);
        mySelfieAddedDisposable = viewModel.startObservingNewMySelfieAdded(contestId);
        contestSelfieRemovedDisposable = viewModel.startObservingContestSelfieRemoved(contestId);
        mySelfieRemovedDisposable = viewModel.startObservingMySelfieRemoved(contestId);

    }

    private void startUploadActivity(){
        Intent intent = new Intent(SelfieContestActivityV2.this, SelfieUploadActivity.class);
        // The id is passed as a String under "contestId", while this screen itself reads a long
        // under "CONTEST_ID".
        intent.putExtra("contestId", contestId);
        startActivity(intent);
    }

    /**
     * Replaced each time a new contest list or own selfie list arrives; the older subscription is
     * disposed first so only one update stream is active per list.
     */
    private CompositeDisposable contestSelfieUpdateDisposable;
    private CompositeDisposable mySelfieUpdateDisposable;
    private CompositeDisposable contestSelfieAddedDisposable;
    private CompositeDisposable mySelfieAddedDisposable;
    private CompositeDisposable contestSelfieRemovedDisposable;
    private CompositeDisposable mySelfieRemovedDisposable;
    private TextView uploadTextTextView;

    private void initialiseMySelfieAdapter() {
        selfieMyCircularImageAdapter = new SelfieMyCircularImageAdapter(this);
        // An empty list is set at start so the adapter has a list before the first LiveData value
        // arrives.
        selfieMyCircularImageAdapter.setSelfiePosts(new ArrayList<>());
        circularRecyclerView.setAdapter(selfieMyCircularImageAdapter);
    }

    private void initialiseContestSelfieAdapter() {
        selfieGridAdapter = new SelfieGridAdapter(this);
        selfieGridAdapter.setSelfies(new ArrayList<>());
        gridRecyclerView.setAdapter(selfieGridAdapter);
    }

    private void initialiseViewModel() {
        // The view model comes from ViewModelProviders, so it outlives configuration changes,
        // while observers bound to this activity are dropped when it is destroyed.
        viewModel = ViewModelProviders.of(this).get(SelfieContestViewModel.class);
        viewModel.setParentActivity(this);
        viewModel.getContestSelfiePostLiveData().observe(this, selfiePosts -> {
            if(selfiePosts != null && selfiePosts.size() > 0){
                // A copy is handed to the adapter so later changes the view model makes to its
                // list do not change the adapter's data behind notifyDataSetChanged.
                selfieGridAdapter.setSelfies(new ArrayList<>(selfiePosts));
                selfieGridAdapter.notifyDataSetChanged();
                isLoading = false;
                if (contestSelfieUpdateDisposable != null && !contestSelfieUpdateDisposable.isDisposed()) {
                    contestSelfieUpdateDisposable.dispose();
                }
                contestSelfieUpdateDisposable = viewModel.startObservingUpdatesOnContestSelfie(contestId);
                // Participant details for these posts arrive later through the participant pair
                // LiveData observed below, which refreshes the grid again.
                viewModel.startFetchingParticipantInfo(selfiePosts);
                gridRecyclerView.setVisibility(View.VISIBLE);
                noSelfieTV.setVisibility(View.GONE);
            }else{
                gridRecyclerView.setVisibility(View.GONE);
                noSelfieTV.setVisibility(View.VISIBLE);
            }
            // When the page can no longer scroll down, no further scroll event will come to hide
            // the spinner, so it is hidden here.
            if(!selfieNestedScrollView.canScrollVertically(1)){
                progressBar.setVisibility(View.GONE);
            }
        });
        viewModel.getParticipantPair().observe(this, userMaskParticipantHashMap -> {
            // A null or empty map is ignored, so grid rows keep any participant data they already
            // show.
            if(userMaskParticipantHashMap != null && userMaskParticipantHashMap.size() > 0){
                selfieGridAdapter.setUserMaskParticipantHashMap(userMaskParticipantHashMap);
                selfieGridAdapter.notifyDataSetChanged();
            }
        });

        viewModel.getMySelfiePostLiveData().observe(this, selfiePosts -> {
            if(selfiePosts != null && selfiePosts.size() > 0){
                selfieMyCircularImageAdapter.setSelfiePosts(new ArrayList<>(selfiePosts));
                circularRecyclerView.scrollToPosition(0);
                // The upload message is based on the first post of the list, the one brought into
                // view by the scroll above.
                viewModel.updateSelfieMessageTextView(selfiePosts.get(0));
                selfieMyCircularImageAdapter.notifyDataSetChanged();
                // With own selfies present, the large upload button gives way to the floating
                // button; the else branch reverses this.
                selfieUploadActivityButton.setVisibility(View.GONE);
                uploadActionButton.setVisibility(View.VISIBLE);
                circularRecyclerView.setVisibility(View.VISIBLE);
            }else{
                viewModel.updateSelfieMessageTextView(null);
                selfieUploadActivityButton.setVisibility(View.VISIBLE);
                circularRecyclerView.setVisibility(View.GONE);
                uploadActionButton.setVisibility(View.GONE);
            }

            if (mySelfieUpdateDisposable != null && !mySelfieUpdateDisposable.isDisposed()) {
                mySelfieUpdateDisposable.dispose();
            }
            // Renewed even for an empty list, so updates to own selfies are observed whichever
            // branch ran.
            mySelfieUpdateDisposable = viewModel.startObservingUpdatesOnMySelfie(contestId);
        });

        viewModel.getUpdatedMySelfieLiveData().observe(this, selfiePost -> {
            // Posts without a header are skipped, both here and in the contest update observer
            // below.
            if (selfiePost != null && selfiePost.getHeader() != null) {
                selfieMyCircularImageAdapter.updateSelfiePost(selfiePost);
                circularRecyclerView.scrollToPosition(0);
                viewModel.updateSelfieMessageTextView(selfiePost);
            }
        });

        viewModel.getUpdatedContestSelfieLiveData().observe(this, selfiePost -> {
            if (selfiePost != null && selfiePost.getHeader() != null) {
                selfieGridAdapter.updateSelfiePost(selfiePost);
            }
        });

        viewModel.getUploadTextMessageLiveData().observe(this, s -> {
            uploadTextTextView.setText(s);
        });
        viewModel.getIsOnLastPage().observe(this, isOnLastPage -> {
            if(isOnLastPage != null){
                // A null value leaves the paging flag unchanged; reaching the last page also hides
                // the spinner at once.
                moreSelfiesAvailable = !isOnLastPage;
                if(isOnLastPage){
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private void handleBackButton() {
        ImageView backImageView = findViewById(R.id.selfie_back_button);
        backImageView.setOnClickListener(view -> onBackPressed());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the expanded selfie screen are handled; the edited post comes back as
        // JSON under "selfieObject" and is parsed with Gson.
        if (requestCode == SelfieExpandedActivity.ACTIVITY_REQUEST_CODE) {
            if (data != null) {
                SelfiePost selfiePost = null;
                String selfieJSON = data.getStringExtra("selfieObject");
                if (selfieJSON != null) {
                    Gson gson = new Gson();
                    selfiePost = gson.fromJson(selfieJSON, SelfiePost.class);
                }
                if (selfiePost != null) {
                    // The same post is applied to both adapters so the strip and the grid show the
                    // same state after an edit in the expanded view.
                    selfieMyCircularImageAdapter.updateSelfiePost(selfiePost);
                    if (selfieMyCircularImageAdapter.getSelfiePosts() != null) {
                        if (selfieMyCircularImageAdapter.getSelfiePosts().size() > 0) {
                            // The message is recomputed from the adapter's first post after the
                            // update, or reset when the adapter now holds no posts.
                            viewModel.updateSelfieMessageTextView(selfieMyCircularImageAdapter.getSelfiePosts().get(0));
                        } else {
                            viewModel.updateSelfieMessageTextView(null);
                        }
                    }
                    circularRecyclerView.scrollToPosition(0);
                    selfieGridAdapter.updateSelfiePost(selfiePost);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each subscription is checked for null because the update ones are only created once data
        // has arrived, and a screen closed early may never have created them.
        if (contestSelfieUpdateDisposable != null && !contestSelfieUpdateDisposable.isDisposed()) {
            contestSelfieUpdateDisposable.dispose();
        }
        if (mySelfieUpdateDisposable != null && !mySelfieUpdateDisposable.isDisposed()) {
            mySelfieUpdateDisposable.dispose();
        }
        if (contestSelfieAddedDisposable != null && !contestSelfieAddedDisposable.isDisposed()) {
            contestSelfieAddedDisposable.dispose();
        }
        if (mySelfieAddedDisposable != null && !mySelfieAddedDisposable.isDisposed()) {
            mySelfieAddedDisposable.dispose();
        }
        if (contestSelfieRemovedDisposable != null && !contestSelfieRemovedDisposable.isDisposed()) {
            contestSelfieRemovedDisposable.dispose();
        }
        if (mySelfieRemovedDisposable != null && !mySelfieRemovedDisposable.isDisposed()) {
            mySelfieRemovedDisposable.dispose();
        }
        if (viewModel != null) {
            // Called after the disposals so the view model can also release its own listeners for
            // this contest.
            viewModel.removeSelfieListeners();
        }
    }
}
