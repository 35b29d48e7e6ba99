/*
 * Story-telling contest screen on the shared contest base: it renders the story description
 * (defaulting to a string resource) and the prizes and winners from intent extras, then records an
 * analytics view on every resume.
 */
package in.mpower.getactive.mapp.android.events.contest;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.events.R;

public class StoryContestActivity extends ContestBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, since the font, WebView and prize helpers find their views in this layout.
        setContentView(R.layout.event_notification_story_telling);
        AndroidUtils.changeFontsWithTags(this, (ViewGroup) findViewById(android.R.id.content), AndroidUtils.Font.MONT_B);
        setContestInfoWebView(getString(R.string.story_telling_contest_text));
        setPrizesAndWinners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        analyticsScreenOpened("Story Contest");
    }

    /**
     * A participate tap does nothing without a valid URL extra; otherwise it opens the promo
     * dialog route with that URL.
     */
    public void onClickParticipate(View v) {
        String url = getIntent().getStringExtra(KEY_URL);
        if (!Assert.isValid(url)) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("KEY_PROMO_URL", url);
        CommunicationHandler.getInstance().navigate("NAV_PROMO_DIALOG", intent, this);
    }
}
