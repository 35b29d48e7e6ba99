/*
 * Shows one feed tile (author, text, media preview, reactions and comments) and lets the user
 * comment, react, share, edit, delete or bookmark it. handleIntent packs the launch extras into a
 * SingleFeedIntentData, which SingleFeedViewModel.handleData receives. The view model then emits
 * each part of the tile on its own LiveData, and the observers registered in initializeViewModel
 * render that part into the views. A shimmer placeholder and a disabled comment box stay up until
 * the feed-loaded LiveData reports true. That signal reveals the content, enables input and wires
 * the send button, so views must be bound before any observer is registered.
 */
package in.mpower.getactive.mapp.android.feed.ui.single_feed;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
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
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.multimedia.ImageUtils;
import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.firebase.bookmark.BookmarkHandler;
import in.mpower.getactive.mapp.android.feed.ui.CreateTileActivity;
import in.mpower.getactive.mapp.android.feed.ui.ExoPlayerActivity;
import in.mpower.getactive.mapp.android.feed.ui.FullImageActivity;
import in.mpower.getactive.mapp.android.feed.ui.UsersDialogActivity;
import in.mpower.getactive.mapp.android.feed.ui.bottomsheet.BottomSheetOptionForEditDelete;
import in.mpower.getactive.mapp.android.feed.ui.bottomsheet.BottomSheetSelectedListener;
import in.mpower.getactive.mapp.android.feed.ui.model.TileData;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedFactory;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeDetailsActivity;
import in.mpower.getactive.mapp.android.feed.utils.Constants;
import in.mpower.getactive.mapp.android.feed.views.AspectRatioImageView;

import java.util.ArrayList;
import java.util.Collection;

@GaAnalytics(feature = AppFeature.FEED)
public class SingleFeedActivity extends AppCompatActivity implements BottomSheetSelectedListener {

    private TextView shareTv, commentTv, commentCountTv, feedOptionsTv;

    /**
     * Universal Image Loader options built in initializeViews and used by loadImage for the author
     * and comment-box profile pictures.
     */
    private DisplayImageOptions options;
    /**
     * Holds the sheet most recently shown. A new instance replaces it on each options click, and
     * selectedOptionListener dismisses it.
     */
    private BottomSheetOptionForEditDelete attachmentOptionDialog;
    /**
     * The tile that the options sheet acts on, taken from the show-more-options LiveData when the
     * options button is clicked. While it is null, a sheet selection only dismisses the sheet.
     */
    private TileItem tileItemToEditOrDelete = null;

    private FrameLayout imageVideoOrLinkContainer;
    private RecyclerView commentsRv;
    private NestedScrollView contentContainerNsl;
    private ImageView profileImageIv, commentUserIv, sendBt;
    private TextView feedContentTv, usernameTv, feedCreationTimeTv, likeTv, reactionCountTv;
    private ShimmerFrameLayout feedShimmeringSfl;
    private EditText commentInput;

    /**
     * Stays null until initializeViewModel runs, which is why onNewIntent checks it before use.
     */
    private SingleFeedViewModel singleFeedViewModel = null;

    private CommentsAdapter commentsAdapter;

    /**
     * Parsed launch extras. Every non-null intent replaces them, and a null intent keeps the
     * previous value.
     */
    private SingleFeedIntentData intentData;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters here: intentData must be set before initializeViewModel, because that
        // method ends by handing intentData to the view model. The views must also be bound first,
        // because the observers write to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_feed);
        handleIntent(getIntent());
        initializeViews();
        initializeViewModel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A gone shimmer means hideLoader has run, so the tile is loaded. Input is re-enabled only
        // then, which also undoes the disableInput done before opening the edit screen.
        if (View.GONE == feedShimmeringSfl.getVisibility())
            enableInput();
        // Uses HIDE_IMPLICIT_ONLY, so a keyboard the user opened explicitly is left showing.
        hideKeyboard();
    }

    @Override
    protected void onNewIntent(Intent data) {
        // The same instance is reused for a new tile. The new extras replace intentData, and the
        // loader stays up until the feed-loaded LiveData emits true again. The comment box is not
        // disabled here.
        super.onNewIntent(data);
        handleIntent(data);
        showLoader();
        // The old tile's media stays hidden while the new tile loads. Each show*Content method
        // clears the container before adding its preview and shows it again.
        imageVideoOrLinkContainer.setVisibility(View.GONE);
        if (null != singleFeedViewModel) {
            singleFeedViewModel.handleData(intentData);
        }
    }

    @Override
    public void onBackPressed() {
        // When this is the last activity in its task, plain back would leave the app, so it routes
        // to the home screen through CommunicationHandler's "NAV_HOME" and finishes.
        if (isTaskRoot()) {
            CommunicationHandler.getInstance().navigate("NAV_HOME", null, this);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void selectedOptionListener(int selectedOption) {
        // Option codes: 3 edits, 4 deletes, 5 bookmarks, and any other code only dismisses the
        // sheet.
        attachmentOptionDialog.dismiss();
        if (null != tileItemToEditOrDelete) {
            if (3 == selectedOption) {
                // Input stays disabled while the edit screen is open. onResume re-enables it on
                // return if the tile had loaded.
                disableInput();
                // isUpdate 2 opens CreateTileActivity in its edit mode for this tile, under the
                // UPDATE_REQUEST request code.
                startActivityForResult(new Intent(SingleFeedActivity.this, CreateTileActivity.class)
                        .putExtra("isUpdate", 2)
                        .putExtra("object", tileItemToEditOrDelete), Constants.UPDATE_REQUEST);
            } else if (4 == selectedOption) {
                // deleteTile finishes this activity, so nothing after the delete runs on this
                // screen.
                deleteTile(tileItemToEditOrDelete);
            } else if (5 == selectedOption) {
                BookmarkHandler.createBookmark(tileItemToEditOrDelete);
            }
        }
    }

    /**
     * Missing string extras come through as null and a missing reaction flag as false. Only the
     * tile id is read unconditionally, and the comment, reply and user ids are carried as they
     * are.
     */
    private void handleIntent(@Nullable final Intent data) {
        if (null != data) {
            String tileId = data.getStringExtra("extra_tile_id");
            String commentId = data.getStringExtra("extra_comment_id");
            String replyId = data.getStringExtra("extra_reply_id");
            String byUserId = data.getStringExtra("extra_by_user_id");
            boolean isReaction = data.getBooleanExtra("extra_is_reaction", false);
            intentData = new SingleFeedIntentData(tileId, commentId, replyId, byUserId, isReaction);
        }
    }

    /**
     * Binds every view, sets up the comments list and image options, and leaves the screen in its
     * loading state: shimmer visible, content hidden, comment box disabled.
     */
    private void initializeViews() {

        ImageView backIv = findViewById(R.id.back_iv);

        profileImageIv = findViewById(R.id.profile_iv);

        usernameTv = findViewById(R.id.user_name_tv);

        feedOptionsTv = findViewById(R.id.feed_options_tv);

        feedCreationTimeTv = findViewById(R.id.feed_creation_time_tv);

        feedContentTv = findViewById(R.id.feed_content_tv);

        likeTv = findViewById(R.id.like_tv);
        reactionCountTv = findViewById(R.id.reaction_count_tv);
        shareTv = findViewById(R.id.share_tv);

        commentCountTv = findViewById(R.id.comment_count_tv);

        commentTv = findViewById(R.id.comment_tv);

        imageVideoOrLinkContainer = findViewById(R.id.image_video_or_link_container_fl);

        commentsRv = findViewById(R.id.comments_rv);

        commentUserIv = findViewById(R.id.ivProfileComment);
        commentInput = findViewById(R.id.etComment);
        sendBt = findViewById(R.id.btnSend);

        contentContainerNsl = findViewById(R.id.content_container_nsl);

        feedShimmeringSfl = findViewById(R.id.rv_feed_loading_sfl);

        commentsAdapter = new CommentsAdapter(contentContainerNsl);

        // Caches images in memory and on disk and uses the app logo for loading and empty-URI
        // placeholders.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .showImageOnLoading(R.drawable.getactive_logo_yellow)
                .showImageForEmptyUri(R.drawable.getactive_logo_yellow)
                .cacheOnDisk(true)
                .build();

        // Nested scrolling is off so the comment list scrolls together with the enclosing
        // NestedScrollView instead of inside it.
        commentsRv.setNestedScrollingEnabled(false);
        LinearLayoutManager commentsLayoutManager = new LinearLayoutManager(SingleFeedActivity.this);
        // Stacking from the end anchors the comments to the bottom of the list.
        commentsLayoutManager.setStackFromEnd(true);

        commentsRv.setLayoutManager(commentsLayoutManager);
        commentsRv.setAdapter(commentsAdapter);

        backIv.setOnClickListener(view -> onBackPressed());

        showLoader();
        disableInput();
    }

    private void initializeViewModel() {
        // ViewModelProviders scopes the view model to this activity, so the same instance survives
        // configuration changes. Every observer below ignores null emissions.
        singleFeedViewModel = ViewModelProviders.of(this).get(SingleFeedViewModel.class);

        // Each true emission reveals the content, enables input and re-installs the send listener,
        // which replaces the earlier one.
        singleFeedViewModel.getFeedLoadedLiveData().observe(SingleFeedActivity.this, loaded -> {
            if (null != loaded && loaded) {
                hideLoader();
                enableInput();
                sendBt.setVisibility(View.VISIBLE);
                sendBt.setOnClickListener(view -> {
                    Editable comment = commentInput.getText();
                    // The trimmed text is passed on even when it is empty, and the field is
                    // cleared right after.
                    singleFeedViewModel.handleNewComment(comment.toString().trim());
                    comment.clear();
                });
            }
        });

        singleFeedViewModel.getFeedAuthorProfilePicLiveData().observe(SingleFeedActivity.this, profilePicUrl -> {
            if (null != profilePicUrl) {
                loadImage(profileImageIv, profilePicUrl);
            }
        });

        singleFeedViewModel.getCurrentUserProfilePictureLiveDataForCommentInput().observe(SingleFeedActivity.this, profilePicUrl -> {
            if (null != profilePicUrl) {
                // The comment-box avatar stays hidden until a URL for the current user arrives.
                commentUserIv.setVisibility(View.VISIBLE);
                loadImage(commentUserIv, profilePicUrl);
            }
        });

        singleFeedViewModel.getShowMoreOptionsLiveData().observe(SingleFeedActivity.this, canDisplayOption -> {
            if (null != canDisplayOption) {
                // The pair's first value decides whether the sheet offers editing, and its second
                // is the tile to act on. The tile is recorded on click, so the sheet's choice
                // applies to the latest emitted tile.
                final boolean canEdit = canDisplayOption.first;
                feedOptionsTv.setOnClickListener(view -> {
                    showBottomSheetFragment(canEdit);
                    tileItemToEditOrDelete = canDisplayOption.second;
                });
            }
        });

        singleFeedViewModel.getNonTribeFeedAuthorLiveData().observe(SingleFeedActivity.this, feedAuthorName -> {
            if (null != feedAuthorName) {
                usernameTv.setText(feedAuthorName);
            }
        });

        // Tribe posts show "author > tribe"; for example, author A in tribe Runners gives "A >
        // Runners", and the tribe name then becomes a link.
        singleFeedViewModel.getTribeFeedAuthorLiveData().observe(SingleFeedActivity.this, authorNameWithTribeData -> {
            if (null != authorNameWithTribeData) {
                final String feedAuthor = authorNameWithTribeData.first;

                final Tribe tribe = authorNameWithTribeData.second;
                usernameTv.setText(String.format("%s > %s", feedAuthor, tribe.getName()));

                // Tapping the tribe name opens TribeDetailsActivity with the tribe.
                // updateDrawState keeps the link colour but drops the underline.
                ClickableSpan clickableSpan2 = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        startActivity(new Intent(SingleFeedActivity.this, TribeDetailsActivity.class)
                                .putExtra("object", tribe));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false); // set to false to remove underline
                    }
                };
                String[] strValues2 = {tribe.getName()};
                ClickableSpan[] clickableSpans2 = {clickableSpan2};
                makeLinks(usernameTv, strValues2, clickableSpans2);
            }
        });

        singleFeedViewModel.getFeedCreationTimeLiveData().observe(SingleFeedActivity.this, creationTime -> {
            if (null != creationTime) {
                feedCreationTimeTv.setText(creationTime);
            }
        });

        singleFeedViewModel.getFeedDescriptionLiveData().observe(SingleFeedActivity.this, canShowDescriptionWithText -> {
            if (null != canShowDescriptionWithText) {
                // The pair's first value decides visibility, and its second is the text shown when
                // visible.
                if (canShowDescriptionWithText.first) {
                    feedContentTv.setText(canShowDescriptionWithText.second);
                    feedContentTv.setVisibility(View.VISIBLE);
                } else {
                    feedContentTv.setVisibility(View.GONE);
                }
            }
        });

        singleFeedViewModel.getFeedShareLiveData().observe(SingleFeedActivity.this, tileObject -> {
            if (null != tileObject) {
                // The share button only gets a listener once a tile arrives, and the listener asks
                // for confirmation first.
                shareTv.setOnClickListener(view -> displayShareAlert(tileObject));
            }
        });

        singleFeedViewModel.getIsLikedByCurrentUserLiveData().observe(SingleFeedActivity.this, isLikedByCurrentUser -> {
            if (null != isLikedByCurrentUser) {
                // Red icon when the current user has reacted. A click goes to
                // handleReactionChange, and the icon changes only when this LiveData emits again.
                final int drawable = isLikedByCurrentUser ? R.mipmap.like_icon_red : R.mipmap.like_icon;
                likeTv.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
                likeTv.setOnClickListener(view -> singleFeedViewModel.handleReactionChange());
            }
        });

        singleFeedViewModel.getReactionLiveData().observe(SingleFeedActivity.this, reactionsWithCount -> {
            if (null != reactionsWithCount) {
                // The pair's first value is the count text and its second the reactors.
                reactionCountTv.setText(reactionsWithCount.first);
                // Copying into an ArrayList lets the list go into the intent as a Serializable
                // extra.
                final ArrayList userReactedList = new ArrayList<>((Collection) reactionsWithCount.second);
                // With no reactors, any earlier listener is removed.
                if (!userReactedList.isEmpty()) {
                    reactionCountTv.setOnClickListener(view -> startActivity(new Intent(SingleFeedActivity.this, UsersDialogActivity.class)
                            .putExtra("userReactedList", userReactedList)
                            .putExtra("isComment", false)));
                } else {
                    reactionCountTv.setOnClickListener(null);
                }
            }
        });

        singleFeedViewModel.getCommentCountLiveData().observe(SingleFeedActivity.this, commentCount -> {
            if (null != commentCount) {
                // Zero and one take the singular string, and two or more the plural: 1 gives "1 "
                // plus the singular text, and 5 gives "5 " plus the plural text.
                int count = commentCount < 2 ? R.string.coment : R.string.coments;
                String totalComment = String.format("%d %s", commentCount, getResources().getString(count));
                commentTv.setVisibility(View.VISIBLE);
                commentCountTv.setVisibility(View.VISIBLE);
                commentCountTv.setText(totalComment);
            }
        });

        // Image, video and link each come from their own LiveData. Every show method clears the
        // container first, so the last emission decides what is shown.
        singleFeedViewModel.getImageContentLiveData().observe(SingleFeedActivity.this, tileItem -> {
            if (null != tileItem)
                showImageContent(tileItem);
        });

        singleFeedViewModel.getVideoContentLiveData().observe(SingleFeedActivity.this, tileItem -> {
            if (null != tileItem)
                showVideoContent(tileItem);
        });

        singleFeedViewModel.getLinkContentLiveData().observe(SingleFeedActivity.this, tileItem -> {
            if (null != tileItem)
                showLinkContent(tileItem);
        });

        singleFeedViewModel.getCommentsLiveData().observe(SingleFeedActivity.this, commentsData -> {
            if (null != commentsData) {
                // The root tile is set before the list so the adapter already has it when the
                // comments arrive.
                commentsAdapter.setRootTile(commentsData.first);
                commentsAdapter.setData(commentsData.second);
            }
        });

        // A single changed comment is pushed into the adapter rather than replacing the whole
        // list.
        singleFeedViewModel.getUpdatedCommentLiveData().observe(SingleFeedActivity.this, commentItem -> {
            if (null != commentItem)
                commentsAdapter.setSingleValue(commentItem);
        });

        // Passes the comment and reply ids from the view model to the adapter.
        singleFeedViewModel.getCurrentCommentAndReplyLiveData().observe(SingleFeedActivity.this, commentAndReplyId -> {
            if (null != commentAndReplyId)
                commentsAdapter.setCommentAndReply(commentAndReplyId.first, commentAndReplyId.second);
        });

        // Starts loading only after every observer is registered, so each emission for this tile
        // has a receiver.
        singleFeedViewModel.handleData(intentData);

    }

    /**
     * Loads through Universal Image Loader after CommonUtil.validateImageUrl normalises the URL.
     * It sets the bitmap on success and a generic account icon on failure.
     */
    private void loadImage(@NonNull final ImageView imageView,
                           @NonNull final String imageUrl) {
        ImageLoader.getInstance().loadImage(CommonUtil.validateImageUrl(imageUrl), options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageView.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                imageView.setImageResource(R.drawable.ic_account_circle);
            }
        });
    }

    /**
     * For each index i, finds the first occurrence of links[i] in the current text and attaches
     * clickableSpans[i] over it, so the arrays are paired by position. For example, "A > Runners"
     * with link "Runners" gives start 4, and the span covers characters 4 to 11.
     */
    private void makeLinks(TextView textView, String[] links, ClickableSpan[] clickableSpans) {
        SpannableString spannableString = new SpannableString(textView.getText());
        for (int i = 0; i < links.length; i++) {
            ClickableSpan clickableSpan = clickableSpans[i];
            String link = links[i];

            int startIndexOfLink = textView.getText().toString().indexOf(link);
            spannableString.setSpan(clickableSpan, startIndexOfLink, startIndexOfLink + link.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setHighlightColor(Color.TRANSPARENT); // prevent TextView change background when highlight
        // LinkMovementMethod is what delivers taps to the spans. A transparent highlight keeps the
        // text background unchanged when a link is pressed.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(spannableString, TextView.BufferType.SPANNABLE);
        textView.setLinkTextColor(getResources().getColor(R.color.common_blue));
    }

    /**
     * Inflates without attaching, then clears the container, adds the preview and shows it.
     * setImageWithThumbnail shows the preview as a thumbnail, with the progress bar, while the
     * full URL loads.
     */
    private void showImageContent(@NonNull final TileItem imageTileItem) {
        final LayoutInflater layoutInflater = LayoutInflater.from(this);
        View imagePreviewView = layoutInflater.inflate(R.layout.layout_image_preview_for_feed,
                imageVideoOrLinkContainer, false);
        imageVideoOrLinkContainer.removeAllViews();
        imageVideoOrLinkContainer.addView(imagePreviewView);
        imageVideoOrLinkContainer.setVisibility(View.VISIBLE);

        ImageView imageIv = imagePreviewView.findViewById(R.id.image_tile_iv);
        ProgressBar loadingPb = imagePreviewView.findViewById(R.id.image_loading_pb);
        ImageUtils.setImageWithThumbnail(imageIv, loadingPb, imageTileItem.getTileData().getUrl(),
                imageTileItem.getTileData().getPreview());

        // A tap logs a select_content event for the image and then opens the full-screen viewer.
        imagePreviewView.setOnClickListener(v -> {
            postContentUsageAnalytics(imageTileItem.getHeader().getTileId(),
                    "IMAGE");
            FullImageActivity.transitTo(SingleFeedActivity.this, imageTileItem);
        });
    }

    /**
     * Same container handling as the image preview, but the thumbnail is decoded from the base64
     * preview string in the tile data.
     */
    private void showVideoContent(@NonNull final TileItem videoTileItem) {
        final LayoutInflater layoutInflater = LayoutInflater.from(this);
        View videoPreviewView = layoutInflater.inflate(R.layout.layout_video_preview_for_feed,
                imageVideoOrLinkContainer, false);
        imageVideoOrLinkContainer.removeAllViews();
        imageVideoOrLinkContainer.addView(videoPreviewView);
        imageVideoOrLinkContainer.setVisibility(View.VISIBLE);

        AspectRatioImageView imageIv = videoPreviewView.findViewById(R.id.video_tile_iv);
        imageIv.setImageBitmap(ImageUtils.bitmapFromBase64Encoded(
                videoTileItem.getTileData().getPreview()));

        videoPreviewView.setOnClickListener(view -> {
            postContentUsageAnalytics(videoTileItem.getHeader().getTileId(),
                    "VIDEO");
            // Opens the player with the video URL, and isCreateTile false marks this as playback
            // rather than authoring.
            startActivity(new Intent(SingleFeedActivity.this,
                    ExoPlayerActivity.class).putExtra("VideoURL",
                    videoTileItem.getTileData().getUrl()).putExtra("isCreateTile", false));

        });
    }

    /**
     * Builds the link card by inflating preview_content inside the link container and filling in
     * title, URL and description. The link image loads with no progress bar or thumbnail.
     */
    private void showLinkContent(@NonNull final TileItem linkTileItem) {
        imageVideoOrLinkContainer.removeAllViews();
        TileData tileData = linkTileItem.getTileData();
        View linkContainerView = LayoutInflater.from(this)
                .inflate(R.layout.layout_link_preview_container, imageVideoOrLinkContainer, false);
        View linkPreview = LayoutInflater.from(this)
                .inflate(R.layout.preview_content, (ViewGroup) linkContainerView, false);

        ImageView imagePostSet = linkPreview.findViewById(R.id.image_post_set);
        // INVISIBLE hides the close control but keeps its layout space.
        linkPreview.findViewById(R.id.close).setVisibility(View.INVISIBLE);

        ((TextView) linkPreview.findViewById(R.id.title)).setText(tileData.getLinkTitle());
        ((TextView) linkPreview.findViewById(R.id.url)).setText(tileData.getUrl());
        ((TextView) linkPreview.findViewById(R.id.description)).setText(tileData.getLinkDescription());
        ImageUtils.setImageWithThumbnail(imagePostSet, null, tileData.getLinkImageUrl(), null);

        ((ViewGroup) linkContainerView).addView(linkPreview);
        imageVideoOrLinkContainer.addView(linkContainerView);
        imageVideoOrLinkContainer.setVisibility(View.VISIBLE);

        linkContainerView.setOnClickListener(view -> {
            postContentUsageAnalytics(linkTileItem.getHeader().getTileId(),
                    "LINK");
            // Opens the link URL through CommonUtils.setupChromeTabs.
            CommonUtils.setupChromeTabs(tileData.getUrl(), SingleFeedActivity.this);
        });
    }

    /**
     * Publishes a select_content click event whose two parameters carry the content type and the
     * tile id, tagged with this activity's class.
     */
    private void postContentUsageAnalytics(@NonNull final String contentId,
                                           @NonNull final String contentType) {
        AnalyticApi.publishEvent(AppAnalyticEventBuilder.builder().withEventType(UIEventType.CLICK).
                withName("select_content")
                .withParam(AnalyticParamsConstant.ITEM_ID, contentType)
                .withParam(AnalyticParamsConstant.ITEM_CATEGORY, contentId), SingleFeedActivity.class);
    }

    /**
     * Asks for confirmation. Share opens CreateTileActivity with isUpdate 3 and isTribe false for
     * this tile under SHARE_REQUEST, and Cancel only closes the dialog.
     */
    private void displayShareAlert(@NonNull TileItem tileItem) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(SingleFeedActivity.this);
        builder1.setMessage("Are you sure you want to share this Post?");

        builder1.setPositiveButton("Share", (dialog, id) -> {
            dialog.cancel();
            startActivityForResult(new Intent(SingleFeedActivity.this, CreateTileActivity.class)
                    .putExtra("isTribe", false)
                    .putExtra("isUpdate", 3)
                    .putExtra("object", tileItem), Constants.SHARE_REQUEST);
        });

        builder1.setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());

        builder1.show();
    }

    /**
     * Creates a new sheet on every call, with the canEdit flag deciding what it offers.
     */
    private void showBottomSheetFragment(boolean canEdit) {
        attachmentOptionDialog = BottomSheetOptionForEditDelete.getInstance(canEdit);

        // show it
        attachmentOptionDialog.show(getSupportFragmentManager(), "BottomSheet Fragment");
    }

    private void deleteTile(TileItem tileItem) {
        // Hands the tile to the feed action with no callback and finishes at once, without waiting
        // for the delete to complete.
        FeedFactory.getFeedAction().deleteTile(tileItem, null);
        finish();
    }

    /**
     * showLoader and hideLoader toggle opposite visibilities, and onResume reads the shimmer's
     * visibility as the tile-loaded signal.
     */
    private void showLoader() {
        feedShimmeringSfl.setVisibility(View.VISIBLE);
        contentContainerNsl.setVisibility(View.GONE);
    }

    private void hideLoader() {
        feedShimmeringSfl.setVisibility(View.GONE);
        contentContainerNsl.setVisibility(View.VISIBLE);
    }

    private void enableInput() {
        commentInput.setEnabled(true);
    }

    private void disableInput() {
        commentInput.setEnabled(false);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the comment box's window token, so it works whether or not the box has focus.
        imm.hideSoftInputFromWindow(commentInput.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

}
