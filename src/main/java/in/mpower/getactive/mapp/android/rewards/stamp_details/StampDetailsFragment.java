package in.mpower.getactive.mapp.android.rewards.stamp_details;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.views.DualToneProgressBarWithPositionMarker;
import in.mpower.getactive.mapp.android.common.views.GifView;
import in.mpower.getactive.mapp.android.rewards.BlurBuilder;
import in.mpower.getactive.mapp.android.rewards.R;
import in.mpower.getactive.mapp.android.rewards.RewardDialogHelper;
import in.mpower.getactive.mapp.android.rewards.StampChallengeEventInfo;
import in.mpower.getactive.mapp.android.rewards.custom_view.ObscureViewWithProgressBar;
import in.mpower.getactive.mapp.android.rewards.model.reward.Dimension;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Class responsible for showing the stamp details to the user.
 */
public class StampDetailsFragment extends Fragment {

    /**
     * Key of the challenge id in the fragment arguments.
     */
    private static final String ARG_CHALLENGE_ID = "challenge_id";
    /**
     * Holds the challenge id; read from the arguments set in @link{getInstance} method.
     */
    private String challengeId;
    /**
     * ViewModel instance.
     */
    private StampDetailsViewModel stampDetailsViewModel;
    /**
     * Instance of view elements.
     */
    private TextView missedCountValueTv, longestStreakValueTv, challengeTimeRemainingTv, targetTv, pointsValueTv,
            pointsCollectedValueTv,
            pointsDeductedLabelTv,
            pointsDeductedValueTv,
            totalPointsValueTv,
            pendingValueTv,
            congratulationTitleTv,
            congratulationsContentTv;
    private ConstraintLayout rewardProgressLayout,
            rewardInfoLayout,
            congratulationsLayout,
            footerLayout,
            targetPendingLayout;
    private GifView dataLoaderGv;
    private ScrollView stampsDataContainerSv;
    private DualToneProgressBarWithPositionMarker rewardProgressDtpb;
    private ImageView stampIv, infoIv, expandCollapseIv;
    private GridLayout gridsGl;
    ConstraintLayout rewardBreakupCl;
    /**
     * Instance variable to hold the image options; refer @link{loadStampImage}.
     */
    private DisplayImageOptions options;
    /**
     * Instance variable to hold whether grid should be shown; data received via View Model.
     */
    private boolean shouldShowGrids = true;
    /**
     * Instance variable to hold whether grid can be unlocked; data received via View Model.
     */
    private boolean gridCanBeUnlocked = false;
    /**
     * Whether grid unlocking is in progress, set the instance variable when user long presses on the grid
     * indicating the user wants to unlock the grid.
     */
    private boolean gridUnlockingAlreadyInProgress = false;
    /**
     * State variable to indicate whether grid s has been loaded.
     */
    private boolean gridsLoaded = false;
    /**
     * Instance variable indicating whether task is claimed; set when the reward claim succeeds.
     */
    private boolean isTaskClaimed = false;
    /**
     * Instance variable to hold whether count down timer is running.
     */
    private boolean isTimerRunning = false;
    /**
     * Instance variable to indicate whether stamp image is loaded.
     */
    private boolean isStampImageLoaded = false;
    /**
     * Instance variable to indicate whether reward breakup view is already expanded.
     */
    private boolean isAlreadyExpanded = false;
    /**
     * Holds grid dimension; received via View Model.
     */
    private Dimension gridDimension = null;
    /**
     * Instance variable that holds the grid status; received via View Model. Data checked to display the grid blur.
     */
    private List<Integer> gridStatusList = new ArrayList<>();
    /**
     * Instance variable to hold the blur bitmap for stamp image, this is used to blur just the grids.
     */
    private Bitmap blurBitmapForStampImage = null;
    /**
     * Instance variable to hold the grid being unlocked; initialized onLongPress of a grid so that it can be
     * handled by observing response from View Model.
     */
    private ObscureViewWithProgressBar currentGridViewElementWhichIsGettingUnlocked = null;
    /**
     * The timer for challenge expiry count down.
     */
    private ChallengeExpiryCountDownTimer challengeExpiryCountDownTimer = null;

    /**
     * Returns the instance of this class initializing the challenge id.
     */
    public static StampDetailsFragment getInstance(@NonNull String challengeId) {
        // The id is held in the fragment arguments, so every instance keeps its own value, also
        // after a restore. initializeViewModel passes it to the view model from onCreateView.
        StampDetailsFragment fragment = new StampDetailsFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ARG_CHALLENGE_ID, challengeId);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_stamp_details, container, false);

        initializeViews(view);
        initializeViewModel();
        initializeLiveDataObservers();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The timer is stopped so that ticks no longer update views or reload data once the view
        // is gone.
        if (null != challengeExpiryCountDownTimer) {
            challengeExpiryCountDownTimer.cancel();
        }

        // Observers are added again with the next view, and the grids are built again for it.
        stampDetailsViewModel.getStampDetailsLiveData().removeObservers(this);
        stampDetailsViewModel.getRewardSuccessfullyClaimedLiveData().removeObservers(this);
        stampDetailsViewModel.getRewardClaimFailedLiveData().removeObservers(this);
        stampDetailsViewModel.getFirstTimeDataLoadingLiveData().removeObservers(this);
        gridsLoaded = false;
    }

    /**
     * Method to initialize the views with their IDs.
     *
     * @param container View container/layout.
     */
    private void initializeViews(@NonNull View container) {
        ImageView backIv = container.findViewById(R.id.back_iv);
        missedCountValueTv = container.findViewById(R.id.missed_count_value_tv);
        longestStreakValueTv = container.findViewById(R.id.longest_streak_value_tv);
        rewardProgressLayout = container.findViewById(R.id.reward_progress_layout);
        rewardInfoLayout = container.findViewById(R.id.reward_info_layout);
        challengeTimeRemainingTv = container.findViewById(R.id.challenge_time_remaining_tv);
        rewardProgressDtpb = container.findViewById(R.id.reward_progress_dtpb);
        targetTv = container.findViewById(R.id.target_tv);
        rewardBreakupCl = container.findViewById(R.id.reward_breakup_cl);
        pointsValueTv = container.findViewById(R.id.points_value_tv);
        expandCollapseIv = container.findViewById(R.id.expand_collapse_iv);
        pointsCollectedValueTv = container.findViewById(R.id.points_collected_value_tv);
        pointsDeductedLabelTv = container.findViewById(R.id.points_deducted_label_tv);
        pointsDeductedValueTv = container.findViewById(R.id.points_deducted_value_tv);
        totalPointsValueTv = container.findViewById(R.id.total_points_value_tv);
        targetPendingLayout = container.findViewById(R.id.target_pending_layout);
        congratulationsLayout = container.findViewById(R.id.congratulations_layout);
        congratulationTitleTv = container.findViewById(R.id.congratulations_title_tv);
        congratulationsContentTv = container.findViewById(R.id.congratulations_content_tv);
        pendingValueTv = container.findViewById(R.id.pending_value_tv);
        stampIv = container.findViewById(R.id.stamp_iv);
        gridsGl = container.findViewById(R.id.grids_gl);
        footerLayout = container.findViewById(R.id.footer_layout);
        stampsDataContainerSv = container.findViewById(R.id.stamps_data_container_sv);
        dataLoaderGv = container.findViewById(R.id.data_loader_gv);
        infoIv = container.findViewById(R.id.info_iv);

        // Back arrow.
        backIv.setOnClickListener(v -> getActivity().onBackPressed());

        // Set loader initially to download loader.
        dataLoaderGv.setImageResource(R.drawable.gif);

        /*
         *  Config options for Universal image loader; instantiate and set image loading and display behaviour
         *  to allow caching.
         */
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // Reset expand arrow rotation and hide the breakup layout.
        expandCollapseIv.setRotation(0);
        rewardBreakupCl.setVisibility(View.GONE);
        isAlreadyExpanded = false;

        // On click of expand arrow, rotate the arrow and view the reward breakup.
        expandCollapseIv.setOnClickListener(v -> {
            // The state flips at click time, not when the animation ends, so a second click
            // reverses direction at once.
            if (isAlreadyExpanded) {// When user clicks to collapse
                isAlreadyExpanded = false;
                // Collapse slides the layout down by its own height and turns the arrow from 180
                // to 360, which looks the same as 0. The layout is hidden when the animation ends.
                animateRewardBreakUpLayout(180f, 360f, 0,
                        rewardBreakupCl.getHeight());
            } else { // When user clicks to expand.
                isAlreadyExpanded = true;
                rewardBreakupCl.setVisibility(View.VISIBLE);// Make the view visible first.

                int height = rewardBreakupCl.getHeight(); // Get the height of the view.
                // The layout has no height until its first pass after becoming visible. The
                // listener waits for that pass and then starts the same expand animation.
                if (0 == height) { // Height is 0 if not measured yet. Subsequent calls will return positive value
                    rewardBreakupCl.getViewTreeObserver().addOnGlobalLayoutListener(
                            new RewardBreakupLayoutListener(this));
                } else { // Measured, you can animate the layout outwards.
                    // Expand slides the layout from one height below back to its place and turns
                    // the arrow from 0 to 180.
                    animateRewardBreakUpLayout(0, 180f, rewardBreakupCl.getHeight(), 0);
                }
            }
        });
    }

    /**
     * Common method to animate the reward break up layout; supports both expansion and collapse.
     *
     * @param rotationStart    The start rotation.
     * @param rotationEnd      The end rotation.
     * @param translationStart The translation start.
     * @param translationEnd   The translation end.
     */
    final void animateRewardBreakUpLayout(float rotationStart, float rotationEnd,
                                           float translationStart, final float translationEnd) {
        ObjectAnimator rotation = ObjectAnimator.ofFloat(expandCollapseIv, "rotation", rotationStart, rotationEnd),
                outwardTranslation = ObjectAnimator.ofFloat(rewardBreakupCl, "translationY",
                        translationStart, translationEnd);
        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(rotation, outwardTranslation);
        animatorSet.setDuration(300);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A non-zero end offset means this was a collapse, so the layout is hidden. After
                // an expand, it stays visible.
                if (0 != translationEnd) {
                    rewardBreakupCl.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * Method responsible for the initialization the view model and load the required challenge data.
     */
    private void initializeViewModel() {
        // The view model is scoped to this fragment. Data is requested each time the view is
        // created.
        stampDetailsViewModel = ViewModelProviders.of(this).get(StampDetailsViewModel.class);
        Bundle arguments = getArguments();
        if (null != arguments) {
            challengeId = arguments.getString(ARG_CHALLENGE_ID);
        }

        // Trigger the view model to load data.
        stampDetailsViewModel.loadChallengeData(challengeId);
    }

    /**
     * Method to set the observers for the live data objects.
     */
    private void initializeLiveDataObservers() {
        // Observer for the stamp details data.
        stampDetailsViewModel.getStampDetailsLiveData().observe(this, stampDetailsDto -> {
            if (null != stampDetailsDto) {
                // The loader is hidden only once the data is marked as loaded. The remaining
                // fields are still applied on every update.
                if (stampDetailsDto.isDataLoaded()) {
                    hideLoaderAndShowContent();
                }

                // Show days missed and longest streak count.
                if (!stampDetailsDto.getTimeSpanMissed().isEmpty()) {
                    missedCountValueTv.setVisibility(View.VISIBLE);
                    missedCountValueTv.setText(stampDetailsDto.getTimeSpanMissed());
                }
                if (!stampDetailsDto.getLongestStreak().isEmpty()) {
                    longestStreakValueTv.setVisibility(View.VISIBLE);
                    longestStreakValueTv.setText(stampDetailsDto.getLongestStreak());
                }

                // Show information in case available.
                if (null != stampDetailsDto.getStampChallengeEventInfo()) {
                    infoIv.setVisibility(View.VISIBLE);
                    infoIv.setOnClickListener(v -> showChallengeInfoDialog(stampDetailsDto.getStampChallengeEventInfo()));
                }

                // Load the stamp image.
                if (null != stampDetailsDto.getStampImageUrl()) {
                    loadStampImage(stampDetailsDto.getStampImageUrl());
                }

                if (stampDetailsDto.isEventCompleted()) { // If the challenge has been completed.
                    // Show only the reward info layout.
                    rewardProgressLayout.setVisibility(View.GONE);
                    rewardInfoLayout.setVisibility(View.VISIBLE);
                    congratulationsLayout.setVisibility(View.GONE);
                    // Clearing this stops any later loadGrids, including the call from a pending
                    // image callback.
                    shouldShowGrids = false;
                    gridsGl.setVisibility(View.GONE);

                    // The collected value is earned plus penalty, and the total is the earned
                    // value. For example, earned 80 and penalty 20 show 100 collected, "- 20"
                    // deducted and 80 total.
                    String pointsEarned = String.valueOf(stampDetailsDto.getPointsEarned()),
                            penaltyPaid = String.valueOf(stampDetailsDto.getPenaltyPaid()),
                            totalPoints = String.valueOf(stampDetailsDto.getPointsEarned() +
                                    stampDetailsDto.getPenaltyPaid());
                    pointsValueTv.setText(String.format("%s points",pointsEarned));
                    pointsCollectedValueTv.setText(totalPoints);
                    pointsDeductedValueTv.setText(String.format("- %s", penaltyPaid));
                    totalPointsValueTv.setText(pointsEarned);

                    // Cancel the `timer` if running.
                    cancelTimer();
                } else { // Event is not completed.
                    // Show only the reward progress layout.
                    rewardProgressLayout.setVisibility(View.VISIBLE);
                    rewardInfoLayout.setVisibility(View.GONE);

                    // Grid size and status list.
                    gridDimension = stampDetailsDto.getGridDimension();
                    gridStatusList = stampDetailsDto.getGridStatus();

                    // Pending reward.
                    if (null != stampDetailsDto.getPendingTarget()) {
                        targetPendingLayout.setVisibility(View.VISIBLE);
                        congratulationsLayout.setVisibility(View.GONE);

                        pendingValueTv.setText(stampDetailsDto.getPendingTarget());
                    }

                    // Target achieved; show the dialog and update the views.
                    if (null != stampDetailsDto.getTargetAchieved()) {
                        Context context;
                        if (null != (context = getContext())) {
                            RewardDialogHelper.showTargetAchievedDialog(context, stampDetailsDto.getTargetAchieved());
                        }

                        // Hide the target pending layout.
                        targetPendingLayout.setVisibility(View.GONE);
                        congratulationsLayout.setVisibility(View.VISIBLE);
                        congratulationTitleTv.setVisibility(View.VISIBLE);
                        congratulationsContentTv.setText(getString(R.string.tile_unlocking_process));
                        // This enables long-press unlocking. A successful claim clears it.
                        gridCanBeUnlocked = true;
                    }

                    // Previous target missed; show dialog.
                    if (null == stampDetailsDto.getTargetAchieved() && stampDetailsDto.isPreviousTaskUnclaimed()) {
                        Context context;
                        if (null != (context = getContext())) {
                            RewardDialogHelper.showRewardMissedDialog(context);
                        }
                    }

                    // Set progress info.
                    rewardProgressDtpb.setProgress(stampDetailsDto.getChallengeProgress());
                    targetTv.setText(stampDetailsDto.getChallengeTarget());

                    if (0 != stampDetailsDto.getChallengeExpiryTime()) {
                        // Any running timer is replaced rather than stacked, so only one timer
                        // writes the remaining time. An expiry of 0 starts no timer.
                        cancelTimer();

                        // Start counting down to the challenge expiry.
                        challengeExpiryCountDownTimer = new ChallengeExpiryCountDownTimer(
                                stampDetailsDto.getChallengeExpiryTime());
                        challengeExpiryCountDownTimer.start();
                    }

                    // The grids need both the data and the stamp image, which arrive in either
                    // order, so whichever comes second builds them. Once gridsLoaded is set, later
                    // data updates do not rebuild the grids, even if the status list changes.
                    if (!gridsLoaded && isStampImageLoaded) {
                        loadGrids(gridStatusList);
                    }
                }
            }
        });

        // Observer setup to check whether claim was successfully done.
        stampDetailsViewModel.getRewardSuccessfullyClaimedLiveData()
                .observe(this, isRewardSuccessfullyClaimed -> {
                    // The null check comes first because unboxing a null Boolean would throw.
                    if (null != isRewardSuccessfullyClaimed && isRewardSuccessfullyClaimed) {
                        gridCanBeUnlocked = false;
                        gridUnlockingAlreadyInProgress = false;
                        // This keeps the times-up dialog from showing once the reward is claimed.
                        isTaskClaimed = true;

                        // End the process of unlocking the grid by hiding progress text and displaying original
                        // content.
                        if (null != currentGridViewElementWhichIsGettingUnlocked) {
                            currentGridViewElementWhichIsGettingUnlocked.hideProgressBar();
                            currentGridViewElementWhichIsGettingUnlocked.hideBlur();
                        }

                        // Show congratulations message.
                        congratulationsLayout.setVisibility(View.VISIBLE);
                        // The title is hidden so that only the success message shows.
                        congratulationTitleTv.setVisibility(View.GONE);
                        congratulationsContentTv.setText(getString(R.string.tile_unlocking_success_message));
                    }
                });

        // Observer setup to handle reward claim, not successful.
        stampDetailsViewModel.getRewardClaimFailedLiveData().observe(this, isRewardClaimFailed -> {
            if (null != isRewardClaimFailed && isRewardClaimFailed) {
                gridUnlockingAlreadyInProgress = false;

                /*
                 *  End the process of unlocking the grid by hiding the progress bar.
                 */
                if (null != currentGridViewElementWhichIsGettingUnlocked) {
                    currentGridViewElementWhichIsGettingUnlocked.hideProgressBar();
                }
            }
        });

        stampDetailsViewModel.getFirstTimeDataLoadingLiveData()
                .observe(this, isFirstTimeDataLoadingIsInProgress -> dataLoaderGv.setVisibility(View.VISIBLE));
    }

    /**
     * Method to hide the loader and display the content.
     */
    private void hideLoaderAndShowContent() {
        dataLoaderGv.setVisibility(View.GONE);
        stampsDataContainerSv.setVisibility(View.VISIBLE);
        footerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Method to load the stamp image, as well as the grids.
     *
     * @param stampImage URL string for the stamp image.
     */
    private void loadStampImage(@Nullable String stampImage) {
        if (null != stampImage) {
            // The flag is reset before the asynchronous load so that the grids wait for this
            // image. It is set again only in the completion callback.
            isStampImageLoaded = false;
            ImageLoader.getInstance().loadImage(CommonUtil.validateImageUrl(stampImage), options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (null == getContext() || null == getView()) {
                                return;
                            }
                            // Set the image.
                            stampIv.setImageBitmap(loadedImage);
                            isStampImageLoaded = true;

                            // loadGrids does nothing until the grid dimension has arrived. If the
                            // image wins the race, the data observer makes the call instead.
                            if (!gridsLoaded) {
                                loadGrids(gridStatusList);
                            }

                        }
                    });
        }
    }

    /**
     * Method to load the grids.
     *
     * @param gridStatusList List indicating the status of the grids.
     */
    private void loadGrids(@NonNull List<Integer> gridStatusList) {
        if (shouldShowGrids && isStampImageLoaded && null != gridDimension) {
            // An image from the memory cache arrives at once, before the first layout: the grids
            // wait for the layout pass that gives the image its size.
            if (0 == stampIv.getWidth()) {
                stampIv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        stampIv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (!gridsLoaded) {
                            loadGrids(gridStatusList);
                        }
                    }
                });
                return;
            }
            gridsGl.setVisibility(View.VISIBLE);
            // Set the dimension and orientation.
            gridsGl.setColumnCount(gridDimension.getNumOfColumns());
            gridsGl.setRowCount(gridDimension.getNumOfRows());
            gridsGl.setOrientation(GridLayout.HORIZONTAL);

            // Calculate the height and width of each grid in the grid layout.
            int gridHeight = gridsGl.getHeight() / gridDimension.getNumOfRows(),
                    gridWidth = gridsGl.getWidth() / gridDimension.getNumOfColumns();

            // Get the blur bitmap; If not calculated yet, get a screenshot of the stamp image and blur it.
            if (null == blurBitmapForStampImage) {
                blurBitmapForStampImage = BlurBuilder.getBlurBitmapForImage(getContext(),
                        BlurBuilder.getScreenshot(stampIv));
            }

            // Slices are cut from the blurred bitmap's own size, which can differ from the
            // layout's cell size. For example, with 100 px slices, row 1 and column 2 start at x
            // 200, y 100.
            int blurGridHeight = blurBitmapForStampImage.getHeight() / gridDimension.getNumOfRows(),
                    blurGridWidth = blurBitmapForStampImage.getWidth() / gridDimension.getNumOfColumns();

            // Remove existing views and add a new view for each grid.
            gridsGl.removeAllViews();
            int gridCounter = 0;
            for (int row = 0; row < gridDimension.getNumOfRows(); row++) {
                int sourceY = blurGridHeight*row;
                for (int col = 0; col < gridDimension.getNumOfColumns(); col++) {
                    // Inflate this particular view.
                    ObscureViewWithProgressBar gridView = (ObscureViewWithProgressBar) LayoutInflater.
                            from(getContext()).inflate(R.layout.layout_single_grid, gridsGl,
                            false);

                    GridLayout.LayoutParams params = (GridLayout.LayoutParams) gridView.
                            getLayoutParams();
                    params.height = gridHeight;
                    params.width = gridWidth;
                    gridView.setLayoutParams(params);

                    // On long press, unlock this item; grid can be unlocked only if criteria is met and the
                    // `gridUnlockingAlreadyInProgress` must be false.
                    gridView.setOnLongClickListener(view -> {
                        // Only a still-blurred cell can start an unlock. Only one unlock can run
                        // at a time, and only after a target has been achieved.
                        if (gridCanBeUnlocked && !gridUnlockingAlreadyInProgress && gridView.isBlurShown()) {
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                            // Show a progress bar.
                            gridView.showProgressBar();
                            // The flag is set before the view model call so that a second long
                            // press cannot start another claim. Either claim observer clears it.
                            gridUnlockingAlreadyInProgress = true;

                            // Notify the view model about grid unlock process.
                            stampDetailsViewModel.handleGridUnlocking((Integer) view.getTag());
                            // This is kept so that the claim success or failure observers can end
                            // the progress on this exact cell.
                            currentGridViewElementWhichIsGettingUnlocked = (ObscureViewWithProgressBar) view;
                        }

                        // The long press is always consumed, even when no unlock starts.
                        return true;
                    });

                    /*
                     * Each grid gets its own slice of the blurred bitmap, matching its row and column.
                     */
                    gridView.setBlurBitmap(Bitmap.createBitmap(blurBitmapForStampImage, blurGridWidth *col,
                            sourceY, blurGridWidth, blurGridHeight));

                    // Keep track of each grid element by tagging it.
                    gridView.setTag(gridCounter);

                    // Show the status of the grid.
                    Integer status = gridStatusList.size() > gridCounter ? gridStatusList.get(gridCounter) : null;
                    if (null != status && 1 == status) { // If unlocked.
                        gridView.hideBlur();
                    } else { // If not unlocked show blur.
                        gridView.showBlur();
                    }

                    // Add the view to the grid.
                    gridsGl.addView(gridView);

                    gridCounter++;
                }
            }

            gridsLoaded = true;
        }
    }

    /**
     * Method to show the dialog with the challenge info data; shown via info icon click.
     *
     * @param stampChallengeEventInfo Instance of look up class holding the dialog content.
     */
    private void showChallengeInfoDialog(@NonNull StampChallengeEventInfo stampChallengeEventInfo) {
        Context context;
        if (null != (context = getContext())) {
            RewardDialogHelper.showChallengeInfoDialog(context, stampChallengeEventInfo);
        }
    }

    /**
     * Method to cancel the timer (if it's running).
     */
    private void cancelTimer() {
        // A timer is cancelled here whether or not it has ticked yet.
        if (null != challengeExpiryCountDownTimer) {
            challengeExpiryCountDownTimer.cancel();
        }
    }

    /**
     * Method that populates the remaining time.
     * @param remainingTimeInSeconds The remaining time in seconds.
     */
    private void populateChallengeRemainingTime(long remainingTimeInSeconds) {
        // Hours are not wrapped at 24. For example, 3725 s shows "01 : 02 : 05" and 90000 s shows
        // "25 : 00 : 00".
        long seconds = remainingTimeInSeconds % 60;
        long minutes = (remainingTimeInSeconds / 60) % 60;
        long hours = remainingTimeInSeconds / 3600;

        // The "00" pattern pads each part to at least two digits and does not cut longer values.
        DecimalFormat decimalFormat = new DecimalFormat("00");

        challengeTimeRemainingTv.setText(String.format("%s : %s : %s",
                decimalFormat.format(hours), decimalFormat.format(minutes), decimalFormat.format(seconds)));
    }

    /**
     * Class extending CountDownTimer. Responsible as the class to handle the count down of the challenge's expiry time.
     */
    private class ChallengeExpiryCountDownTimer extends CountDownTimer {

        /**
         * The interval is kept at 1 second and is never changed.
         */
        private static final long countDownInterVal = 1_000;

        /**
         * Constructs a {@code ChallengeExpiryCountDownTimer} initializing the expiry time (in milliseconds).
         *
         * @param expiryTimeInMillis The expiry time of the challenge in milliseconds.
         */
        ChallengeExpiryCountDownTimer(long expiryTimeInMillis) {
            super(expiryTimeInMillis, countDownInterVal);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Set the timer running boolean.
            isTimerRunning = true;

            /*
             * Convert the millis to seconds and populate on the UI.
             */
            populateChallengeRemainingTime(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished));

            // Check for completion.
            if (countDownInterVal > millisUntilFinished) {
                cancel();

                // Load data again.
                stampDetailsViewModel.loadChallengeData(challengeId);

                // Show dialog; if task is not claimed.
                Context context;
                if (!isTaskClaimed && null != (context = StampDetailsFragment.this.getContext())) {
                    RewardDialogHelper.showTimesUpDialog(context);
                }
            }
        }

        @Override
        public void onFinish() {
            // This runs only if the timer is not cancelled first. A cancel from onTick skips it.
            isTimerRunning = false;
        }
    }
}
