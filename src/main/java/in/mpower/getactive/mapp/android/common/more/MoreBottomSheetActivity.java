/*
 * Hosts the More bottom sheet on a blank screen and closes itself, with a fade-out, when the sheet
 * is cancelled.
 */
package in.mpower.getactive.mapp.android.common.more;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import in.mpower.getactive.mapp.android.common.R;

public class MoreBottomSheetActivity extends AppCompatActivity implements PopupStateListener {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_more_screen);
        // After recreation the fragment manager restores the sheet itself, so showing it again
        // would stack a second one.
        if (savedInstanceState == null) {
            MoreBottomSheet.getInstance(this, this).show(getSupportFragmentManager(), "more_screen");
        }
    }

    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied on every finish, including the one triggered by cancelling the sheet.
        overridePendingTransition(R.anim.stay, R.anim.fadeout);
    }
}
