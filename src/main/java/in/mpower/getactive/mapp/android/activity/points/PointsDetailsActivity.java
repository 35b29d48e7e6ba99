/*
 * Hosts a two-tab screen, Month and Year, backed by a ViewPager with one fragment each, plus back
 * and info buttons. The info button opens a dialog whose WebView loads a points description page
 * chosen by the profile's organisation code. selectedDate lets other code push a date into the
 * month fragment and switch to its tab. It relies on initialiseView having created the fragments
 * and the tab layout during onCreate.
 */
package in.mpower.getactive.mapp.android.activity.points;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.points.Adapters.ViewPagerAdapter;
import in.mpower.getactive.mapp.android.activity.points.Fragments.MonthPointsFragment;
import in.mpower.getactive.mapp.android.activity.points.Fragments.YearPointsFragment;
import in.mpower.getactive.mapp.android.common.profile.JOrgInfo;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;

public class PointsDetailsActivity extends AppCompatActivity {

    ImageButton ivBack;
    ImageButton ivInfo;
    MonthPointsFragment monthPointsFragment;
    YearPointsFragment yearPointsFragment;
    TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.points_activity_layout);

        initialiseView();

    }

    void initialiseView() {
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewpager);
        ivBack = findViewById(R.id.ibBack);
        ivInfo = findViewById(R.id.info_iv);

        ivBack.setOnClickListener(view -> onBackPressed());

        ivInfo.setOnClickListener(view -> showHowToEarnPoints());

        tabLayout.setupWithViewPager(viewPager);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        monthPointsFragment = new MonthPointsFragment();
        yearPointsFragment = new YearPointsFragment();
        // Fragments are added Month first, so tab index 0 is the month tab that selectedDate
        // selects.
        adapter.addFragment(monthPointsFragment, "Month");
        adapter.addFragment(yearPointsFragment, "Year");

        viewPager.setAdapter(adapter);

    }


    /**
     * Forwards the date to the month fragment, then selects tab 0; returns quietly if that tab
     * does not exist.
     */
    public void selectedDate(long date) {
        monthPointsFragment.selectedDate(date);
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab == null) return;
        tab.select();
    }


    /**
     * Does nothing when the profile, its org info or its org code is missing; otherwise it appends
     * the code to the description page address.
     */
    public void showHowToEarnPoints() {

        UserProfile userProfile = ProfileDataManager.getInstance().getData(null);
        if (userProfile == null) {
            return;
        }

        JOrgInfo orgInfo = userProfile.getOrgInfo();
        if (orgInfo == null) {
            return;
        }

        String orgCode = orgInfo.getCode();
        if (orgCode == null) {
            return;
        }

        String URL = "https://www.fitness-portal.example/util/rewards/points/descr/" + orgCode;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.points_descr_layout, null);
        builder.setView(dialogView);
        WebView webView = getWebview(dialogView);
        webView.loadUrl(URL);
        // Example: a 1080 x 1920 display sizes the WebView to 918 x 1536 and, after show(), the
        // dialog window to 1026 x 1536.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        layoutParams.height = (int) (displayMetrics.heightPixels * 0.80);
        layoutParams.width = (int) (displayMetrics.widthPixels * 0.85);

        webView.setLayoutParams(layoutParams);

        AlertDialog alertDialog = builder.create();

        alertDialog.show();

        // The close view lives in the inflated layout, so its listener dismisses this particular
        // dialog instance.
        View crossButton = dialogView.findViewById(R.id.close_iv);

        crossButton.setOnClickListener(x -> alertDialog.dismiss());

        Window window = alertDialog.getWindow();

        // The dialog window is set to 95% of the screen width, leaving room around the 85%-wide
        // WebView.
        window.setLayout((int) (displayMetrics.widthPixels * 0.95), (int) (displayMetrics.heightPixels * 0.8));

    }


    /**
     * Configures the WebView inside the dialog layout. Pages fit to overview width, and pinch zoom
     * works without on-screen zoom buttons. The plain WebViewClient keeps followed links inside
     * this WebView instead of handing them to another app.
     */
    WebView getWebview(View view) {
        WebView webview = view.findViewById(R.id.web_view);
        WebSettings settings = webview.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);

        settings.setDisplayZoomControls(false);
        webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setWebViewClient(new WebViewClient());
        return webview;

    }

}
