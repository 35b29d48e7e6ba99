package in.mpower.getactive.mapp.android.feed.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import in.mpower.getactive.mapp.android.common.ActivityBase;
import in.mpower.getactive.mapp.android.feed.FeedCommunicator;
import in.mpower.getactive.mapp.android.feed.R;

/**
 * Shown on the FEED tab instead of the feed when this app version is below the feed's feature
 * gate; offers the store page to update.
 */
public class FeedDisableActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_disable);
        findViewById(R.id.btnFeedUpdateApp).setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getPackageName()))));
    }

    @Override
    protected void onResume() {
        super.onResume();
        analyticsScreenOpened("Feed Disabled");
    }

    @Override
    protected void handleDataRefresh() {

    }

    @Override
    protected String getMenuKey() {
        return FeedCommunicator.navKey;
    }
}
