/*
 * Hosts the feedback bottom sheet for a notification payload passed as the FEEDBACK_NOTIF string
 * extra. When it is the task root, it fetches an Intent from CommunicationHandler under
 * FEED_INTENT, forwards the payload on it, starts it and finishes. Otherwise it shows the sheet
 * with the payload as its arguments, and finishes when the sheet reports a cancel.
 */
package in.mpower.getactive.mapp.android.survey.ui.popUpQuestions;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import in.mpower.getactive.mapp.android.common.more.PopupStateListener;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.survey.R;

import java.util.HashMap;
import java.util.Map;

public class FeedbackPopupActivity extends AppCompatActivity implements PopupStateListener {


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String dataString = getDataString();
        // True when no other activity of this task sits below this one.
        if (isTaskRoot()) {
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("DATA", this);
            Intent intent = (Intent) CommunicationHandler.getInstance().fetchData("FEED_INTENT", dataMap);
            intent.putExtra("FEEDBACK_NOTIF", dataString);
            startActivity(intent);
            finish();
            return;
        }

        // finish() does not leave onCreate, so return right after it.
        if (dataString == null) {
            finish();
            return;
        }
        setContentView(R.layout.feedback_poup_activity);
        Bundle bundle = new Bundle();
        bundle.putString("FEEDBACK_NOTIF", dataString);
        FeedbackPopupBottomSheet feedbackPopupBottomSheet = FeedbackPopupBottomSheet.getInstance(this, this);
        feedbackPopupBottomSheet.setArguments(bundle);
        // After recreation the fragment manager restores the sheet already shown, so it is shown
        // only on a fresh start.
        if (savedInstanceState == null) {
            feedbackPopupBottomSheet.show(getSupportFragmentManager(), "tag");
        }
    }

    String getDataString() {
        return getIntent().getStringExtra("FEEDBACK_NOTIF");
    }

    @Override
    public void onCancel() {
        finish();
    }
}
