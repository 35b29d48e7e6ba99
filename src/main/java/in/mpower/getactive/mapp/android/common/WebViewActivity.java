/*
 * Shows one web page whose address arrives as an intent extra, with a loading spinner, back
 * navigation through the page's own history, and hand-off of phone, email and in-app chat links to
 * native screens. onCreate reads the address and looks up the views. The first onResume configures
 * the WebView and starts the load, and the isViewLoaded flag keeps later resumes from repeating
 * that work. The nested client intercepts link navigation, and the chat link first copies profile
 * details into the chat user before opening the chat screen.
 */
package in.mpower.getactive.mapp.android.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatUser;

import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

public class WebViewActivity extends AbstractBaseActivity {

    /**
     * Intent extra key under which callers put the page address to open.
     */
    public static String WEB_VIEW_URL = "web_view_url";
    /**
     * Set once the WebView has been configured and loaded, so returning to this screen (for
     * example from the dialer) keeps the current page instead of reloading it.
     */
    private boolean isViewLoaded = false;
    private WebView webview;
    private String promoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity_layout);

        promoUrl = getIntent().getStringExtra(WEB_VIEW_URL);
        // A missing or empty address finishes the activity.
        if (promoUrl == null || promoUrl.length() == 0) {
            finish();
        }
        webview = (WebView) findViewById(R.id.promoWebView);
        findViewById(R.id.back_iv).setOnClickListener(v -> {
            finish();
        });
        // The spinner is shown before any loading starts and is hidden by the chrome client once
        // progress reaches 100.
        showSpinner("Loading...");
    }

    @Override
    protected void handleDataRefresh() {

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The settings, clients and load run only on the first resume after creation.
        if (!isViewLoaded) {
            WebSettings webSettings = webview.getSettings();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, a secure page is not allowed to load resources over plain
                // HTTP.
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                CookieManager.getInstance().acceptThirdPartyCookies(webview);
            }
            // Overview mode together with the wide viewport fits the page to the screen width.
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            // Pinch zoom stays available while the on-screen zoom buttons are hidden.
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setDomStorageEnabled(true);
            webSettings.setSaveFormData(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);

            webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            // Installed before loadUrl so that links in the first page already pass through the
            // scheme interception.
            webview.setWebViewClient(new CustomWebViewClient());
            webview.loadUrl(promoUrl);
            webview.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // Any positive progress re-shows the spinner, and 100 or more hides it; for
                    // example, 40 keeps it visible and 100 removes it.
                    if (newProgress > 0) {
                        showSpinner(null);
                    }
                    if (newProgress >= 100) {
                        hideSpinner();
                    }
                }
            });
            isViewLoaded = true;
        }

    }

    @Override
    public void onBackPressed() {
        // Back first steps through pages visited inside the WebView, and closes the screen only
        // when there is no earlier page.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }
    
    /**
     * Copies the profile's display name and alternate email into the chat user when its email is
     * empty or differs ignoring case. A missing chat user, profile or alternate email skips the update.
     */
    private void updateFreshchatUserInfo() {
        FreshchatUser freshUser = Freshchat.getInstance(getApplicationContext()).getUser();
        if (freshUser == null) {
            return;
        }
        UserProfile profile = ProfileDataManager.getInstance().getData(null);
        if (profile == null) {
            return;
        }
        String fulfillmentCenter = profile.getPersonalDetails().getAltemail();
        if (fulfillmentCenter == null || fulfillmentCenter.isEmpty()) {
            return;
        }
        if (freshUser.getEmail() == null || freshUser.getEmail().isEmpty() || !freshUser.getEmail().equalsIgnoreCase(fulfillmentCenter)) {
            Freshchat.resetUser(getApplicationContext());
            freshUser.setFirstName(profile.getDisplayName());
            freshUser.setEmail(profile.getPersonalDetails().getAltemail());
            Freshchat.getInstance(getApplicationContext()).setUser(freshUser);
        }
    }


    /**
     * Sends three link kinds to native screens and returns true so the WebView does not load them;
     * returning false lets every other address load inside the page.
     */
    private class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("tel:")) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                dialIntent.setData(Uri.parse(url));
                startActivity(dialIntent);
                return true;
            } else if (url.startsWith("mailto:")) {
                // open native email client
                Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                emailIntent.setData(Uri.parse(url));
                startActivity(emailIntent);
                return true;
            } else if (url.startsWith("getactive://customer.support.chat")) {
                // open chat native screen
                updateFreshchatUserInfo();
                // The chat user is updated before navigating, so the chat screen opens with the
                // profile's name and alternate email.
                CommunicationHandler.getInstance().navigate("NAV_CHAT", null, WebViewActivity.this);
                return true;
            }
            return false;
        }
    }
}
