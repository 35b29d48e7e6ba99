/*
 * Shows one tribe's info screen from a Tribe passed in the intent under "object": its name and
 * image, a link to the members list, and unfollow and leave actions. The action state from
 * MembershipStatusAction decides which action row is hidden. Each action asks for confirmation in
 * a dialog, then sends a membership request through TribeService on an IO thread. It closes the
 * screen when the request completes, or shows a toast on error.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.views.ImageViewRounded;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.async.TribeService;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.model.TribeActionRequest;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.TribeMembersActivity;
import in.mpower.getactive.mapp.android.feed.ui.tribes.enums.MembersStatus;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TribeInfoActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = TribeInfoActivity.class.getSimpleName();
    private TribeService tribeService = new TribeService();
    private ImageViewRounded tribeImage;
    Tribe tribeItem;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tribe_group_info);
        initializeView();
    }
    private void initializeView(){
        // The extra must be present. tribeItem is dereferenced below for its name and image
        // without a null check, even though getMemberShipFollowingStatus itself returns NONE for
        // null.
        tribeItem = (Tribe) getIntent().getSerializableExtra("object");
        MembersStatus membersStatus = MembershipStatusAction.getMemberShipFollowingStatus(tribeItem);
        tribeImage = findViewById(R.id.ivRoundedTribe);
        TextView tribeName = findViewById(R.id.tvTribeName);
        tribeName.setText(tribeItem.getName());
        ImageButton ibBack = findViewById(R.id.ibBack);
        ibBack.setOnClickListener(this);
        LinearLayout llBuddy = findViewById(R.id.llBuddy);
        llBuddy.setOnClickListener(this);
        TextView unFollowGroup = findViewById(R.id.tvUnfollowGroup);
        unFollowGroup.setOnClickListener(this);
        TextView leaveTxt = findViewById(R.id.tvLeave);
        leaveTxt.setOnClickListener(this);
        // Example: status LEAVE hides the rlLeave row and UNFOLLOW hides rlUnfollow. Any other
        // status keeps both rows visible, and both click listeners are set either way.
        if(membersStatus.equals(MembersStatus.LEAVE)){
            RelativeLayout leaveLayout = findViewById(R.id.rlLeave);
            leaveLayout.setVisibility(View.GONE);
        }else if(membersStatus.equals(MembersStatus.UNFOLLOW)){
            RelativeLayout unfollowLayout = findViewById(R.id.rlUnfollow);
            unfollowLayout.setVisibility(View.GONE);
        }

        initData();
    }

    private void initData() {
        // A null or empty image URL falls back to the bundled logo. Otherwise the image loader
        // loads the URL into the rounded view.
        if(tribeItem.getImageUrl() != null && !tribeItem.getImageUrl().isEmpty()){
            ImageLoader.getInstance().displayImage(tribeItem.getImageUrl(), tribeImage);
        }else {
            tribeImage.setImageResource(R.drawable.getactive_logo_yellow);
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onClick(View view) {
        // Separate ifs rather than else-if. Since the ids differ, at most one branch runs per
        // click.
        int id = view.getId();
        if(id == R.id.ibBack){
            finish();
        }
        if(id == R.id.llBuddy){
            startActivity(new Intent(TribeInfoActivity.this, TribeMembersActivity.class));
        }
        if(id == R.id.tvUnfollowGroup){
            displayUnfollowAlert();
        }
        if(id == R.id.tvLeave){
            displayLeaveAlert();
        }
    }

    private void displayUnfollowAlert() {

        final AlertDialog.Builder alert = new AlertDialog.Builder(TribeInfoActivity.this);
        alert.setMessage("Are you sure you want to Unfollow this Tribe?");
        // Only YES sends the request. The dialog is cancelled first, so it is gone before the
        // network call starts.
        alert.setPositiveButton("YES", (dialog, id) -> {
            dialog.cancel();
            actionLeaveGroup(TribeActionRequest.UserTribeAction.UNFOLLOW);
        });
        alert.setNegativeButton("NO", (dialog, id) -> {
            dialog.cancel();
        });

        alert.show();
    }

    private void displayLeaveAlert() {

        final AlertDialog.Builder alert = new AlertDialog.Builder(TribeInfoActivity.this);
        alert.setMessage("Are you sure you want to Leave this Tribe?");
        alert.setPositiveButton("YES", (dialog, id) -> {
            dialog.cancel();
            actionLeaveGroup(TribeActionRequest.UserTribeAction.LEAVE);
        });
        alert.setNegativeButton("NO", (dialog, id) -> {
            dialog.cancel();
        });

            alert.show();
        }
    /**
     * Sends UNFOLLOW or LEAVE for the current user and this tribe. The emitted Tribe is ignored;
     * only completion or error has an effect.
     */
    void actionLeaveGroup(TribeActionRequest.UserTribeAction userAction) {

        String userId = AuthManager.getInstance().getCurrentLoggedInUser();

        TribeActionRequest actionRequest = new TribeActionRequest(tribeItem.getId(), userAction);
        // subscribeOn moves the request onto the IO scheduler, and observeOn brings the callbacks
        // back to the main thread, which the toast and finish need.
        tribeService
                .manageMembership(userId, actionRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Tribe>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Tribe manageMembershipResp) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Toast.makeText(TribeInfoActivity.this, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {
                        // The screen closes only on completion, so an error leaves it open for
                        // another try.
                        finish();
                    }
                });

    }
}
