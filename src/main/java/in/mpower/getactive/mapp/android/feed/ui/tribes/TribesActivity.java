/*
 * Shows the tribes screen: a two-tab pager with the user's followed or joined tribes and a list of
 * more tribes to find, plus a search box that forwards text to both. On create it fetches the
 * tribe list twice, once to fill the fragments and once through reloadAllFragments, and starts
 * Firebase authentication. A successful sign-in sets a flag and reloads again, and from then on
 * every onPostResume reloads too. Fetch subscriptions go into a CompositeDisposable that is
 * disposed when the activity is destroyed.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.firebase.FirebaseAuthService;
import in.mpower.getactive.mapp.android.feed.ui.FeedActivity;
import in.mpower.getactive.mapp.android.feed.ui.async.TribeService;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.model.TribeList;
import in.mpower.getactive.mapp.android.feed.ui.tribes.adapter.TribeOptionAdapter;
import in.mpower.getactive.mapp.android.feed.ui.tribes.fragments.TribeFindFragment;
import in.mpower.getactive.mapp.android.feed.ui.tribes.fragments.TribeFragment;
import in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces.ReloadList;
import in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces.TribeFindListener;
import in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces.TribeListener;

import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TribesActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = TribesActivity.class.getSimpleName();

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private CompositeDisposable disposable = null;



    /**
     * Set to true only after Firebase sign-in succeeds. onPostResume reloads only once it is true,
     * so resumes before sign-in do not refetch.
     */
    private AtomicBoolean initFirebaseToken = new AtomicBoolean(false);

    /**
     * Not assigned in this class. Every text change calls both listeners, so both must be set
     * before the user first types.
     */
    public TribeListener tribeListener;
    public TribeFindListener tribeFindListener;
    private TextWatcher textWatcher;

    // fragments
    private TribeFindFragment findTribeFragment;
    private TribeFragment tribeFollowFragment;
    private TribeService tribeService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tribe_find_page);
        initializeView();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void initializeView() {
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps one page on each side alive, which with two tabs keeps both fragments in memory.
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setupWithViewPager(viewPager);
        // Created before any fetch, because fetchAndHandleTribeList adds each subscription to it
        // in onSubscribe.
        disposable = new CompositeDisposable();
        tribeService = new TribeService();
        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);

        // Must run before the fetches, which hand lists to the fragment fields created here.
        // reloadTribeListFragment skips a fragment that is still null.
        setUpViewPager();
        fetchTribesAndSetFragments(viewPager);

        initData();
        searchViewListener();
    }

    private void setUpViewPager() {
        TribeOptionAdapter adapter = new TribeOptionAdapter(getSupportFragmentManager());
        tribeFollowFragment = new TribeFragment();
        findTribeFragment = new TribeFindFragment();
        adapter.addFragment(tribeFollowFragment, "Tribes");
        adapter.addFragment(findTribeFragment,  "Find More");
        viewPager.setAdapter(adapter);
    }

    private void initData() {
        authenticateFirebase();
        reloadAllFragments();
    }


    private void onFirebaseAuth(FirebaseAuthService.AUTH_RESULT result) {
        // The sign-in result can arrive after the activity is gone. This guard stops a reload on a
        // destroyed activity.
        if (isDestroyed()) {
            return;
        }
        switch (result) {
            case SUCCESS:
                initFirebaseToken.set(true);
                reloadAllFragments();

                break;
            // TOKEN_ERROR and any other result leave the flag false and trigger no reload.
            default:
                break;
        }
    }

    private void authenticateFirebase() {
        FirebaseAuthService
                .doAuth(null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<FirebaseAuthService.AUTH_RESULT>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(FirebaseAuthService.AUTH_RESULT auth_result) {
                        onFirebaseAuth(auth_result);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are turned into TOKEN_ERROR, so every failure path goes through
                        // onFirebaseAuth.
                        onFirebaseAuth(FirebaseAuthService.AUTH_RESULT.TOKEN_ERROR);
                    }
                });
    }

    private void searchViewListener(){
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // An empty box sends "" to both lists. Any other text is sent trimmed, so "  run "
                // searches for "run" and a box of only spaces also sends "".
                if(charSequence != null && charSequence.toString() != null && charSequence.toString().length() == 0){
                    tribeListener.onTribeSearch("");
                    tribeFindListener.onTribeSearch("");
                }else {
                    tribeListener.onTribeSearch(charSequence.toString().trim());
                    tribeFindListener.onTribeSearch(charSequence.toString().trim());
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        EditText etSearchBuddy = findViewById(R.id.etSearchBuddy);
        etSearchBuddy.addTextChangedListener(textWatcher);
    }
    @Override
    public void onClick(View view) {
        int id =  view.getId();
        if(id == R.id.ibBack ){
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (initFirebaseToken.get()) {
            reloadAllFragments();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels pending tribe fetches so their callbacks do not reach the fragments after
        // destruction.
        disposable.dispose();
        super.onDestroy();
    }

    public void reloadAllFragments(){
        // Raises FeedActivity's static shouldReload flag on every reload, whether or not the fetch
        // then succeeds.
        FeedActivity.shouldReload.set(true);
        // Followed or joined tribes go to the Tribes tab, and the rest go to Find More.
        fetchAndHandleTribeList("RELOAD", tribeList -> {
            reloadTribeListFragment(tribeFollowFragment, tribeList.getFollowingOrJoined());
            reloadTribeListFragment(findTribeFragment, tribeList.getMore());
        });
    }

    private void fetchTribesAndSetFragments(ViewPager viewPager) {
        // Any of the fetches started at the same time may bring no list (an unchanged server list is
        // not emitted), so each hands on only a list it got; a fragment whose view is not made yet
        // keeps it for when it is.
        fetchAndHandleTribeList("INIT_VIEW", tribeList -> {
            reloadTribeListFragment(tribeFollowFragment, tribeList.getFollowingOrJoined());
            reloadTribeListFragment(findTribeFragment, tribeList.getMore());
        });
    }


    private void fetchAndHandleTribeList(String tag, HandleTribeList handleTribeList) {
        // The user id is read from AuthManager at call time, so each fetch is for whoever is
        // logged in then.
        String userId = AuthManager.getInstance().getCurrentLoggedInUser();
        // If completion comes without any emission, the callback gets null lists, which it skips.
        final TribeList tribeList = new TribeList(null, null, 0);
        tribeService
                .fetchTribes(userId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<TribeList>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Tracked so that onDestroy can cancel it.
                        disposable.add(d);
                    }

                    @Override
                    public void onNext(TribeList tribeRespList) {
                        tribeList.setFollowingOrJoined(tribeRespList.getFollowingOrJoined());
                        tribeList.setMore(tribeRespList.getMore());
                    }

                    // Errors are dropped. onComplete is not called after an error, so the handler
                    // never runs and the fragments keep their current lists.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        // Runs on the main thread, at most once per fetch.
                        handleTribeList.handle(tribeList);
                    }
                });
    }
    private void reloadTribeListFragment(ReloadList list, List<Tribe> tribeResp) {
        // A null fragment or a null list, as left by a fetch with no emission, is skipped, and
        // that fragment stays unchanged.
        if (list != null && tribeResp != null) {
            list.reloadTribeList(tribeResp);
        }
    }

    /**
     * Callback for a finished fetch. Both callers hand the two lists to the two fragments.
     */
    private interface HandleTribeList {
        void handle(TribeList tribeList);
    }
}
