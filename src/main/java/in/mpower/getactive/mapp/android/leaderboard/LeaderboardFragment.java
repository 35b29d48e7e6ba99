/*
 * Shows one leaderboard page as a list, lets the user zoom a participant's photo, and lets them
 * send that participant a buddy invite. onCreateView picks one of four board kinds from the points
 * and buddy flags and hands the placeholder view and this fragment to a NewLeaderboardTracker,
 * which calls setViewItem for each row and actionScroll or actionOpenImageDialog for profile
 * actions. Data is refreshed in onStart, again on each resume after a pause, and whenever the
 * device sync broadcast arrives while resumed. The buddy, rejection and invite sets filled in
 * onStart and by InviteBuddyTask decide what the add-buddy button in the zoom popup shows. The
 * zoom-in and zoom-out animations share mCurrentAnimator so that a new one can cancel the one
 * still running.
 */
package in.mpower.getactive.mapp.android.leaderboard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.profile.JOrgInfo;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.CustomImageLoadingListener;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.views.ImageViewRounded;
import in.mpower.getactive.mapp.android.leaderboard.data.JLeaderboardPage;
import in.mpower.getactive.mapp.android.leaderboard.data.LBFilters;
import in.mpower.getactive.mapp.android.leaderboard.data.LEADERBOARD_TYPE;
import in.mpower.getactive.mapp.android.leaderboard.data.NewLeaderboardTracker;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListViewAdapter;
import in.mpower.getactive.mapp.android.leaderboard.data.PinnedListViewItem;

import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the tracker's row binder and profile-scroll listener, so the tracker must be built with
 * this fragment, which onCreateView does.
 */
public class LeaderboardFragment extends Fragment implements PinnedListViewAdapter.PinnedListViewAdapterBindViewListener<PinnedListViewItem<JLeaderboardPage.Entry>>, ProfileScrollListener{
        private static final String LOG_TAG = "LeaderboardFragment";

    /**
     * Read from the profile data in onCreateView; no other use of it appears in this class.
     */
    private JOrgInfo orgInfo;
    private boolean isBuddy = false;
    private boolean isPoints = false;
    /**
     * Emails already on the buddy list; the popup shows the already-friend icon for these and
     * gives no invite action.
     */
    private Set<String> _buddyList = new HashSet<String>();
    /**
     * Rejected emails; the popup dims the add button for these, and a confirmed invite to one of
     * them shows the already-member message without any request.
     */
    private Set<String> _rejectionList = new HashSet<String>();

    /**
     * The period of the board; its char is sent to the tracker as a one-character string, for
     * example MONTHLY gives "m".
     */
    public enum LBType {MONTHLY('m'),
                        WEEKLY('w'),
                        OVERALL('o');
        char _value;

        private LBType(char value) {
            _value = value;
        }

        public char getValue() {
            return _value;
        }

        /**
         * Labels are placed by position, so the order here must match the declaration order of the
         * constants; a fourth constant would leave a null slot until a label is added.
         */
        public static String[] getAllStringRepresentation() {
            String[] holder = new String[LBType.values().length];
            holder[0] = "Monthly";
            holder[1] = "Weekly";
            holder[2] = "Overall";
            return holder;
        }
    }

    private Toolbar toolbar;
    /**
     * The zoom animation now running, if any; it is cleared when that animation ends or is
     * cancelled, and a new reverse animation cancels it first.
     */
    private Animator           mCurrentAnimator;
    /**
     * Zoom-in runs for this many milliseconds and zoom-out for twice as long, 400.
     */
    private int                mShortAnimationDuration = 200;
    /**
     * Taken from the most recently bound row, so actionOpenImageDialog works only after
     * setViewItem has run at least once.
     */
    private ImageViewRounded ivPopup ;
    private DisplayImageOptions      options;
    private LBFilters filters;
    /**
     * Holds only the latest invite task; each confirmed invite creates a new one.
     */
    private InviteBuddyTask inviteBuddyTask;
    /**
     * Emails already invited; the popup dims the add button for these as it does for rejected
     * ones.
     */
    private Set<String> _invitesList = new HashSet<>();

    private final String TAG = LeaderboardFragment.class.getSimpleName();

    /**
     * Sets only the toolbar, so the board type stays MONTHLY and both flags stay false.
     */
    public static LeaderboardFragment newInstance(Toolbar toolbar) {
        LeaderboardFragment fragment = new LeaderboardFragment();
        fragment.toolbar = toolbar;
        return fragment;
    }

    public static LeaderboardFragment newInstance(LBType type) {
        LeaderboardFragment fragment = new LeaderboardFragment();
        fragment._lbType = type;
        return fragment;
    }

    /**
     * Chooses the board: isPoints picks points over activity, and isBuddy narrows it to buddies.
     */
    public static LeaderboardFragment newInstance(LBType type,boolean isBuddy,boolean isPoints,int position) {
        LeaderboardFragment fragment = new LeaderboardFragment();
        fragment._lbType = type;
        fragment.isBuddy = isBuddy;
        fragment.isPoints = isPoints;
        return fragment;
    }

    /**
     * Also passes the filters on to the tracker, so onCreateView must have run first or _tracker
     * is still null.
     */
    public void setFilters(LBFilters filters) {
        this.filters = filters;
        _tracker.setFilters(filters);
    }

    public LBFilters getFilters() {
        return filters;
    }


    /**
     * Builds the shared image options and the tracker; the tracker fills the placeholder view
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The default user picture doubles as the loading, empty-URL and failure image, and images
        // are cached in memory and on disk.
        View view = inflater.inflate(R.layout.leaderboard_fragment, null);
        Drawable defaultImageDrawable = AndroidUtils.getDefaultUserImageDrawable(getContext().getApplicationContext());
        options = new DisplayImageOptions.Builder()
            .showImageOnLoading(defaultImageDrawable)
            .showImageForEmptyUri(defaultImageDrawable)
            .showImageOnFail(defaultImageDrawable)
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .build();
        orgInfo = ProfileDataManager.getInstance().getData(null).getOrgInfo();
        ViewGroup placeHolder = (ViewGroup) view.findViewById(R.id.leaderboard_place_holder);
        final String currentLoggedInUser = AuthManager.getInstance().getCurrentLoggedInUser();

        // Worked choice: isPoints true with isBuddy true gives BUDDYPOINTS, isPoints alone gives
        // POINTS, neither gives ACTIVITY and isBuddy alone gives BUDDY.
        if(isPoints){
            if(isBuddy){
                _tracker = new NewLeaderboardTracker(getActivity() , currentLoggedInUser, placeHolder, 0, LEADERBOARD_TYPE.BUDDYPOINTS, String.valueOf(_lbType.getValue()),this);
            }else {
                _tracker = new NewLeaderboardTracker(getActivity(), currentLoggedInUser, placeHolder, 0, LEADERBOARD_TYPE.POINTS, String.valueOf(_lbType.getValue()),this);
            }
        }else{
            if(!isBuddy){
                _tracker = new NewLeaderboardTracker(getActivity(), currentLoggedInUser, placeHolder, 0, LEADERBOARD_TYPE.ACTIVITY, String.valueOf(_lbType.getValue()),this);
            }else{
                _tracker = new NewLeaderboardTracker(getActivity(), currentLoggedInUser, placeHolder, 0, LEADERBOARD_TYPE.BUDDY,String.valueOf(_lbType.getValue()),this);
            }
        }

        return view;
    }


    /**
     * Reloads the board when device sync data is ready; it is registered only between onResume and
     * onPause.
     */
    private final BroadcastReceiver _syncDataBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The filter already limits the action, so this check is a second guard.
            if(!action.equals("in.mpower.ga.action.ACTION_DEVICE_SYNC_DATA_AVLBL")) return;
            if(null == _tracker) return;
            // A missing extra defaults to true, so a broadcast without it still reloads.
            if(intent.getBooleanExtra("in.mpower.ga.extra.DEVICE_SYNC_RELOAD_SERVER", true)) {
                _tracker.triggerDataRefresh();
            }
        }
    };

    /**
     * The first resume does not refresh, because onStart has just refreshed; only a resume that
     * follows onPause triggers a reload.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(_syncDataBroadcastReceiver, new IntentFilter("in.mpower.ga.action.ACTION_DEVICE_SYNC_DATA_AVLBL"));
        if(_paused) {
            _tracker.triggerDataRefresh();
            _paused = false;
        }
    }

    /**
     * Unregisters the receiver that onResume registered, keeping the pair balanced, and marks the
     * pause so the next resume reloads.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(_syncDataBroadcastReceiver);
        _paused = true;
    }

    /**
     * Built in onCreateView; the receiver, onStart and actionScroll test it for null, but onResume
     * and setFilters do not.
     */
    private NewLeaderboardTracker _tracker;
    private boolean _paused = false;
    private LBType _lbType = LBType.MONTHLY;



    /**
     * Sends one buddy invite by email off the main thread, refreshes the matching local set from
     * the response code, and reports the result in a dialog.
     */
    private class InviteBuddyTask extends AsyncTask<Void, Void, Integer>
    {
        ProgressDialog _progressDialog;

        String _emailId;
        public InviteBuddyTask(String emailId)
        {
            super();
            _emailId = emailId;
        }

        /**
         * Runs on the main thread before the request, so the spinner is visible for the whole
         * network call.
         */
        @Override
        protected void onPreExecute() {
            // The dialog cannot be cancelled by the user. onPostExecute dismisses it whatever the
            // result, unless the fragment has left its activity by then.
            _progressDialog = new ProgressDialog(getActivity());
            _progressDialog.setCancelable(false);
            _progressDialog.setCanceledOnTouchOutside(false);
            _progressDialog.setIndeterminate(true);
            _progressDialog.setMessage(getResources().getString(R.string.buddy_invite_in_progress_message));
            _progressDialog.setProgressStyle(0);
            _progressDialog.show();
        }

        /**
         * Returns the HTTP response code, or -1 without a request when the device is offline.
         */
        @Override
        protected Integer doInBackground(Void... voids) {
            if(!AndroidUtils.isOnline(getActivity())) return -1;
            // Create request params
            Map<String,Object> params = new HashMap<String,Object>();
            // The request body sends the address as a one-element list under the key "to".
            List<String>       targetEmailIds = new ArrayList<>(1);
            targetEmailIds.add(_emailId);
            params.put("to", targetEmailIds);

            // A POST in user mode; the builder's null second argument is passed as given.
            DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder("https://www.app.example/api/m1/user/data/buddy2/invite", null);
            builder.asUserMode().method(HTTP_METHOD.POST).postUserDataParameter(params);
            DataDownloadManager.DownloadRequest request = builder.build();
            DataDownloadManager.DownloadStatus status = DataDownloadManager.getInstance().download(request);
            // On 657 the rejections set is reloaded, but only if the update action reports
            // success; on 651 or 200 the invites set is reloaded even when that action fails. The
            // new set replaces the field that the popup and the click listener read.
            if(status.responseCode == 657) {
                // Update the rejections list.
                if(CommunicationHandler.getInstance().performAction("BUDDY_UPDATE_REJECTIONS")) {
                    _rejectionList = (Set<String>) CommunicationHandler.getInstance().fetchData("BUDDY_LIST_REJECTIONS");
                }
            } else if (status.responseCode == 651 || status.responseCode == HttpURLConnection.HTTP_OK){
                CommunicationHandler.getInstance().performAction("BUDDY_UPDATE_INVITES");
                _invitesList =  (Set<String>) CommunicationHandler.getInstance().fetchData("BUDDY_LIST_INVITES");

            }

            return status.responseCode;
        }

        /**
         * Maps the code to a message: 200 gives success, -1 no network, -2 a network error, 650
         * not registered, 651 and 657 already a member, 652 limit reached, and any other code the
         * server-error message. Only 200 gets the "Success" title.
         */
        @Override
        protected void onPostExecute(Integer responseCode) {
            // Once the fragment has left its activity (rotated or closed meanwhile), that
            // activity's windows, the progress dialog's too, are gone and no result is shown.
            if(null == getActivity()) return;
            // The dialog's only dismissal point, because setCancelable(false) keeps the user from
            // closing it.
            _progressDialog.dismiss();
            int message = (responseCode  == HttpURLConnection.HTTP_OK) ? R.string.buddy_invite_success
                    : (responseCode == -1)  ? R.string.buddy_invite_no_network
                    : (responseCode == -2) ? R.string.buddy_invite_inet_error
                    : (responseCode == 650)  ? R.string.buddy_invite_buddy_not_registered
                    : (responseCode == 651 || (responseCode == 657)) ? R.string.buddy_invite_buddy_already_member
                    : (responseCode == 652)   ? R.string.buddy_invite_max_limit_reached
                    : R.string.buddy_invite_inet_error_server;
            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity()).setTitle((responseCode == HttpURLConnection.HTTP_OK)? "Success" : "Error").setMessage(message)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            alertDialog.show();
        }
    }

    /**
     * Runs before onResume; nothing happens when onCreateView has not built a tracker.
     */
    @Override
    public void onStart() {
        super.onStart();

        if(null == _tracker) return;
        // Buddy boards skip these sets because their popups never show the add-buddy button; the
        // null checks in openZoomAlertDialog allow a fetch to return null.
        if (!isBuddy){
            _buddyList = (Set<String>) CommunicationHandler.getInstance().fetchData("BUDDY_LIST");
            _rejectionList = (Set<String>) CommunicationHandler.getInstance().fetchData("BUDDY_LIST_REJECTIONS");
            _invitesList = (Set<String>) CommunicationHandler.getInstance().fetchData("BUDDY_LIST_INVITES");
        }
        GALogger.info(LOG_TAG, LOG_TAG + ":onStart");
        _tracker.refresh(false);
    }


    /**
     * Rows are recycled, so every bind first resets the pictures, tags, icon and colours before
     * filling in the entry.
     */
    @Override
    public void setViewItem(View view, final PinnedListViewItem<JLeaderboardPage.Entry> value) {
        final FragmentActivity activity = getActivity();
        if(null == activity) return;
        // Each bind replaces ivPopup, leaving the popup view of the last bound row.
        ivPopup = (ImageViewRounded) view.findViewById(R.id.ivSearchPopup);
        final ImageViewRounded partImage  = (ImageViewRounded) view.findViewById(R.id.trek_walkathon_participant_image);
        // The default bitmap is also stored as the tag; the zoom popup later restores this bitmap
        // only when the tag is still a Bitmap, that is, when no URL was loaded.
        final Bitmap defaultUserImage = AndroidUtils.getDefaultUserImage(getContext().getApplicationContext());
        partImage.setImageBitmap(defaultUserImage);
        partImage.setTag(defaultUserImage);
        ivPopup.setImageBitmap(defaultUserImage);
        ivPopup.setTag(defaultUserImage);

        final TextView  rankNumber = (TextView) view.findViewById(R.id.trek_walkathon_participant_rank);
        final TextView distance = (TextView) view.findViewById(R.id.trek_walkathon_participant_distance_covered);
        final TextView name = (TextView) view.findViewById(R.id.trek_walkathon_participant_name);
        final ImageView footIcon = (ImageView) view.findViewById(R.id.foot_icon) ;

        // Points boards show the wellness icon and activity boards the foot icon.
        if(isPoints){
            footIcon.setBackgroundResource(R.drawable.wellness_icon);
        }else{
            footIcon.setBackgroundResource(R.drawable.foot_icon);
        }

        // A null entry is a row still loading; its rank is the index plus one, so index 4 shows 5.
        // It returns early, so the row gets no click listener and no data.
        if(value.getEntry() == null) {
            view.setBackgroundColor(ContextCompat.getColor(activity,R.color.white));
            view.findViewById(R.id.listItemLayout).setVisibility(View.GONE);
            view.findViewById(R.id.dummyListItem).setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.dummyListItem).findViewById(R.id.dummyRank)).setText(String.valueOf(value.getIndex()+1));
            // Placeholder row pulses between fully visible and 30% alpha
            Animation animation = new AlphaAnimation(1, 0.3f);
            animation.setDuration(1000);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
            view.findViewById(R.id.dummyListItem).startAnimation(animation);
            return;
        } else {
            // Stops any pulse left from when this recycled view was a placeholder.
            view.findViewById(R.id.dummyListItem).clearAnimation();
            view.findViewById(R.id.dummyListItem).setVisibility(View.GONE);
            view.findViewById(R.id.listItemLayout).setVisibility(View.VISIBLE);
        }

        // A URL that already starts with "http" wins; otherwise the image name is turned into a
        // URL; otherwise the default picture and its Bitmap tag stay.
        String imageUrl = "";
        final JLeaderboardPage.Entry entry = value.getEntry();
        //setting imageurl
        if(Assert.isValid(entry.getImageURL()) && entry.getImageURL().startsWith("http"))
            imageUrl = entry.getImageURL();
        else if(Assert.isValid(entry.getImage()))
            imageUrl = CommonUtil.getImageUrl(entry.getImage());
        // The URL replaces the Bitmap tag here, which also keeps the zoom popup from resetting the
        // picture to the default bitmap.
        if(Assert.isValid(imageUrl)) {
            partImage.setTag(imageUrl);
            ImageLoader.getInstance().displayImage(imageUrl , partImage, options);
        }

       // Tapping the picture zooms it, using the entry's id as the user id for the buddy button.
       partImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                openZoomAlertDialog(partImage,entry.getId());
            }
        });

        // The pinned row is drawn in blue and the others in white.
        if(value.isPinnedView()) {
            view.setBackgroundColor(ContextCompat.getColor(activity,R.color.common_blue));
        } else  {
            view.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
        }

        final String currentLoggedInUser = AuthManager.getInstance().getCurrentLoggedInUser();
        // Numbers are grouped for the default locale; for example 12345 steps shows as "12,345"
        // with a US locale.
        distance.setText(""+ NumberFormat.getInstance().format(entry.getSteps()));
        rankNumber.setText(""+ NumberFormat.getInstance().format(entry.getRank()));

        // The exact, case-sensitive id match for the signed-in user shows "You", with white text
        // and a white icon tint.
        if(entry.getId().equals(currentLoggedInUser)) {
            name.setText("You");
            name.setTextColor(ContextCompat.getColor(activity , R.color.white));
            rankNumber.setTextColor(ContextCompat.getColor(activity , R.color.white));
            distance.setTextColor(ContextCompat.getColor(activity , R.color.white));
            ViewCompat.setBackgroundTintList(footIcon, ColorStateList.valueOf(ContextCompat.getColor(activity , R.color.white)));
        } else {
            name.setText(entry.getName());
            name.setTextColor(ContextCompat.getColor(activity , R.color.name));
            rankNumber.setTextColor(ContextCompat.getColor(activity , R.color.common_blue));
            distance.setTextColor(ContextCompat.getColor(activity , R.color.common_step_blue));
            ViewCompat.setBackgroundTintList(footIcon, ColorStateList.valueOf(ContextCompat.getColor(activity , R.color.g2_grey_dark)));
        }
   }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void actionScroll(int position) {
        // The listener is keyed by rank; row 0 holds rank 1.
        if (_tracker != null)
            _tracker.scrollToPosition(position - 1);
    }

    /**
     * Opens the zoom popup for a search result; the picture loads asynchronously into ivPopup
     * through the custom listener.
     */
    @Override
    public void actionOpenImageDialog(int position , String imageUrl ,String id ) {
        // Setting the URL as the tag means the zoom animation will not replace the picture with
        // the default bitmap.
        ivPopup.setTag(imageUrl);
        ivPopup.setImageBitmap(null);
        ImageLoader.getInstance().loadImage(CommonUtil.validateImageUrl(imageUrl) , options,new CustomImageLoadingListener(ivPopup,imageUrl));
        openZoomAlertDialog(ivPopup,id);
    }

    /**
     * Shows the picture in a dialog that scales in. On dismiss the zoomed view in the activity
     * shrinks and fades back toward the source picture.
     */
    private void openZoomAlertDialog(ImageViewRounded profileImage , String userId){

        // Clicks on the source picture stay off until the dialog is dismissed, so a second tap
        // cannot open a second dialog.
        profileImage.setClickable(false);

        // The fragment view is passed only for layout parameters; the layout is not attached to
        // it.
        View imagelayout =  getActivity().getLayoutInflater().inflate(R.layout.popup_profile_pic, (ViewGroup) this.getView(), false);
        //create image view
        final ImageView expandedImageView = (ImageView) getActivity().findViewById(R.id.trek_walkathon_participant_image_zoomed);
        // The first view is looked up in the activity and is the one animated on dismiss; this one
        // lives in the popup and is animated on show.
        final ImageView expandedImageViewInPopup = (ImageView) imagelayout.findViewById(R.id.trek_walkathon_participant_image_zoomed);
        //load image
        if (profileImage.getTag() != null) {
            // With a non-null tag the picture's drawable must be a BitmapDrawable, or this cast
            // fails.
            expandedImageViewInPopup.setImageBitmap(((BitmapDrawable) profileImage.getDrawable()).getBitmap());
            expandedImageView.setImageDrawable(profileImage.getDrawable());
        }
        // Only non-buddy boards offer the button, and never for the signed-in user; the id is
        // compared case-insensitively here.
        if (!isBuddy) {
            String currentLoggedInUser = AuthManager.getInstance().getCurrentLoggedInUser();
            if (currentLoggedInUser == null || !currentLoggedInUser.equalsIgnoreCase(userId)) {
                final ImageButton addBuddy = (ImageButton) imagelayout.findViewById(R.id.popupAddBuddyBtn);
                addBuddy.setVisibility(View.VISIBLE);
                // Buddy status is checked before rejected and invited status, so an email in both
                // the buddy set and the invite set gets the already-friend icon.
                if (_buddyList != null && _buddyList.contains(userId)) {
                    addBuddy.setClickable(false);
                    addBuddy.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.already_friend_icon));
                } else if (_rejectionList != null && _rejectionList.contains(userId) ||
                            (_invitesList != null && _invitesList.contains(userId))) {
                    // Rejected or invited users get a dimmed button with no click action.
                    addBuddy.setClickable(false);
                    // setImageAlpha takes a value from 0 to 255, so 50 is about a fifth of full
                    // opacity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        addBuddy.setImageAlpha(50);
                    } else {
                        addBuddy.setAlpha(50);
                    }
                } else {
                    // Only users in none of the three sets get the invite action.
                    addBuddy.setOnClickListener(new AddBuddyClickListener(userId));
                }
            }
        }
        final Rect startBounds = new Rect();
        // The source picture's visible bounds in screen coordinates; the pivots and the reverse
        // animation's target X both come from them.
        profileImage.getGlobalVisibleRect(startBounds);
        final Rect finalBounds1 = new Rect();
        final Point globalOffset = new Point();
        expandedImageView .getRootView().getGlobalVisibleRect(finalBounds1, globalOffset);
        finalBounds1.offset(-globalOffset.x, -globalOffset.y);

        AlertDialog alphaDialog = new AlertDialog.Builder(getActivity())
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back is handled only on key up and only when the press was not
                        // cancelled, so one press closes the dialog once.
                        if (keyCode == KeyEvent.KEYCODE_BACK  &&  event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                            dialog.dismiss();
                            return true;
                        }
                        return false;
                    }
                }).create();

        alphaDialog.getWindow().requestFeature(1);
        // A transparent window background leaves only the popup layout visible.
        alphaDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alphaDialog.setView(imagelayout);
        // The pivot is the right edge and a third of the picture's height above its top; for
        // bounds from 300 to 390 that is 300 - 90 / 3 = 270.
        expandedImageView.setPivotX(startBounds.right);
        expandedImageView.setPivotY(startBounds.top - (startBounds.bottom-startBounds.top)/3);

        // The scale-in waits for the dialog to be shown so its views exist on screen.
        alphaDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // If there's an animation in progress, cancel it immediately and
                // proceed with this one.
                if (mCurrentAnimator != null) {
                    mCurrentAnimator.cancel();
                }

                // The popup image uses the same pivot as the zoomed view, worked out from the
                // source bounds.
                expandedImageViewInPopup.setPivotX(startBounds.right);
                expandedImageViewInPopup.setPivotY(startBounds.top - (startBounds.bottom-startBounds.top)/3);

                // Scale and fade the popup image in, in parallel.
                AnimatorSet set = new AnimatorSet();
                // Starts at 35% scale and 25% opacity and reaches full size and opacity in 200 ms.
                set.play(ObjectAnimator.ofFloat(expandedImageViewInPopup, View.SCALE_X, 0.35f, 1f))
                        .with(ObjectAnimator.ofFloat(expandedImageViewInPopup, View.SCALE_Y, 0.35f, 1f))
                                .with(ObjectAnimator.ofFloat(expandedImageViewInPopup, View.ALPHA, 0.25f, 1));

                set.setDuration(mShortAnimationDuration);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The Bitmap tag marks a row that still shows the default picture, so that
                        // bitmap is set again once the animation ends or is cancelled.
                        if (profileImage.getTag() instanceof Bitmap) {
                            expandedImageViewInPopup.setImageBitmap((Bitmap)profileImage.getTag());
                        }
                        mCurrentAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (profileImage.getTag() instanceof Bitmap) {
                            expandedImageViewInPopup.setImageBitmap((Bitmap)profileImage.getTag());
                        }
                        mCurrentAnimator = null;
                    }
                });
                set.start();
            }
        });

        // Dismissal by Back or by a tap outside both run the zoom-out and make the source picture
        // clickable again.
        alphaDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                reverseAnimation(expandedImageView, startBounds , 0.2f);
                profileImage.setClickable(true);
            }
        });

        alphaDialog.show();


    }

    /**
     * Cancels any running zoom animation, then moves the view to the source's left edge while it
     * shrinks from 0.65 to endScale and fades from 0.35 to 0 opacity.
     */
    private void reverseAnimation(final ImageView expandedImageView , final Rect startBounds , float endScale) {
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
        // Move, shrink and fade out the zoomed view in parallel.
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(expandedImageView, View.X, startBounds.left)).with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_X, 0.65f, endScale))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.SCALE_Y, 0.65f, endScale))
                .with(ObjectAnimator.ofFloat(expandedImageView, View.ALPHA, 0.35f, 0f));
        set.setDuration(mShortAnimationDuration * 2);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                expandedImageView.setVisibility(View.GONE);
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                expandedImageView.setVisibility(View.GONE);
                mCurrentAnimator = null;
            }
        });
        // The view is shown only for the animation and hidden again when it ends or is cancelled.
        expandedImageView.setVisibility(View.VISIBLE);
        set.start();
        // Stored so the next call can cancel it; the end and cancel listeners clear it.
        mCurrentAnimator = set;
    }

    /**
     * Confirms an invite to one email, then starts an InviteBuddyTask unless the email is already
     * in the rejections set.
     */
    public class AddBuddyClickListener implements View.OnClickListener {
        private String emailId;
        AddBuddyClickListener(String email)
        {
            emailId = email;
        }
        @Override
        public void onClick(View view) {
            // Logs the tap before the confirmation dialog, so cancelled invites are counted too.
            AndroidUtils.analyticsEventTriggered("BUDDY" , "ADD_CLICKED" ,"LB");

            android.app.AlertDialog addBuddyDialog = new android.app.AlertDialog.Builder(getActivity()).setTitle("Invite Buddy")
                    .setMessage("Do you want to add this user to your buddy list?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // A rejected email gets the already-member message with a "Success"
                            // title and no network request.
                            if (_rejectionList != null && _rejectionList.contains(emailId)) {
                                android.app.AlertDialog alreadyAddedDialog = new android.app.AlertDialog.Builder(getActivity()).setTitle("Success")
                                        .setMessage(R.string.buddy_invite_buddy_already_member)
                                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create();
                                alreadyAddedDialog.show();
                            } else {
                                AndroidUtils.analyticsEventTriggered("BUDDY", "INVITE", "LB");
                                // A new task is made for each invite because an AsyncTask can be
                                // executed only once.
                                inviteBuddyTask = new InviteBuddyTask(emailId);
                                inviteBuddyTask.execute();
                            }
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            addBuddyDialog.show();
        }
    }

}
