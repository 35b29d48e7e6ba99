/*
 * Lets the user pick a new location. It fetches all locations off the main thread, drops the
 * user's current one, sorts the rest and shows them in a wrapping grid through
 * CampusSelectionAdapter. The confirm button sends the adapter's selected code to the server. On
 * success it returns the saved location as JSON under LABEL_RESULT with RESULT_OK, asks
 * CommunicationHandler to refresh events and finishes. An unsuccessful listing response ends the
 * screen with RESULT_CANCELED once its error dialog is dismissed, while other failures only show
 * an error popup and leave the screen open.
 */
package in.mpower.getactive.mapp.android.common.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.google.gson.Gson;

import in.mpower.getactive.mapp.android.common.R;
import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class CampusLocationActivity extends AppCompatActivity {
    /**
     * Replaced by the fetched list in the load callback, which then hands it to the adapter.
     */
    List<LabelInfo> labels = new ArrayList<>();
    CampusSelectionAdapter campusSelectionAdapter;
    /**
     * Location taken from the user profile once, in onCreate. It is excluded from the choices, and
     * its description is shown as the current one.
     */
    LabelInfo currentLocation;
    /**
     * Kept so onDestroy can cancel the location request if it is still running.
     */
    private Disposable loadDisposable;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_location);

        UserProfile profile = ProfileDataManager.getInstance().getData(null);
        currentLocation = profile.getCurrentLocation();
        // The load starts before initView builds the adapter. This works because the result is
        // delivered on the main thread, so it cannot run until onCreate has returned.
        loadLocations();
        initView();
    }

    @Override
    protected void onDestroy() {
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
        super.onDestroy();
    }

    private void loadLocations () {
        final AlertDialog progressDialog =
                CommonUtil.getBarLoaderLayoutDialog(this,"Loading locations...");
        progressDialog.show();

        LocationAPIHandlers.getAllLocation()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<BaseAPIResponse<List<LabelInfo>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        loadDisposable = d;
                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<List<LabelInfo>> response) {
                        progressDialog.dismiss();
                        // An unsuccessful response closes the whole screen as cancelled when its
                        // dialog is dismissed, so the caller sees that no choice was made.
                        if (!response.isSuccess()) {
                            Dialog errorDialog = CommonUtil.getErrorPopupDialog(CampusLocationActivity.this,
                                    null, response.getErrorMessage(), "Dismiss", null);
                            errorDialog.setOnDismissListener((dialog) -> {
                                        CampusLocationActivity.this.setResult(Activity.RESULT_CANCELED);
                                        CampusLocationActivity.this.finish();
                                    });
                            errorDialog.show();
                            return;
                        }

                        // The current location is not offered as a choice
                        List<LabelInfo> data = response.getData();
                        // Removal goes through the iterator so the list can change while it is
                        // being walked. Entries are matched by code, and nothing is removed when
                        // no current location is set.
                        Iterator<LabelInfo> iterator = data.iterator();
                        while (iterator.hasNext()) {
                            LabelInfo next = iterator.next();
                            if (currentLocation != null &&
                                    next.getCode().equals(currentLocation.getCode())) {
                                iterator.remove();
                            }
                        }
                        labels = data;
                        // Longest description first, because the length comparison is negated: a
                        // 12-character name comes before a 4-character one.
                        Collections.sort(labels, (LabelInfo c1, LabelInfo c2) ->
                                -Integer.compare(c1.getDescription().length(),
                                        c2.getDescription().length()));
                        // The adapter keeps its own list reference, so it must be given the new
                        // list before it is told to redraw.
                        campusSelectionAdapter.setListOfCampusName(labels);
                        campusSelectionAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Transport errors leave the screen open with the list still empty.
                        progressDialog.dismiss();
                        CommonUtil.getErrorPopupDialog(CampusLocationActivity.this, null,
                                e.getMessage(), "Dismiss", null).show();
                    }
                });
    }

    /**
     * Sends the chosen location code. A label rejected by Assert.isValid only shows a toast and
     * sends nothing.
     */
    private void setLocation (String label) {
        if (!Assert.isValid(label)) {
            Toast.makeText(this, "Please select a location",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        final AlertDialog progressDialog =
                CommonUtil.getBarLoaderLayoutDialog(this,"Setting Location...");
        progressDialog.show();

        LocationAPIHandlers.setLocation(label)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<BaseAPIResponse<LabelInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(BaseAPIResponse<LabelInfo> response) {
                        progressDialog.dismiss();
                        if (!response.isSuccess()) {
                            CommonUtil.getErrorPopupDialog(CampusLocationActivity.this,
                                    null,
                                    response.getErrorMessage(),
                                    "Dismiss", null).show();
                            return;
                        }

                        // The result carries the location the server returned, not the locally
                        // selected entry, serialized with Gson so the caller can parse it back
                        // into a LabelInfo.
                        Intent intent = new Intent();
                        intent.putExtra("LABEL_RESULT", new Gson().toJson(response.getData()));
                        setResult(Activity.RESULT_OK, intent);
                        CommunicationHandler.getInstance().
                                performAction("REFRESH_EVENTS");
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        CommonUtil.getErrorPopupDialog(CampusLocationActivity.this,
                                null, e.getMessage(),
                                "Dismiss", null).show();
                    }
                });
    }

    private void initView() {
        findViewById(R.id.back_iv).setOnClickListener(v -> {
            onBackPressed();
        });
        initRecyclerView();
        findViewById(R.id.other_campus_confirm_text_view).setOnClickListener(
                v -> {
                    // Reads the adapter's code at click time, so the most recent tap wins.
                    setLocation(campusSelectionAdapter.getLabelCode());
                }
        );
        ((TextView) findViewById(R.id.campus_description)).setText(
                currentLocation != null ? currentLocation.getDescription() :
                        "Current location is not set");
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.campus_recycler_view);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setAlignItems(AlignItems.STRETCH);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        recyclerView.setLayoutManager(layoutManager);
        // The same order is applied again in the load callback, which replaces this list.
        Collections.sort(labels, (LabelInfo c1, LabelInfo c2) ->
                -Integer.compare(c1.getDescription().length(),
                        c2.getDescription().length()));
        campusSelectionAdapter = new CampusSelectionAdapter(labels, this);
        recyclerView.setAdapter(campusSelectionAdapter);
    }
}
