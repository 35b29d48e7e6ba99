/*
 * Lets the user tick joined tribes and a "your feed" flag, then returns both to the calling
 * activity as its result. On create it asks TribeService for the logged-in user's tribes, keeps
 * only JOINED ones in tribeFollowList and builds the list adapter once the first one arrives.
 * Adapter callbacks and the select-all button keep selectedTribeList current, while the "your
 * feed" checkbox drives isYourFeedSelected. The back button and a back press both call
 * selectedValues before closing, and the fetch subscription is held in a CompositeDisposable that
 * onDestroy disposes.
 */
package in.mpower.getactive.mapp.android.feed.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.async.TribeService;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.model.TribeList;
import in.mpower.getactive.mapp.android.feed.ui.tribes.adapter.PostOptionAdapter;
import in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces.TribeSelectionListener;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PostOptionsActivity extends AppCompatActivity implements View.OnClickListener, TribeSelectionListener {
    private List<Tribe> tribeFollowList;
    private RecyclerView rvTribes;
    private PostOptionAdapter postOptionAdapter;
    /**
     * Tribes currently ticked. OnSelected, OnDeselected and select-all change it, and it is
     * returned under "tribeList".
     */
    private List<Tribe> selectedTribeList;
    private String tribeName;
    private CheckBox checkBoxYourFeed;

    private CompositeDisposable disposable;
    private ProgressBar progressBar;

    /**
     * Flipped on each select-all press, so a second press clears every selection even if single
     * rows were unticked in between.
     */
    private boolean isSelectedAll = false;
    /**
     * Starts true and changes only through the checkbox listener. It is always returned under
     * "isYourFeedSelected".
     */
    private boolean isYourFeedSelected = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initView, because fetchTribes, called from initView, adds its
        // subscription to it in onSubscribe.
        disposable = new CompositeDisposable();
        setContentView(R.layout.activity_post_options);
        initView();
    }

    private void initView() {
        findViewById(R.id.btnSelectAll).setOnClickListener(this);
        progressBar = findViewById(R.id.progressBar);
        selectedTribeList = new ArrayList<>();
        selectedTribeList.clear();
        findViewById(R.id.ibBack).setOnClickListener(this);
        rvTribes = findViewById(R.id.rvMembers);
        tribeFollowList = new ArrayList<>();
        checkBoxYourFeed = findViewById(R.id.ivSelectUnselect);
        // Null when the caller sent no "tribeName". The value is only passed on to
        // PostOptionAdapter.
        tribeName = getIntent().getStringExtra("tribeName");
        findViewById(R.id.ibBack).setOnClickListener(this);
        // Tapping the whole row toggles the checkbox, which fires the listener below and so
        // updates isYourFeedSelected.
        findViewById(R.id.rlYourFeed).setOnClickListener(this);
        checkBoxYourFeed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    isYourFeedSelected = true;
                } else {
                    isYourFeedSelected = false;
                }
            }
        });
        // Runs last, after every view and list it touches in its callbacks has been assigned.
        fetchTribes();
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super finishes the activity; otherwise the caller gets
        // RESULT_CANCELED with no data.
        selectedValues();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops observer callbacks that would otherwise touch views of a destroyed
        // activity.
        disposable.dispose();
        super.onDestroy();
    }

    private void fetchTribeMembers() {
        // onNext calls this once per joined tribe it adds, so only the first call sets up the
        // RecyclerView and creates the adapter.
        if (postOptionAdapter != null) {
            return;
        }
        rvTribes.setHasFixedSize(true);
        rvTribes.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        postOptionAdapter = new PostOptionAdapter(this, tribeName, tribeFollowList, this);
        rvTribes.setAdapter(postOptionAdapter);
    }

    public void fetchTribes() {
        progressBar.setVisibility(View.VISIBLE);
        new TribeService().fetchTribes(AuthManager.getInstance().getCurrentLoggedInUser())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<TribeList>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                    }

                    @Override
                    public void onNext(TribeList tribeModal) {
                        // Clearing first makes a repeated emission replace the list instead of
                        // appending to it.
                        tribeFollowList.clear();
                        for (Tribe tribe : tribeModal.getFollowingOrJoined()) {
                            if (tribe.getMembershipStatus().equals(Tribe.MembershipStatus.JOINED)) {
                                tribeFollowList.add(tribe);
                            }

                            // This check sits inside the loop, so the spinner is hidden and the
                            // adapter built at the first JOINED tribe. For statuses [FOLLOWING,
                            // JOINED, JOINED] that happens on the second pass. With no joined
                            // tribe no adapter is made, and only onComplete or onError hides the
                            // spinner.
                            if (!tribeFollowList.isEmpty()) {
                                progressBar.setVisibility(View.GONE);
                                fetchTribeMembers();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Only the spinner is hidden; the list stays empty and no message is
                        // shown.
                        progressBar.setVisibility(View.GONE);

                    }

                    @Override
                    public void onComplete() {
                        progressBar.setVisibility(View.GONE);

                    }
                });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.ibBack) {
            selectedValues();
            // selectedValues runs first so the result is attached before the activity closes.
            finish();
        }
        if (id == R.id.btnSelectAll) {
            // With no joined tribes postOptionAdapter was never created, so returning here keeps
            // selectUnselectTribes from using a null adapter.
            if (tribeFollowList == null || tribeFollowList.isEmpty()) {
                return;
            }
            selectUnselectTribes();
        }
        if (id == R.id.rlYourFeed) {
            checkBoxYourFeed.toggle();
        }
    }

    /**
     * Always sets RESULT_OK. "tribeList" is added only when something is ticked, so the caller
     * finds no such key rather than an empty list. The cast works because the list is an
     * ArrayList.
     */
    private void selectedValues() {
        Intent selectedList = new Intent();
        Bundle bundle = new Bundle();
        if (!selectedTribeList.isEmpty()) {
            bundle.putSerializable("tribeList", (Serializable) selectedTribeList);
        }
        bundle.putBoolean("isYourFeedSelected", isYourFeedSelected);
        selectedList.putExtras(bundle);
        setResult(RESULT_OK, selectedList);
    }

    private void selectUnselectTribes() {
        // The first press copies every loaded tribe into the selection and asks the adapter to
        // tick all rows. The next press empties the selection and unticks them.
        if (!isSelectedAll) {
            isSelectedAll = true;
            selectedTribeList.clear();
            selectedTribeList.addAll(tribeFollowList);
            postOptionAdapter.toggleSelection(true);
        } else {
            isSelectedAll = false;
            selectedTribeList.clear();
            postOptionAdapter.toggleSelection(false);
        }
    }


    @Override
    public void OnSelected(Tribe tribe) {
        selectedTribeList.add(tribe);
    }

    @Override
    public void OnDeselected(Tribe tribe) {
        // List.remove(Object) drops only the first element equal to this tribe.
        selectedTribeList.remove(tribe);
    }
}
