/*
 * Checks the promotion URL from the starting intent and loads it in a WebView inside a dialog
 * layout, with a close control that finishes the activity.
 */
package in.mpower.getactive.mapp.android.notification;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.mpower.getactive.mapp.android.common.AbstractBaseActivity;
import in.mpower.getactive.mapp.android.common.utils.Assert;

/**
 * Shows the promotion page passed under KEY_PROMO_URL (promo pushes, promo notifications, contest
 * and event tiles) in a dialog; closes at once when there is no URL.
 */
public class PromoDialogActivity extends AbstractBaseActivity {

    public static final String KEY_PROMO_URL = "KEY_PROMO_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String promoUrl = getIntent().getStringExtra(KEY_PROMO_URL);
        // Finishing before setContentView means a rejected URL never inflates the dialog.
        if (!Assert.isValid(promoUrl)) {
            finish();
            return;
        }
        setContentView(R.layout.notification_promo_dialog);
        findViewById(R.id.promoDialogClose).setOnClickListener(v -> finish());
        WebView webView = (WebView) findViewById(R.id.promoDialogWebView);
        // Scripts and DOM storage are turned on for the loaded page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps links opening inside this WebView instead of in an external
        // browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(promoUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each resume, so returning to the dialog is counted again.
        analyticsScreenOpened("Promo Dialog");
    }

    @Override
    protected void handleDataRefresh() {

    }
}
