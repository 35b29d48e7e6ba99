/*
 * Screen that shows the paginated notification list, with a NotificationViewModel as its source of
 * state. onCreate must run its steps in order: views are found first because the observers touch
 * them, then the view model is fetched, asked for data and observed. Last, a scroll listener asks
 * the view model for further pages. LiveData streams drive everything shown: the list, error
 * popups, the top and bottom spinners and a blocking progress dialog.
 */
package in.mpower.getactive.mapp.android.notification.WithPagination;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;

import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.notification.R;

public class NotificationListActivity extends AppCompatActivity{

    ProgressBar topLoader;
    ProgressBar bottomLoader;
    RecyclerView notificationRv;
    AlertDialog barLoaderLayoutDialog;
    /**
     * Same string as the click handler's private promo URL key.
     */
    public static final String KEY_PROMO_URL = "KEY_PROMO_URL";
    NotificationViewModel viewModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notificaiton_activity_layout);
        initializeView();
        initializeViewModel();
        addScrollListener();
    }

    void initializeView() {
        topLoader = findViewById(R.id.top_loader);
        bottomLoader = findViewById(R.id.bottom_loader);
        notificationRv = findViewById(R.id.notification_rv);
        notificationRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The back icon's id comes from the events module's resources, not this module's.
        findViewById(in.mpower.getactive.mapp.android.events.R.id.back_iv).setOnClickListener(view -> NotificationListActivity.this.onBackPressed());
    }
    void addScrollListener() {
        notificationRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Reached the bottom of the list: request the next page
                if (!recyclerView.canScrollVertically(1)) {
                    // This runs on each scroll state change while the list is at its end, so
                    // loadMore can be called more than once for one page.
                    viewModel.loadMore();
                }
            }
        });
    }

    void initializeViewModel() {
        viewModel = ViewModelProviders.of(this).get(NotificationViewModel.class);
        // Data is requested before observing. LiveData hands its latest value to the observer once
        // the activity is active, so an early result is not lost.
        viewModel.loadData();
        viewModel.getNotificationListMutableLiveData().observe(this, list -> {
            if(list != null) {
                // The first list builds the adapter with the view model as its button callback.
                // Later emissions only notify, so the adapter keeps showing the list object it was
                // first given.
                if(notificationRv.getAdapter() == null) {
                    NotificationAdapter adapter = new NotificationAdapter(this, list, viewModel);
                    notificationRv.setAdapter(adapter);
                } else {
                    notificationRv.getAdapter().notifyDataSetChanged();
                }
            }
        });

        viewModel.getPopupErrorMessageMutableLiveData().observe(this, message -> {
            if(message != null) {
                // Null messages are skipped, and each non-null one opens a new dialog with a
                // single dismiss button.
                CommonUtil.getErrorPopupDialog(this, null, message, "Dismiss", null).show();
            }
        });

        viewModel.getShowTopLoaderMutableLiveData().observe(this, show -> {
            if(show != null) {
                topLoader.setVisibility(show ? View.VISIBLE: View.GONE);
            }
        });

        viewModel.getShowBottomLoaderMutableLiveData().observe(this, show -> {
            if(show != null) {
                bottomLoader.setVisibility(show ? View.VISIBLE: View.GONE);
            }
        });

        viewModel.getShowLoaderMutableLiveData().observe(this, loading -> {
            if(loading != null) {
                if(loading) {
                    // A fresh dialog is made each time loading turns true. Only the latest one is
                    // kept in the field for dismissal.
                    barLoaderLayoutDialog = CommonUtil.getBarLoaderLayoutDialog(this, "Procesing your request...");
                    barLoaderLayoutDialog.show();
                } else {
                    if (barLoaderLayoutDialog != null) {
                        barLoaderLayoutDialog.dismiss();
                    }
                }
            }
        });

        notificationRv.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                    }
                });
    }
}
