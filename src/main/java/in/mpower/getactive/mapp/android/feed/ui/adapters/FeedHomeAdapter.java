/*
 * Binds a list of feed posts (text, image, link and video) into a RecyclerView, choosing a layout
 * and holder per post type and then filling the shared header, social and comment controls before
 * the type-specific media. User actions in the bound views (like, comment, share, reaction list,
 * media tap) go to a FeedActions instance, to the TileListenerCallback, or start other activities.
 * Likes are also written into the local TileItem and that row is rebound. The followed-tribe map
 * decides whether tribe posts show their social controls and a tribe link. Holders are recycled,
 * so binding code resets visibility, images and text left behind by the previous post.
 */
package in.mpower.getactive.mapp.android.feed.ui.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import in.mpower.getactive.mapp.android.GaAnalytics;
import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.common.analytics.api.AnalyticApi;
import in.mpower.getactive.mapp.android.common.analytics.api.AppAnalyticEventBuilder;
import in.mpower.getactive.mapp.android.common.analytics.constants.AnalyticParamsConstant;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.common.analytics.models.UIEventType;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.multimedia.ImageUtils;
import in.mpower.getactive.mapp.android.common.views.CircleImageView;
import in.mpower.getactive.mapp.android.feed.FeedAnalyticEventConstant;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.firebase.enums.AccessType;
import in.mpower.getactive.mapp.android.feed.firebase.enums.CreatedAs;
import in.mpower.getactive.mapp.android.feed.firebase.enums.TileType;
import in.mpower.getactive.mapp.android.feed.ui.ExoPlayerActivity;
import in.mpower.getactive.mapp.android.feed.ui.FullImageActivity;
import in.mpower.getactive.mapp.android.feed.ui.TILE_VISIBILITY_STATUS;
import in.mpower.getactive.mapp.android.feed.ui.UsersDialogActivity;
import in.mpower.getactive.mapp.android.feed.ui.interfaces.TileListenerCallback;
import in.mpower.getactive.mapp.android.feed.ui.model.PostViewData;
import in.mpower.getactive.mapp.android.feed.ui.model.Reaction;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.model.UserReacted;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedActions;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedFactory;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedUtil;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeDetailsActivity;
import in.mpower.getactive.mapp.android.feed.utils.DateTimeUtil;
import in.mpower.getactive.mapp.android.feed.utils.FeedUtils;
import in.mpower.getactive.mapp.android.feed.views.AspectRatioImageView;
import in.mpower.getactive.mapp.android.feed.views.ExpandableTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Untyped adapter; every holder that onCreateViewHolder builds extends TileCommonView, which
 * onBindViewHolder relies on when it casts.
 */
@GaAnalytics(feature = AppFeature.FEED)
public class FeedHomeAdapter extends RecyclerView.Adapter {
    private static final String TAG = "FeedHomeAdapter";
    private final LayoutInflater mInflater;
    /**
     * Shared image options built once in the constructor: memory and disk caching, the view reset
     * before each load, and the yellow logo shown while loading or for an empty URI.
     */
    DisplayImageOptions options;
    /**
     * Followed tribes keyed by tribe id. A tribe post's header access target is looked up here,
     * and a missing entry hides that post's social controls.
     */
    Map<String, Tribe> tribeMapFollowedByUser;
    LayoutInflater layoutInflater = null;
    /**
     * Adapter-wide like flag used only by comment rows from renderDynamicComment. Every row built
     * and every toggle tap reads and writes this one field.
     */
    boolean isLiked;
    /**
     * Held by reference, not copied. Positions captured at bind time index straight into it, both
     * for get and for the set in updateLocalReaction.
     */
    private List<TileItem> tileItemList;
    private Context mContext;
    private TileListenerCallback tileListenerCallback;
    /**
     * Holds the most recently inflated link preview; each link bind replaces it.
     */
    private View mainView;
    private FeedActions feedAction;
    private FeedUtil feedUtil;

    /**
     * When true, tribe posts show the creator name followed by a tappable tribe name.
     */
    private boolean isFeedOrTribe;

    /**
     * mContext is kept for inflation, resources, AlertDialogs and starting activities, so it must
     * be able to host dialogs.
     */
    public FeedHomeAdapter(Context context, List<TileItem> tileItemList, Map<String, Tribe> tribeMapFollowedByUser, TileListenerCallback tileListenerCallback, boolean isFeedOrTribe) {
        this.mContext = context;
        this.tileItemList = tileItemList;
        this.tileListenerCallback = tileListenerCallback;
        this.tribeMapFollowedByUser = tribeMapFollowedByUser;
        this.isFeedOrTribe = isFeedOrTribe;
        mInflater = LayoutInflater.from(context);
        options = new DisplayImageOptions.Builder().cacheInMemory(true).resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.getactive_logo_yellow).showImageForEmptyUri(R.drawable.getactive_logo_yellow)
                .cacheOnDisk(true).build();
        // A second inflater, taken from the system service; only link previews use it.
        layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // View counts, comments and reactions are all written through this single FeedActions
        // instance.
        feedAction = FeedFactory.getFeedAction();
        feedUtil = new FeedUtil();

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Maps the int from getItemViewType to a layout and holder subclass. Each layout must
        // contain the views TileCommonView looks up, because its constructor calls methods on
        // several of them straight away.
        RecyclerView.ViewHolder holder = null;
        if (viewType == TileView.TILE_TEXT) {

            View view = mInflater.inflate(R.layout.tile_item_text, parent, false);
            holder = new TileTextView(view);

        } else if (viewType == TileView.TILE_IMAGE) {

            View view = mInflater.inflate(R.layout.tile_item_image, parent, false);
            holder = new TileImageView(view);

        } else if (viewType == TileView.TILE_LINK) {

            View view = mInflater.inflate(R.layout.tile_item_link, parent, false);
            holder = new TileLinkView(view);

        } else if (viewType == TileView.TILE_VIDEO) {

            View view = mInflater.inflate(R.layout.tile_item_video, parent, false);
            holder = new TileVideoView(view);

        }


        return holder;
    }

    /**
     * This method performs binding. here binding means combination of object and its data
     *
     * @param holder   : RecyclerView.ViewHolder instance
     * @param position : position of element under bind
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // A null entry returns early and skips binding altogether.
        TileItem tileItem = tileItemList.get(position);
        if (tileItem == null) {
            return;
        }

        // The cast holds because each holder from onCreateViewHolder extends TileCommonView.
        TileCommonView tileCommonView = (TileCommonView) holder;
        // Set before anything else so asynchronous listeners, such as the one in
        // addListenerOnTile, can check whether this holder still shows the same post.
        tileCommonView.setTileId(tileItem.getHeader().getTileId());

        // Clears draft comment text left by the post this recycled holder showed before.
        tileCommonView.resetComments();


        // Hides the card, greys it out, or restores it according to FeedUtils.hidePost.
        updateMediaUploadStatus(tileCommonView.cvItem, tileItem);

        // The second argument is true only when the logged-in user created the post; the callback
        // uses it for edit and delete.
        tileCommonView.tvOptionMenu.setOnClickListener(view -> tileListenerCallback.onUserActionTile(tileItem, shouldShowTileEditAndDeleteOption(tileItem)));


        // Hides the comment area and disables share for tribe posts whose tribe is not followed or
        // not joined.
        updateTribeSocialView(tileItem, tileCommonView);

        displayProfilePic(tileCommonView, tileItem);
        displayCurrentUserProfile(tileCommonView);

        // Tapping the comment container opens the post through the callback. An identical listener
        // is set again further down and replaces this one.
        tileCommonView.llCommentContainer.setOnClickListener(view -> {
            tileListenerCallback.onTileSelected(tileItem, false);
        });
        tileCommonView.tvReactionCount.setOnClickListener(view -> {
            // The reactor list opens only when the reaction map exists and the total count is
            // positive; otherwise the tap does nothing.
            if (tileItem.getSocial().getReactions() == null || tileItem.getSocial().getReactions().getUserReactionMap() == null) {
                return;
            }
            if (tileItem.getSocial().getReactions().getTotalCount() == 0) {
                return;
            }
            // The map values are copied into an ArrayList so they can travel as a single intent
            // extra, with isComment false.
            ArrayList<UserReacted> userReactedList = new ArrayList<>();
            userReactedList.addAll(tileItem.getSocial().getReactions().getUserReactionMap().values());
            mContext.startActivity(new Intent(mContext, UsersDialogActivity.class).putExtra("userReactedList", userReactedList).putExtra("isComment", false));
        });

        tileCommonView.llComment.setOnClickListener(view -> tileListenerCallback.onTileSelected(tileItem, false));

        // The field starts out unfocusable (see the holder constructor). A tap makes it editable
        // and reveals the send button.
        tileCommonView.etComment.setOnClickListener(view -> {
            tileCommonView.etComment.setFocusableInTouchMode(true);
            tileCommonView.etComment.setFocusable(true);
            tileCommonView.btnSend.setVisibility(View.VISIBLE);

        });


        // position is captured at bind time and later used by updateLocalReaction to write back
        // and rebind this row.
        tileCommonView.tvLike.setOnClickListener(view -> actionLike(tileCommonView, tileItem, position));

        final PostViewData viewData = tileItem.getSocial().getViewData();
        // The view count is the number of user ids in the view map; missing view data counts as
        // zero.
        int viewCount = viewData != null ? viewData.getViewUserIdMap().size() : 0;
        // INVISIBLE rather than GONE keeps the label's space in the layout.
        tileCommonView.tvViews.setVisibility(viewCount == 0 ? View.INVISIBLE : View.VISIBLE);
        if (viewCount > 0) {
            // For example, 1 gives "1 view", while 25 becomes "25 views" after passing through
            // CommonUtils.formatNumberWithoutDecimal.
            tileCommonView.tvViews.setText(viewCount == 1 ? "1 view" : String.format("%s views", CommonUtils.formatNumberWithoutDecimal(String.valueOf(viewCount))));
        }
        tileCommonView.tvPinnedView.setVisibility(tileItem.getHeader().isPinnedPost() ? View.VISIBLE : View.INVISIBLE);


        tileCommonView.btnSend.setOnClickListener(view -> {
            // Whitespace-only input trims to an empty string and is ignored.
            final String textComment = tileCommonView.etComment.getText().toString().trim();
            if (textComment.length() == 0) {
                return;
            }
            // Existing preview comment rows are cleared before the new comment is submitted.
            tileCommonView.llCommentContainer.removeAllViews();
            actionSubmitComment(position, tileCommonView, tileItem, textComment);
        });
        tileCommonView.tvShare.setOnClickListener(view -> displayShareAlert(tileItem, position));
        // Posts created by an admin hide the share action.
        tileCommonView.tvShare.setVisibility(tileItem.isAdminCreated() ? View.INVISIBLE : View.VISIBLE);


        tileCommonView.llCommentContainer.setOnClickListener(view -> tileListenerCallback.onTileSelected(tileItem, false));
        updateTribeCreator(tileCommonView, tileItem);

        // Formats the creation timestamp as "<date> at <time>" using DateTimeUtil.
        tileCommonView.tvTime.setText(DateTimeUtil.getDate(tileItem.getHeader().getCreatedAt()) + " at " + DateTimeUtil.getTime(tileItem.getHeader().getCreatedAt()));

        // The icon is red when the logged-in user's encoded id is present in the reaction map.
        int drawable = isLiked(tileItem) ? R.mipmap.like_icon_red : R.mipmap.like_icon;
        tileCommonView.tvLike.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);


        populateReactionView(tileItem, tileCommonView);
        // bind description

        if (Assert.isValid(tileItem.getTileData().getText())) {
            // The description is shown only when Assert.isValid accepts the text; otherwise it is
            // GONE and takes no space.
            tileCommonView.tvDescription.setVisibility(View.VISIBLE);
            tileCommonView.tvDescription.setText(tileItem.getTileData().getText());
        } else {
            tileCommonView.tvDescription.setVisibility(View.GONE);
        }
        tileCommonView.tvDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap toggles between trimmed and expanded text and also records a view of the
                // post.
                tileCommonView.tvDescription.performTrimOrExpand();

                updateViewCount(tileItem);

            }
        });


        // Comment count row and container visibility are decided here.
        populateCommentsCountView(tileItem, tileCommonView, position);


        // Passes the holder's own view type so displayTileMediaContent casts to the matching
        // subclass.
        displayTileMediaContent(holder, tileItem, holder.getItemViewType());

    }


    /**
     * Only in feed-or-tribe mode, and only for a tribe post whose tribe is in the followed map,
     * does the name become "creator > tribe" with the tribe part linking to TribeDetailsActivity.
     * Every other case shows just the creator name. Setting a plain String replaces any span a
     * recycled holder still carried.
     */
    private void updateTribeCreator(TileCommonView tileCommonView, TileItem tileItem) {
        if (isFeedOrTribe && tileItem.getHeader().getAccessType().equals(AccessType.TRIBE)) {
            String accessTargetId = tileItem.getHeader().getAccessTarget();
            Tribe tribe = tribeMapFollowedByUser.get(accessTargetId);
            if (tribe != null) {
                String name = tileItem.getHeader().getCreatedBy().getName() + " > " + tribe.getName();
                tileCommonView.userName.setText(name);

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // The Tribe object itself is passed as the "object" extra.
                        mContext.startActivity(new Intent(mContext, TribeDetailsActivity.class).putExtra("object", tribe));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // The link keeps its color but draws no underline.
                        ds.setUnderlineText(false); // set to false to remove underline
                    }
                };
                makeLinks(tileCommonView.userName, new String[]{tribe.getName()}, new ClickableSpan[]{clickableSpan});

            } else {
                tileCommonView.userName.setText(tileItem.getHeader().getCreatedBy().getName());

            }
        } else {
            tileCommonView.userName.setText(tileItem.getHeader().getCreatedBy().getName());

        }
    }

    /**
     * Arrays are parallel: links[i] is spanned with clickableSpans[i] at its first occurrence in
     * the view's current text. For example, "User > Hikers" with link "Hikers" gives indexOf 7 and
     * a span from 7 to 13. If the creator name already contains the tribe name, the span lands on
     * that earlier occurrence.
     */
    private void makeLinks(TextView textView, String[] links, ClickableSpan[] clickableSpans) {
        // Built from the view's current text, so the caller must set the plain text before
        // calling.
        SpannableString spannableString = new SpannableString(textView.getText());
        for (int i = 0; i < links.length; i++) {
            ClickableSpan clickableSpan = clickableSpans[i];
            String link = links[i];
            int startIndexOfLink = textView.getText().toString().indexOf(link);
            spannableString.setSpan(clickableSpan, startIndexOfLink,
                    startIndexOfLink + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setHighlightColor(Color.TRANSPARENT); // prevent TextView change background when highlight
        // Without LinkMovementMethod, taps would never reach the ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
        // Link text takes the common_blue resource color.
        textView.setLinkTextColor(mContext.getResources().getColor(R.color.common_blue));
    }

    /**
     * Each branch sets visibility and layout params explicitly because holders are recycled: a
     * card collapsed for one post must be restored for the next one.
     */
    private void updateMediaUploadStatus(View view, TileItem tileItem) {
        if (FeedUtils.hidePost(tileItem).equals(TILE_VISIBILITY_STATUS.HIDE)) {
            view.setVisibility(View.GONE);

            // Zero-size params keep the hidden card from taking any space in the list.
            view.setLayoutParams(new RecyclerView.LayoutParams(0, 0));

        } else if (FeedUtils.hidePost(tileItem).equals(TILE_VISIBILITY_STATUS.GREY_OUT)) {
            // tile_gray is stored as a string resource and parsed into a color here.
            view.setBackgroundColor(Color.parseColor(mContext.getResources().getString(R.string.tile_gray)));
            view.setVisibility(View.VISIBLE);
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        } else {
            // Alpha 0 on the current background drawable makes the card background transparent for
            // normally visible posts.
            view.getBackground().setAlpha(0);
            view.setVisibility(View.VISIBLE);
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        }
    }

    private void updateTribeSocialView(TileItem tileItem, TileCommonView tileCommonView) {
        // Tribe posts get the full social view only when the tribe is followed and its membership
        // status is not NOT_JOINED. Non-tribe posts always get it.
        if (tileItem.getHeader().getAccessType().equals(AccessType.TRIBE)) {
            String accessTargetId = tileItem.getHeader().getAccessTarget();
            Tribe tribe = tribeMapFollowedByUser.get(accessTargetId);
            if (tribe == null) {
                hideSocialView(tileCommonView);
            } else if (tribe != null && tribe.getMembershipStatus().equals(Tribe.MembershipStatus.NOT_JOINED)) {
                hideSocialView(tileCommonView);
            } else {
                showSocialView(tileCommonView);
            }
        } else {
            showSocialView(tileCommonView);
        }
    }


    public void showSocialView(TileCommonView tileCommonView) {
        tileCommonView.llCommentContainer.setVisibility(View.VISIBLE);
        tileCommonView.rlComment.setVisibility(View.VISIBLE);
        tileCommonView.tvLike.setClickable(true);
        tileCommonView.tvLike.setEnabled(true);
        tileCommonView.tvShare.setClickable(true);
        tileCommonView.tvShare.setEnabled(true);
    }

    /**
     * Like stays clickable and enabled even here; only share is disabled, and the comment area and
     * input are removed.
     */
    public void hideSocialView(TileCommonView tileCommonView) {
        tileCommonView.llCommentContainer.setVisibility(View.GONE);
        tileCommonView.rlComment.setVisibility(View.GONE);
        tileCommonView.tvLike.setClickable(true);
        tileCommonView.tvLike.setEnabled(true);
        tileCommonView.tvShare.setClickable(false);
        tileCommonView.tvShare.setEnabled(false);
    }

    private boolean shouldShowTileEditAndDeleteOption(TileItem tileItem) {
        // Compares the creator id with the logged-in user id, ignoring case.
        return tileItem.getHeader().getCreatedBy().getId().equalsIgnoreCase(AuthManager.getInstance().getCurrentLoggedInUser());
    }

    /**
     * With a positive count, shows "<n> <word>", using the singular resource for 1 and the plural
     * for 2 or more; for example, 3 becomes "3 " followed by the coments string. A null social, a
     * null comments object or a zero count makes both the count row and the container GONE.
     */
    private void populateCommentsCountView(TileItem tileItem, TileCommonView tileCommonView, int position) {
        LinearLayout ll = tileCommonView.llCommentContainer;
        if (tileItem.getSocial() != null && tileItem.getSocial().getComments() != null && tileItem.getSocial().getComments().getCount() > 0) {
            tileCommonView.rlCommentCount.setVisibility(View.VISIBLE);
            int commentsCount = tileItem.getSocial().getComments().getCount();
            ll.setVisibility(View.VISIBLE);
            final int stringRes = commentsCount < 2 ? R.string.coment : R.string.coments;
            String comments = String.format("%d %s", commentsCount, mContext.getResources().getString(stringRes));
            tileCommonView.tvCommentCount.setText(comments);
        } else {
            tileCommonView.rlCommentCount.setVisibility(View.GONE);
            ll.setVisibility(View.GONE);
        }

    }

    private void populateReactionView(TileItem tileItem, TileCommonView tileCommonView) {
        TextView tvReactionCount = tileCommonView.tvReactionCount;
        // Passes the reaction map values to FeedUtils, or null when the reactions or their map are
        // missing.
        String reactionText = FeedUtils.getReactionText(tileItem.getSocial().getReactions() != null &&
                tileItem.getSocial().getReactions().getUserReactionMap() != null ?
                tileItem.getSocial().getReactions().getUserReactionMap().values() : null);
        // The summary view is hidden when the returned text is not valid.
        tvReactionCount.setVisibility(Assert.isValid(reactionText) ? View.VISIBLE : View.GONE);
        tvReactionCount.setText(reactionText);
    }

    private void actionTileShare(TileItem tileItem, int position) {
        // Sharing is delegated entirely to the callback.
        tileListenerCallback.onTileShare(tileItem);
    }

    /**
     * Sharing needs confirmation. Only the positive button reaches actionTileShare, and each
     * button closes the dialog first.
     */
    private void displayShareAlert(final TileItem tileItem, final int position) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext);
        builder1.setMessage("Are you sure you want to share this Post?");

        builder1.setPositiveButton("Share", (dialog, id) -> {
            dialog.cancel();
            actionTileShare(tileItem, position);
        });

        builder1.setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());

        builder1.show();
    }

    /**
     * tileType must be the holder's own view type so each cast matches the holder subclass. Text
     * posts have no media part.
     */
    private void displayTileMediaContent(RecyclerView.ViewHolder holder, final TileItem tileItem, int tileType) {

        switch (tileType) {

            case TileView.TILE_TEXT:
                break;

            case TileView.TILE_IMAGE:

                TileImageView imageView = (TileImageView) holder;

                //get the image url
                final String imgUrl = tileItem.getTileData().getUrl();
                // The image view's tag remembers the URL it already shows, so rebinding the same
                // URL skips clearing, reloading and re-setting the click listener.
                if (imageView._tileImage.getTag() != null && imageView._tileImage.getTag().toString().equals(imgUrl)) {
                    // image already bound to this url
                } else {
                    // Cleared before the new load so a recycled view does not keep showing the
                    // previous post's image.
                    imageView._tileImage.setImageBitmap(null);

                    imageView._tileImage.setTag(imgUrl);
                    //get the image preview
                    final String imgData = tileItem.getTileData().getPreview();
                    // ImageUtils receives the progress bar, the full URL and the post's preview
                    // data.
                    ImageUtils.setImageWithThumbnail(imageView._tileImage, imageView.progressBar, imgUrl, imgData);


                    // A tap records a view, publishes a select_content click event with item
                    // category IMAGE, then opens the full-screen image.
                    imageView._tileImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateViewCount(tileItem);

                            AnalyticApi.publishEvent(
                                    AppAnalyticEventBuilder.builder()
                                            .withEventType(UIEventType.CLICK)
                                            .withName("select_content")
                                            .withParam(AnalyticParamsConstant.ITEM_ID, tileItem.getHeader().getTileId())
                                            .withParam(AnalyticParamsConstant.ITEM_CATEGORY, "IMAGE")
                                            .withParam(FeedAnalyticEventConstant.POST_CATEGORY, tileItem.getHeader().getCategory())

                                    , FeedHomeAdapter.class);
                            FullImageActivity.transitTo(mContext, tileItem);
                        }
                    });
                }

                break;

            case TileView.TILE_LINK:

                TileLinkView linkView = (TileLinkView) holder;
                // A new preview view is inflated on every link bind, with its close control hidden
                // because this preview only displays the link.
                mainView = layoutInflater.inflate(R.layout.preview_content, null);
                ImageView imagePostSet = (ImageView) mainView.findViewById(R.id.image_post_set);
                mainView.findViewById(R.id.close).setVisibility(View.INVISIBLE);
                TextView title = (TextView) mainView.findViewById(R.id.title);
                TextView url = (TextView) mainView.findViewById(R.id.url);
                TextView description = (TextView) mainView.findViewById(R.id.description);
                title.setText(tileItem.getTileData().getLinkTitle());
                url.setText(tileItem.getTileData().getUrl());
                description.setText(tileItem.getTileData().getLinkDescription());
                // The link image is loaded with no preview data and no progress bar.
                final String preview = null;
                String imageUrl = tileItem.getTileData().getLinkImageUrl();
                ImageUtils.setImageWithThumbnail(imagePostSet, null, imageUrl, preview);
                // Old children are removed first so the container holds exactly one preview.
                linkView.dropPreview.removeAllViews();
                linkView.dropPreview.addView(mainView);

                // if link is clicked
                linkView.dropPreview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateViewCount(tileItem);
                        AnalyticApi.publishEvent(
                                AppAnalyticEventBuilder.builder()
                                        .withEventType(UIEventType.CLICK)
                                        .withName("select_content")
                                        .withParam(AnalyticParamsConstant.ITEM_ID, tileItem.getHeader().getTileId())
                                        .withParam(AnalyticParamsConstant.ITEM_CATEGORY, "LINK")
                                        .withParam(FeedAnalyticEventConstant.POST_CATEGORY, tileItem.getHeader().getCategory())

                                , FeedHomeAdapter.class);
                        // After recording the view and publishing a LINK select_content event, the
                        // post URL opens through CommonUtils.setupChromeTabs.
                        CommonUtils.setupChromeTabs(tileItem.getTileData().getUrl(), mContext);
                    }
                });
                break;

            case TileView.TILE_VIDEO:

                TileVideoView videoView = (TileVideoView) holder;

                // Keeps the play icon drawn above the preview image.
                videoView.ivPlay.bringToFront();
                //get the video preview
                if (!Assert.isValid(tileItem.getTileData().getPreview())) {
                    // A missing preview is only logged, with the tile and feed ids; binding
                    // continues and decodes whatever the preview holds.
                    GALogger.e(TAG, String.format("Tile Id: %s, feed Id: %s", tileItem.getHeader().getTileId(), tileItem.getHeader().getFeedId()));
                }
                // The preview is a base64-encoded image, decoded into a bitmap for the thumbnail.
                Bitmap bitmapi = ImageUtils.bitmapFromBase64Encoded(tileItem.getTileData().getPreview());
                videoView._tileImage.setImageBitmap(bitmapi);

                videoView.playerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateViewCount(tileItem);

                        AnalyticApi.publishEvent(
                                AppAnalyticEventBuilder.builder()
                                        .withEventType(UIEventType.CLICK)
                                        .withName("select_content")
                                        .withParam(AnalyticParamsConstant.ITEM_ID, tileItem.getHeader().getTileId())
                                        .withParam(AnalyticParamsConstant.ITEM_CATEGORY, "VIDEO")
                                        .withParam(FeedAnalyticEventConstant.POST_CATEGORY, tileItem.getHeader().getCategory())

                                , FeedHomeAdapter.class);
                        // Opens ExoPlayerActivity with the post URL as VideoURL and isCreateTile
                        // false, after the view and a VIDEO analytics event are recorded.
                        mContext.startActivity(new Intent(mContext, ExoPlayerActivity.class).putExtra("VideoURL", tileItem.getTileData().getUrl()).putExtra("isCreateTile", false));
                    }
                });

                break;
        }

    }


    @Override
    public int getItemViewType(int position) {
        TileItem tileItem = tileItemList.get(position);

        if (tileItem.getHeader().getTileType().equals(TileType.TEXT)) {
            return TileView.TILE_TEXT;
        } else if (tileItem.getHeader().getTileType().equals(TileType.IMAGE)) {
            return TileView.TILE_IMAGE;
        } else if (tileItem.getHeader().getTileType().equals(TileType.LINK)) {
            return TileView.TILE_LINK;
        } else if (tileItem.getHeader().getTileType().equals(TileType.VIDEO)) {
            return TileView.TILE_VIDEO;
        } else {
            return 0;
        }
    }


    @Override
    public int getItemCount() {
        // Counts every entry, including null ones that onBindViewHolder skips.
        return tileItemList.size();
    }


    /**
     * Holder base shared by all four post types. It looks up the header, social and comment views
     * common to every tile layout; subclasses add only their media views.
     */
    public abstract class TileCommonView extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Set on every bind. addListenerOnTile compares it with a comment's parent id.
         */
        String tileId;
        TextView tvShare;
        private EditText etComment;
        private ImageView btnSend;
        ExpandableTextView tvDescription;
        TextView userName;
        TextView tvTime;
        CircleImageView ivProfile;
        CircleImageView ivProfileComment;
        private LinearLayout llCommentContainer;
        TextView tvReactionCount;
        TextView tvCommentCount;
        TextView tvLike;
        TextView tvDislike;
        CardView cvItem;
        TextView tvComment;
        private ConstraintLayout rlComment;
        private LinearLayout llComment;
        TextView tvPinnedView;
        TextView tvViews;
        TextView tvOptionMenu;
        private RelativeLayout rlCommentCount;

        public String getTileId() {
            return tileId;
        }

        public void setTileId(String tileId) {
            this.tileId = tileId;
        }

        @SuppressLint("ClickableViewAccessibility")
        public TileCommonView(View itemView) {
            super(itemView);

            llCommentContainer = (LinearLayout) itemView.findViewById(R.id.llCommentContainer);
            tvShare = (TextView) itemView.findViewById(R.id.tvShare);
            tvDescription = (ExpandableTextView) itemView.findViewById(R.id.tvDescription);
            userName = (TextView) itemView.findViewById(R.id.tvUserName);
            tvTime = (TextView) itemView.findViewById(R.id.tvTime);
            ivProfile = (CircleImageView) itemView.findViewById(R.id.ivProfile);
            ivProfileComment = (CircleImageView) itemView.findViewById(R.id.ivProfileComment);
            // The small profile image beside the comment field is always shown.
            ivProfileComment.setVisibility(View.VISIBLE);
            tvReactionCount = (TextView) itemView.findViewById(R.id.tvReactionCount);
            tvCommentCount = (TextView) itemView.findViewById(R.id.tvCommentCount);
            tvLike = (TextView) itemView.findViewById(R.id.tvLike);
            tvDislike = (TextView) itemView.findViewById(R.id.tvDislike);
            cvItem = (CardView) itemView.findViewById(R.id.cardItem);
            tvComment = (TextView) itemView.findViewById(R.id.tvComment);

            btnSend = (ImageView) itemView.findViewById(R.id.btnSend);
            etComment = (EditText) itemView.findViewById(R.id.etComment);
            tvPinnedView = (TextView) itemView.findViewById(R.id.tvPinnedView);
            tvViews = (TextView) itemView.findViewById(R.id.tvViews);
            // The comment field starts unfocusable; only the click listener set in
            // onBindViewHolder makes it focusable.
            etComment.setFocusableInTouchMode(false);
            etComment.setFocusable(false);
            // While the field is touched, the parent is asked not to intercept, so the gesture
            // stays with the field instead of scrolling the list. Returning false lets the
            // EditText handle the event normally.
            etComment.setOnTouchListener((v, event) -> {
                // Disallow the touch request for parent scroll on touch of child view
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            });

            llComment = (LinearLayout) itemView.findViewById(R.id.llComment);
            rlComment = (ConstraintLayout) itemView.findViewById(R.id.rlComment);


            rlComment.setBackgroundColor(Color.WHITE);

            tvOptionMenu = (TextView) itemView.findViewById(R.id.tvOptionMenu);
            rlCommentCount = (RelativeLayout) itemView.findViewById(R.id.rlCommentCount);
        }

        @Override
        public void onClick(View view) {
            final int id = view.getId();
            switch (id) {
                default:
                    break;
            }
        }

        public void resetComments() {
            // Called at the start of each bind to drop draft text.
            etComment.setText("");
        }
    }

    // View holders for recycler view

    class TileTextView extends TileCommonView {

        public TileTextView(View itemView) {
            super(itemView);
        }
    }

    /**
     * Adds the image view and the progress bar passed to ImageUtils while loading.
     */
    class TileImageView extends TileCommonView {

        ImageView _tileImage;
        ProgressBar progressBar;

        public TileImageView(View itemView) {
            super(itemView);

            _tileImage = (ImageView) itemView.findViewById(R.id.image_tile_iv);
            progressBar = (ProgressBar) itemView.findViewById(R.id.image_loading_pb);
        }
    }


    /**
     * Adds the container that receives the inflated link preview.
     */
    class TileLinkView extends TileCommonView {

        private LinearLayout dropPreview;

        public TileLinkView(View itemView) {
            super(itemView);
            dropPreview = (LinearLayout) itemView.findViewById(R.id.drop_preview);
        }
    }


    /**
     * Adds the thumbnail, the play icon and the clickable player area for video posts.
     */
    class TileVideoView extends TileCommonView {

        private AspectRatioImageView _tileImage;
        ImageView ivPlay;
        private ConstraintLayout playerView;

        public TileVideoView(View itemView) {
            super(itemView);

            _tileImage = (AspectRatioImageView) itemView.findViewById(R.id.video_tile_iv);
            ivPlay = (ImageView) itemView.findViewById(R.id.play_video_iv);
            playerView = (ConstraintLayout) itemView.findViewById(R.id.rlPlayer);
        }
    }

    /**
     * This class contains Tile view types
     */
    public class TileView {

        /**
         * View-type values returned by getItemViewType and matched in onCreateViewHolder;
         * renderDynamicComment tests the literal 2, which equals TILE_IMAGE.
         */
        public static final int TILE_TEXT = 1;
        public static final int TILE_IMAGE = 2;
        public static final int TILE_LINK = 3;
        public static final int TILE_VIDEO = 4;
    }

    /**
     * Records a view for each given post except link and video posts, which record views through
     * their tap listeners instead.
     */
    public void updateViewCountFor(final List<TileItem> tileItems) {
        for (TileItem tileItem : tileItems) {
            if (tileItem.getHeader().getTileType() == TileType.LINK || tileItem.getHeader().getTileType() == TileType.VIDEO) {
                continue;
            }
            updateViewCount(tileItem);
        }
    }

    /**
     * Delegates with a null callback, so completion or failure is not observed here.
     */
    private void updateViewCount(final TileItem tileItem) {
        feedAction.updateViewCount(tileItem, null);
    }


    /**
     * Sends the text as a comment created as COMMENT, then clears the field. The local item is not
     * changed here.
     */
    private void actionSubmitComment(int position, TileCommonView tileCommonView, final TileItem tileItem, final String comment) {
        feedAction.addTextComment(tileItem, comment, CreatedAs.COMMENT, null);
        tileCommonView.etComment.setText("");
    }

    /**
     * The icon is flipped from the current state before anything changes, a view is recorded, then
     * the opposite of the current state is applied. For example, a post not yet liked gets the red
     * icon and updateReaction(true), which adds the user's entry and rebinds the row.
     */
    private void actionLike(TileCommonView tileCommonView, final TileItem tileItem, int position) {
        int drawable = isLiked(tileItem) ? R.mipmap.like_icon : R.mipmap.like_icon_red;
        tileCommonView.tvLike.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
        updateViewCount(tileItem);
        updateReaction(tileItem, !isLiked(tileItem), position);
    }

    private boolean isLiked(TileItem tileItem) {
        // A missing reactions object or map means not liked.
        if (tileItem.getSocial().getReactions() == null) {
            return false;
        }
        if (tileItem.getSocial().getReactions().getUserReactionMap() == null) {
            return false;
        }

        Map<String, UserReacted> reactMap = tileItem.getSocial().getReactions().getUserReactionMap();
        // The key is the encoded id of the logged-in user, obtained through
        // FeedUtil.getDefaultInstance().
        final boolean isLiked = reactMap != null && reactMap.containsKey(FeedUtil.getDefaultInstance().getEncodedId(AuthManager.getInstance().getCurrentLoggedInUser()));
        return isLiked;
    }

    private void updateReaction(TileItem tileItem, boolean isLike, int position) {

        // The local change comes first so the rebind shows the new state at once; then the change
        // is sent through FeedActions with no callback.
        updateLocalReaction(tileItem, isLike, position);
        feedAction.updateReaction(tileItem, isLike, null);
    }


    /**
     * Puts a LIKE entry for the current user into the post's reaction map, or removes it. An
     * unlike with no existing entry returns without rebinding. Otherwise the item is written back
     * at the bind-time position and that row rebinds, recomputing the icon and reaction summary
     * from the changed map.
     */
    private void updateLocalReaction(TileItem tileItem, boolean isLike, int position) {
        UserReacted userReacted = new UserReacted("LIKE", new FeedUtil().getCurrentUser());
        Reaction reactions = tileItem.getSocial().getReactions();
        if (reactions == null) {
            reactions = new Reaction();
        }

        // Reaction map keys are encoded user ids, not raw ids.
        String encodedUserId = feedUtil.getEncodedId(userReacted.getUser().getId());

        if (isLike) {
            reactions.getUserReactionMap().put(encodedUserId, userReacted);

        } else {
            if (reactions.getUserReactionMap().containsKey(encodedUserId)) {
                reactions.getUserReactionMap().remove(encodedUserId);
            } else {
                return;
            }
        }
        tileItem.getSocial().setReactions(reactions);

        tileItemList.set(position, tileItem);
        notifyItemChanged(position);
    }

    /**
     * Builds one comment row for a child post: creator avatar, bold name followed by the text, a
     * reply label and a like toggle. Reply label examples: a count of 0 gives empty text, 1 gives
     * "1 Reply", 5 gives "5 Replies". With no comments object, the label is left as inflated.
     */
    private void renderDynamicComment(int position, TileCommonView tileCommonView, TileItem tileItem, int tileType) {
        View commentView = LayoutInflater.
                from(mContext).
                inflate(R.layout.comment_item_home, tileCommonView.llCommentContainer, false);

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);


        // The avatar loads only when the creator image URL is non-null; the bitmap goes into the
        // row's ivProfile once loading completes.
        if (tileItem.getHeader().getCreatedBy().getImageUrl() != null) {
            ImageLoader.getInstance().loadImage(CommonUtil.validateImageUrl(tileItem.getHeader().getCreatedBy().getImageUrl()), options, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ((CircleImageView) commentView.findViewById(R.id.ivProfile)).setImageBitmap(loadedImage);

                }
            });
        }

        // The name is wrapped in bold tags and rendered through Html.fromHtml, then the text
        // follows.
        String textToBeSet = "<b>" + tileItem.getHeader().getCreatedBy().getName() + "</b> " + tileItem.getTileData().getText();
        ((ExpandableTextView) commentView.findViewById(R.id.tvUserName)).setText(Html.fromHtml(textToBeSet));
        ((ExpandableTextView) commentView.findViewById(R.id.tvDescriptionComment)).setText(tileItem.getTileData().getText());

        if (tileItem.getSocial().getComments() != null) {
            if (tileItem.getSocial().getComments().getCount() == 0) {
                ((TextView) commentView.findViewById(R.id.tvViewReply)).setText("");
            } else if (tileItem.getSocial().getComments().getCount() < 2) {
                ((TextView) commentView.findViewById(R.id.tvViewReply)).setText(tileItem.getSocial().getComments().getCount() + " Reply");
            } else {
                ((TextView) commentView.findViewById(R.id.tvViewReply)).setText(tileItem.getSocial().getComments().getCount() + " Replies");
            }

        }

        // Sets the adapter-wide isLiked from this child post and picks the filled or outline small
        // icon.
        if (isLiked(tileItem)) {
            isLiked = true;

            ((TextView) commentView.findViewById(R.id.tvLiked)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_12, 0, 0, 0);

        } else {
            isLiked = false;
            ((TextView) commentView.findViewById(R.id.tvLiked)).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.like_icon_small, 0, 0, 0);

        }

        // The toggle flips the adapter-wide isLiked, swaps the icon and sends the new state
        // through upcommentReactions.
        commentView.findViewById(R.id.tvLiked).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLiked) {
                    isLiked = false;
                    Integer.parseInt(((TextView) commentView.findViewById(R.id.tvLikeCount)).getText().toString());
                    ((TextView) commentView.findViewById(R.id.tvLiked)).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.like_icon_small, 0, 0, 0);
                    upcommentReactions(tileItem, FeedHomeAdapter.this.isLiked);

                } else {
                    isLiked = true;
                    Integer.parseInt(((TextView) commentView.findViewById(R.id.tvLikeCount)).getText().toString());
                    ((TextView) commentView.findViewById(R.id.tvLiked)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_12, 0, 0, 0);
                    upcommentReactions(tileItem, FeedHomeAdapter.this.isLiked);


                }

            }
        });


        // The container keeps at most two rows; rows built beyond that are not added.
        if (tileCommonView.llCommentContainer.getChildCount() < 2) {
            tileCommonView.llCommentContainer.addView(commentView, lparams);
        }


        // Divider hidden when the caller passes 2.
        if (tileType == 2) {
            commentView.findViewById(R.id.viewHorizontal).setVisibility(View.INVISIBLE);
        }

    }


    private void upcommentReactions(TileItem tileItem, boolean liked) {
        // Sends the reaction for the given post with a null callback.
        feedAction.updateReaction(tileItem, liked, null);
    }

    private void displayCurrentUserProfile(TileCommonView tileCommonView) {
        // Shows the logged-in user's picture beside the comment field. With no profile returned,
        // or when the load fails, the default account icon is used.
        final UserProfile userProfile = ProfileDataManager.getInstance().getData(null);
        if (userProfile == null) {
            tileCommonView.ivProfileComment.setImageResource(R.drawable.ic_account_circle);
            return;
        }
        tileCommonView.ivProfileComment.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().loadImage(userProfile.getPicURL(), options, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                tileCommonView.ivProfileComment.setImageBitmap(loadedImage);

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                tileCommonView.ivProfileComment.setImageResource(R.drawable.ic_account_circle);
            }
        });

    }

    /**
     * Clears the container, then listens to the last two children of feed/<tileId>/tiles ordered
     * by header/createdAt, keeping that path synced. Each added child whose parent id equals the
     * holder's current tileId is rendered as a comment row. The check drops results that arrive
     * after the holder has been rebound to another post.
     */
    private void addListenerOnTile(final int position, final TileCommonView tileCommonView, String tileId) {
        tileCommonView.llCommentContainer.removeAllViews();
        Query query = FirebaseDatabase.getInstance()
                .getReference()
                .child("feed")
                .child(tileId)
                .child("tiles");
        query.keepSynced(true);

        query.getRef().toString();
        query.orderByChild("header/createdAt").limitToLast(2).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                TileItem subTileItem = dataSnapshot.getValue(TileItem.class);
                if (tileCommonView.getTileId().equals(subTileItem.getHeader().getParentId())) {
                    renderDynamicComment(position, tileCommonView, subTileItem, 0);
                }
            }

            // Changed, removed and moved children and cancellations leave the rows unchanged.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * A count below 1 hides both label and count and writes "0". A count of 1 uses the like
     * string; higher counts use likes, so 4 shows "4" beside the likes text.
     */
    private void displayCommentLike(View commentView, int likeCount) {
        if (likeCount < 1) {
            commentView.findViewById(R.id.tvLikeText).setVisibility(View.INVISIBLE);
            commentView.findViewById(R.id.tvLikeCount).setVisibility(View.INVISIBLE);
            ((TextView) commentView.findViewById(R.id.tvLikeCount)).setText("0");
        } else {
            if (likeCount == 1) {
                ((TextView) commentView.findViewById(R.id.tvLikeText)).setText(mContext.getResources().getString(R.string.like));
            } else {
                ((TextView) commentView.findViewById(R.id.tvLikeText)).setText(mContext.getResources().getString(R.string.likes));
            }

            commentView.findViewById(R.id.tvLikeText).setVisibility(View.VISIBLE);
            commentView.findViewById(R.id.tvLikeCount).setVisibility(View.VISIBLE);
            ((TextView) commentView.findViewById(R.id.tvLikeCount)).setText(likeCount + "");
        }

    }

    private void displayProfilePic(TileCommonView tileCommonView, TileItem tileItem) {
        // With no creator image URL, any pending load for this view is cancelled before the
        // placeholder is set, so a slower load started for the previous post cannot replace it.
        if (tileItem.getHeader().getCreatedBy().getImageUrl() == null) {
            ImageLoader.getInstance().cancelDisplayTask(tileCommonView.ivProfile);
            tileCommonView.ivProfile.setImageResource(R.drawable.ic_account_circle);

        } else {
            // displayImage ties the load to this view. The listener sets the loaded bitmap again
            // and falls back to the default account icon on failure.
            ImageLoader.getInstance().displayImage(CommonUtil.validateImageUrl(tileItem.getHeader().getCreatedBy().getImageUrl()), tileCommonView.ivProfile, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    tileCommonView.ivProfile.setImageBitmap(loadedImage);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    tileCommonView.ivProfile.setImageResource(R.drawable.ic_account_circle);
                }
            });
        }
    }

}
