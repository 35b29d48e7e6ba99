/*
 * Screen state for one tile, published through LiveData fields the view observes. handleData
 * starts a chain: first the tribes the logged-in user follows are loaded, then the tile with its
 * comments. On success the tile fields fan out to the LiveData fields, and live listeners for tile
 * and comment changes are attached. handleTileData serves both the first load and every later
 * change, and it caches the latest tile that handleReactionChange and handleNewComment act on.
 * Those two therefore need a loaded tile. Every subscription goes into one CompositeDisposable
 * that onCleared disposes.
 */
package in.mpower.getactive.mapp.android.feed.ui.single_feed;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.feed.firebase.enums.AccessType;
import in.mpower.getactive.mapp.android.feed.firebase.enums.CreatedAs;
import in.mpower.getactive.mapp.android.feed.firebase.enums.TileType;
import in.mpower.getactive.mapp.android.feed.ui.async.TribeService;
import in.mpower.getactive.mapp.android.feed.ui.model.Header;
import in.mpower.getactive.mapp.android.feed.ui.model.Reaction;
import in.mpower.getactive.mapp.android.feed.ui.model.Social;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.model.TribeList;
import in.mpower.getactive.mapp.android.feed.ui.model.User;
import in.mpower.getactive.mapp.android.feed.ui.model.UserReacted;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedFactory;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedUtil;
import in.mpower.getactive.mapp.android.feed.utils.DateTimeUtil;
import in.mpower.getactive.mapp.android.feed.utils.FeedUtils;

import io.reactivex.Observer;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleFeedViewModel extends ViewModel {
    private TileItem tileItem;
    /**
     * Recomputed by showFeedReactions on every tile update; handleReactionChange sends its
     * negation.
     */
    private boolean isTileLikedByCurrentUser;
    /**
     * True once the tile and comments load, false if that load fails.
     */
    private MutableLiveData<Boolean> feedLoadedLiveData = new MutableLiveData<>();
    private MutableLiveData<String> feedAuthorProfilePictureLiveData = new MutableLiveData<>();
    private MutableLiveData<String> currentUserProfilePictureLiveDataForCommentInput = new MutableLiveData<>();
    /**
     * Whether the logged-in user wrote the tile, paired with the tile.
     */
    private MutableLiveData<Pair<Boolean, TileItem>> showMoreOptionsLiveData = new MutableLiveData<>();
    private MutableLiveData<String> nonTribeFeedAuthorLiveData = new MutableLiveData<>();
    private MutableLiveData<Pair<String, Tribe>> tribeFeedAuthorLiveData = new MutableLiveData<>();
    private MutableLiveData<String> feedCreationTimeLiveData = new MutableLiveData<>();
    /**
     * Whether the text passes Assert.isValid, paired with the text itself.
     */
    private MutableLiveData<Pair<Boolean, String>> feedDescriptionLiveData = new MutableLiveData<>();
    private MutableLiveData<TileItem> feedShareLiveData = new MutableLiveData<>();
    private MutableLiveData<Boolean> isLikedByCurrentUserLiveData = new MutableLiveData<>();
    /**
     * Reaction summary text paired with the users who reacted.
     */
    private MutableLiveData<Pair<String, List<UserReacted>>> reactionLiveData = new MutableLiveData<>();
    private MutableLiveData<Integer> commentCountLiveData = new MutableLiveData<>();
    private MutableLiveData<TileItem> imageContentLiveData = new MutableLiveData<>();
    private MutableLiveData<TileItem> videoContentLiveData = new MutableLiveData<>();
    private MutableLiveData<TileItem> linkContentLiveData = new MutableLiveData<>();
    /**
     * Tile with its comments sorted oldest first; set only when there is at least one comment.
     */
    private MutableLiveData<Pair<TileItem, List<TileItem>>> commentsLiveData = new MutableLiveData<>();
    /**
     * Each comment added or changed after the first load. The existing comments are replayed here
     * too.
     */
    private MutableLiveData<TileItem> updatedCommentLiveData = new MutableLiveData<>();
    private MutableLiveData<Pair<String, String>> currentCommentAndReplyLiveData = new MutableLiveData<>();

    private SingleFeedFetcher singleFeedFetcher = new SingleFeedFetcher();
    /**
     * Filled before fetchTile runs because fetchTile starts only when the tribe stream ends.
     * showFeedAuthor looks up a tribe tile's target here.
     */
    private Map<String, Tribe> tribeMapFollowedByCurrentLoggedInUser = new HashMap<>();
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCleared() {
        super.onCleared();
        // Disposing also removes the Firebase listeners through their cancellables.
        compositeDisposable.dispose();
    }

    LiveData<Boolean> getFeedLoadedLiveData() {
        return feedLoadedLiveData;
    }

    LiveData<String> getFeedAuthorProfilePicLiveData() {
        return feedAuthorProfilePictureLiveData;
    }

    LiveData<String> getCurrentUserProfilePictureLiveDataForCommentInput() {
        return currentUserProfilePictureLiveDataForCommentInput;
    }

    LiveData<Pair<Boolean, TileItem>> getShowMoreOptionsLiveData() {
        return showMoreOptionsLiveData;
    }

    LiveData<String> getNonTribeFeedAuthorLiveData() {
        return nonTribeFeedAuthorLiveData;
    }

    LiveData<Pair<String , Tribe>> getTribeFeedAuthorLiveData() {
        return tribeFeedAuthorLiveData;
    }

    LiveData<String> getFeedCreationTimeLiveData() {
        return feedCreationTimeLiveData;
    }

    LiveData<Pair<Boolean,String>> getFeedDescriptionLiveData() {
        return feedDescriptionLiveData;
    }

    LiveData<TileItem> getFeedShareLiveData() {
        return feedShareLiveData;
    }

    LiveData<Boolean> getIsLikedByCurrentUserLiveData() {
        return isLikedByCurrentUserLiveData;
    }

    LiveData<Pair<String, List<UserReacted>>> getReactionLiveData() {
        return reactionLiveData;
    }

    LiveData<Integer> getCommentCountLiveData() {
        return commentCountLiveData;
    }

    LiveData<TileItem> getImageContentLiveData() {
        return imageContentLiveData;
    }

    LiveData<TileItem> getVideoContentLiveData() {
        return videoContentLiveData;
    }

    LiveData<TileItem> getLinkContentLiveData() {
        return linkContentLiveData;
    }

    LiveData<Pair<TileItem, List<TileItem>>> getCommentsLiveData() {
        return commentsLiveData;
    }

    LiveData<TileItem> getUpdatedCommentLiveData() {
        return updatedCommentLiveData;
    }

    LiveData<Pair<String, String>> getCurrentCommentAndReplyLiveData() {
        return currentCommentAndReplyLiveData;
    }

    /**
     * A null holder or an empty tile id does nothing. The comment and reply ids are published at
     * once, before the tile arrives.
     */
    void handleData(@Nullable SingleFeedIntentData singleFeedIntentData) {
        if (singleFeedIntentData != null && !singleFeedIntentData.getTileId().isEmpty()) {
            fetchTribesFollowedByCurrentUser(singleFeedIntentData.getTileId());
            currentCommentAndReplyLiveData.setValue(new Pair<>(singleFeedIntentData.getCommentId(), singleFeedIntentData.getReplyId()));
        }
    }

    void handleReactionChange() {
        // Needs a loaded tile, since updateLocalReaction reads the cached tileItem.
        updateReaction( !isTileLikedByCurrentUser);
    }

    void handleNewComment(@NonNull String message) {
        if(Assert.isValid(message)) {
            // Messages that fail Assert.isValid are dropped; the comment is attached to the cached
            // tile.
            FeedFactory.getFeedAction().addTextComment(tileItem, message, CreatedAs.COMMENT, null);
        }
    }

    private void fetchTribesFollowedByCurrentUser(@NonNull String tileId) {
        // Both completion and error go on to fetchTile, so the tile loads even when tribes fail.
        // Tribes with the same id overwrite each other in the map.
        new TribeService().fetchTribes(AuthManager.getInstance().getCurrentLoggedInUser())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<TribeList>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(TribeList tribeList) {
                        for (Tribe tribe : tribeList.getFollowingOrJoined()) {
                            tribeMapFollowedByCurrentLoggedInUser.put(tribe.getId(), tribe);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // With no tribes loaded, a tribe tile finds no tribe and no author is
                        // published for it.
                        fetchTile(tileId);
                    }

                    @Override
                    public void onComplete() {
                        fetchTile(tileId);
                    }
                });
    }

    private void fetchTile(@NonNull String tileId) {
        singleFeedFetcher.fetchFeedWithComments(tileId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Pair<TileItem, List<TileItem>>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onSuccess(Pair<TileItem, List<TileItem>> tileCommentsPair) {
                        // Listeners start only after this first load, so their first emissions
                        // repeat data already shown here: the value listener sends the tile again
                        // and the child listener sends every comment again.
                        feedLoadedLiveData.setValue(true);
                        handleTileData(tileCommentsPair.first);
                        handleComments(tileCommentsPair);
                        listenForTileChanges(tileId);
                        listenForCommentChanges(tileId);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On failure no listeners are attached, so the screen gets no later
                        // updates.
                        feedLoadedLiveData.setValue(false);
                    }
                });
    }

    private void listenForTileChanges(@NonNull String tileId) {
        singleFeedFetcher.subscribeToSingleFeedChange(tileId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<TileItem>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(TileItem tileItem) {
                        // Each change re-runs the whole fan-out, replacing the cached tile and the
                        // like state. It also overwrites any local reaction change with the server
                        // copy.
                        handleTileData(tileItem);
                    }

                    // Errors end the stream silently; after one, tile changes stop arriving.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void listenForCommentChanges(@NonNull String tileId) {
        singleFeedFetcher.subscribeToFeedCommentUpdates(tileId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<TileItem>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(TileItem tileItem) {
                        // Comments arrive one at a time, and a changed comment comes again with
                        // the same identity, so the consumer must merge them into its list.
                        updatedCommentLiveData.setValue(tileItem);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Header, creator, tile data and social must be non-null here. The tile is cached before the
     * view is updated so later reaction toggles act on this copy.
     */
    private void handleTileData(@NonNull TileItem tileItem) {
        Header header = tileItem.getHeader();
        User feedAuthor = header.getCreatedBy();
        this.tileItem = tileItem;

        // A null URL publishes nothing, leaving any earlier picture in place.
        showProfilePicForFeedAuthorIfAvailable(feedAuthor.getImageUrl());
        showProfilePicOfCurrentUserForCommentInput();
        showMoreOptionsIfRequired(feedAuthor.getId(), tileItem);
        showFeedAuthor(header);
        showFeedCreationTime(header.getCreatedAt());
        showFeedDescriptionIfAvailable(tileItem.getTileData().getText());
        showFeedMediaContentIfAvailable(tileItem);
        showFeedSharingOption(tileItem);
        showFeedReactions(tileItem.getSocial().getReactions());
        showCommentCount(tileItem.getSocial());
    }

    private void showProfilePicForFeedAuthorIfAvailable(@Nullable String profilePictureUrl) {
        if (profilePictureUrl != null) {
            feedAuthorProfilePictureLiveData.setValue(profilePictureUrl);
        }
    }

    private void showProfilePicOfCurrentUserForCommentInput() {
        UserProfile currentUser = ProfileDataManager.getInstance().getData(null);
        if (currentUser != null) {
            currentUserProfilePictureLiveDataForCommentInput.setValue(currentUser.getPicURL());
        }
    }

    private void showMoreOptionsIfRequired(@NonNull String feedAuthorId,
                                           @NonNull TileItem tileItem) {
        // Ids are compared ignoring case; a null on either side means not the author.
        boolean showMoreOptions = isCurrentUserTheFeedAuthor(feedAuthorId,
                AuthManager.getInstance()
                        .getCurrentLoggedInUser());
        showMoreOptionsLiveData.setValue(new Pair<>(showMoreOptions, tileItem));
    }

    private boolean isCurrentUserTheFeedAuthor(@Nullable String feedAuthorId, @Nullable String currentUserId) {
        return feedAuthorId != null &&
                currentUserId != null &&
                feedAuthorId.equalsIgnoreCase(currentUserId);
    }

    private void showFeedAuthor(@NonNull Header header) {
        // A tribe tile publishes the author name with its tribe only when that tribe is in the
        // followed map; otherwise nothing is published. Every other access type publishes only the
        // name.
        if (AccessType.TRIBE.equals(header.getAccessType())) {
            String tribeId = header.getAccessTarget();
            Tribe tribeFeedIsFrom = tribeMapFollowedByCurrentLoggedInUser.get(tribeId);
            if(tribeFeedIsFrom != null) {
                tribeFeedAuthorLiveData.setValue(new Pair<>(header.getCreatedBy().getName(), tribeFeedIsFrom));
            }
        } else {
            nonTribeFeedAuthorLiveData.setValue(header.getCreatedBy().getName());
        }
    }

    private void showFeedCreationTime(long createdAt) {
        // Produces "<date> at <time>", with both parts formatted by DateTimeUtil from the same
        // timestamp.
        feedCreationTimeLiveData.setValue(String.format("%s at %s",
                DateTimeUtil.getDate(createdAt),
                DateTimeUtil.getTime(createdAt)));
    }

    private void showFeedDescriptionIfAvailable(@NonNull String description) {
        // Always published; an invalid description comes with false so the view can hide it.
        feedDescriptionLiveData.setValue(new Pair<>(Assert.isValid(description), description));
    }

    private void showFeedMediaContentIfAvailable(@NonNull TileItem tileItem) {
        TileType type = tileItem.getHeader().getTileType();
        // Only image, video and link tiles publish media; every other type publishes nothing.
        switch (type) {
            case IMAGE:
                imageContentLiveData.setValue(tileItem);
                break;
            case VIDEO:
                videoContentLiveData.setValue(tileItem);
                break;
            case LINK:
                linkContentLiveData.setValue(tileItem);
                break;
            default:
                // Do nothing
        }
    }

    private void showFeedSharingOption(@NonNull TileItem tileItem) {
        feedShareLiveData.setValue(tileItem);
    }

    /**
     * Rebuilds the reaction state from scratch. For example, with the map keyed by encoded ids A
     * and B and the logged-in user encoding to B, the list holds two users and the tile counts as
     * liked.
     */
    private void showFeedReactions(@Nullable Reaction reactions) {
        List<UserReacted> userReactionedList = new ArrayList<>();
        Collection<UserReacted> userReacted = null;
        isTileLikedByCurrentUser = false;
        if(reactions != null && reactions.getUserReactionMap() != null) {
            userReacted = reactions.getUserReactionMap().values();

            // The logged-in id is encoded the same way as the map keys, so containsKey can match
            // it.
            String currentUserId = FeedUtil.getDefaultInstance()
                    .getEncodedId(AuthManager.getInstance().getCurrentLoggedInUser());
            isTileLikedByCurrentUser = reactions.getUserReactionMap()
                    .containsKey(currentUserId);
        }
        if(userReacted != null) {
            userReactionedList.addAll(userReacted);
        }
        // When the map is absent, getReactionText receives null and the list is empty.
        // isTileLikedByCurrentUser is then false.
        reactionLiveData.setValue(new Pair<>(FeedUtils.getReactionText(userReacted), userReactionedList));
        // Published after the reaction text so both reflect the same map.
        isLikedByCurrentUserLiveData.setValue(isTileLikedByCurrentUser);
    }

    private void showCommentCount(@Nullable Social social) {
        // Zero or missing comment data publishes nothing, so the previous count stays on screen.
        if(social != null && social.getComments() != null && social.getComments().getCount() > 0) {
            commentCountLiveData.setValue(social.getComments().getCount());
        }
    }

    private void handleComments(@NonNull Pair<TileItem, List<TileItem>> tileCommentsPair) {
        // An empty comment list publishes nothing.
        if (!tileCommentsPair.second.isEmpty()) {
            commentsLiveData.setValue(tileCommentsPair);
        }
    }

    private void updateReaction(boolean isLike) {
        // The local copy changes first so the view updates at once. The change is then sent
        // through FeedFactory, and a later push from the tile listener replaces the local copy.
        updateLocalReaction(isLike);
        FeedFactory.getFeedAction().updateReaction(tileItem, isLike, null);
    }

    private void updateLocalReaction(boolean isLike) {
        UserReacted newUserReacted = new UserReacted("LIKE", new FeedUtil().getCurrentUser());
        Reaction reaction = tileItem.getSocial().getReactions();
        if (reaction == null) {
            reaction = new Reaction();
        }
        // Encoded like the keys showFeedReactions checks, so a like added here is found there.
        String userId = new FeedUtil().getEncodedId(newUserReacted.getUser().getId());
        if (isLike) {
            reaction.getUserReactionMap().put(userId, newUserReacted);
        } else {
            // Unliking when the user has no entry returns early without republishing, though
            // updateReaction still sends the change.
            if (reaction.getUserReactionMap().containsKey(userId)) {
                reaction.getUserReactionMap().remove(userId);
            } else {
                return;
            }
        }
        // Writing the object back matters when a new Reaction was created above; republishing then
        // recomputes isTileLikedByCurrentUser.
        tileItem.getSocial().setReactions(reaction);
        showFeedReactions(tileItem.getSocial().getReactions());
    }
}
