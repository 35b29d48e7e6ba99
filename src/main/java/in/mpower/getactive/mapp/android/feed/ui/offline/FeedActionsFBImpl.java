/*
 * Writes feed actions (creating, editing, deleting, reacting to, viewing and commenting on tiles)
 * into Firebase Realtime Database as multi-path updates. Each public action builds a map from
 * slash-joined paths to values. The map covers the tile's own node under tile/, its copy in the
 * owning feed under feed/<encoded id>/tiles/ and, for non-comment tiles with BUDDY access, a copy
 * in every buddy's feed. It is then sent in one updateChildren call. Edits send only the changed
 * fields, prefixed by each node path, while create, delete and media changes for USER tiles send
 * the whole TileItem. Most actions then record the tile's updatedAt under the owning feed's order
 * node and publish an analytics event.
 */
package in.mpower.getactive.mapp.android.feed.ui.offline;

import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import in.mpower.getactive.mapp.android.GaAnalytics;
import in.mpower.getactive.mapp.android.common.analytics.api.AnalyticApi;
import in.mpower.getactive.mapp.android.common.analytics.api.AppAnalyticEventBuilder;
import in.mpower.getactive.mapp.android.common.analytics.constants.AnalyticParamsConstant;
import in.mpower.getactive.mapp.android.common.analytics.models.AppFeature;
import in.mpower.getactive.mapp.android.common.analytics.models.ContentEventType;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.feed.FeedAnalyticEventConstant;
import in.mpower.getactive.mapp.android.feed.firebase.enums.AccessType;
import in.mpower.getactive.mapp.android.feed.firebase.enums.CreatedAs;
import in.mpower.getactive.mapp.android.feed.firebase.enums.TileType;
import in.mpower.getactive.mapp.android.feed.ui.model.PostViewData;
import in.mpower.getactive.mapp.android.feed.ui.model.TileData;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.model.UserReacted;

import java.util.HashMap;
import java.util.Map;

/**
 * Each instance takes a fresh root reference and FeedUtil in its constructor and keeps no other
 * state.
 */
@GaAnalytics(feature = AppFeature.FEED )
public class FeedActionsFBImpl implements FeedActions {

    /**
     * Root of the default database; every key put into an update map is a path relative to it.
     */
    private final DatabaseReference fbDbRef;
    private final FeedUtil feedUtil;
    /**
     * The only reaction type written here: a like is stored as a UserReacted with this type and
     * the current user.
     */
    public static final String LIKE_REACTION_TYPE = "LIKE";

    public FeedActionsFBImpl(){
        fbDbRef = FirebaseDatabase.getInstance().getReference();
        feedUtil = FeedUtil.getDefaultInstance();
    }

    /**
     * Throws IllegalArgumentException before writing anything if the tile's creator is not the
     * logged-in user. The whole object is written, so the tile node and every feed copy start out
     * identical.
     */
    @Override
    public void createPost(TileItem tileItem, FeedActionCallBack callBack) {

        validateTileUserAndLoggedInUser(tileItem);

        Map<String,Object> refValueMap = new HashMap<>();

        String tileId = tileItem.getHeader().getTileId();

        addToRefValueMap(refValueMap,getTilePath(tileId), tileItem);

        refValueMap.put(getFeedTilePath(getFeedId(tileItem), tileId),tileItem);

        populateRefMapWithBuddiesFeedRef(tileItem, refValueMap);

        triggerFireBaseWriteWithCallBack(tileId , tileItem, refValueMap, callBack);

        // Runs after the main update and uses updatedAt exactly as the caller set it, since this
        // method does not touch the timestamp.
        addRelScoreMap(tileItem);

        AnalyticApi.publishEvent(AppAnalyticEventBuilder.builder()
                .withEventType(ContentEventType.CREATE)
                .withName("create_post")
                .withParam(AnalyticParamsConstant.ITEM_ID,tileItem.getHeader().getTileId())
                .withParam(AnalyticParamsConstant.ITEM_CATEGORY,tileItem.getHeader().getTileType().toString()) ,
                FeedActionsFBImpl.class );
    }

    @Override
    public void deleteTileOnMediaUploadFails(String tileId){
        // Clears only the tile node; feed copies and the order entry are left in place, and the
        // completion result is not acted on.
        fbDbRef.child( getTilePath(tileId)).setValue(null, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

            }
        });
    }

    /**
     * Rejects BUDDY tiles. A USER tile is switched to BUDDY with the current user's buddies, and
     * any other access type gets only syncStatus 1 and the media URL.
     */
    @Override
    public void updateMediaUrlForTile(TileItem tileItem, String mediaUrl, FeedActionCallBack callBack) {

        validateTileUserAndLoggedInUser(tileItem);

        if( AccessType.BUDDY.equals(tileItem.getHeader().getAccessType()) ){
            throw new IllegalArgumentException("This method is not supported for buddy accessType ::");
        }

        String tileId = tileItem.getHeader().getTileId();

        // Must run before the buddy fan-out below: it flips a USER tile to BUDDY on the object
        // itself, and that is what makes populateRefMapWithBuddiesFeedRef write buddy copies at
        // all.
        Map<String, Object> tileItemFields = updateTileItemAndGetFBPathValueMap(tileItem, mediaUrl );

        HashMap<String, Object> refValueMap = new HashMap<>();

        addToRefValueMap(refValueMap, getTilePath(tileId), tileItemFields);

        addToRefValueMap(refValueMap, getFeedTilePath(getFeedId(tileItem), tileId), tileItemFields);

        // Buddy feeds get the whole mutated object, while the tile node and the owner's feed node
        // get only the field updates.
        populateRefMapWithBuddiesFeedRef(tileItem, refValueMap);

        triggerFireBaseWriteWithCallBack(tileId , tileItem, refValueMap, callBack);
    }

    @NonNull
    private Map<String, Object> updateTileItemAndGetFBPathValueMap(TileItem tileItem, String mediaUrl) {
        Map<String,Object> tileItemFields = new HashMap<>();

        tileItemFields.put( getPath("header" , "syncStatus"), 1);
        // getMediaUrlField throws for anything but IMAGE or VIDEO, which aborts the update before
        // any write.
        tileItemFields.put( getPath("tileData", getMediaUrlField(tileItem)), mediaUrl);

        if( AccessType.USER.equals(tileItem.getHeader().getAccessType())){
            tileItemFields.put( getPath("header", "accessType"), AccessType.BUDDY);
            tileItemFields.put( getPath("header", "buddies"), feedUtil.getBuddiesListForCurrentUser());
        }

        updateTileItemForBuddyFeeds(tileItem, mediaUrl);

        return tileItemFields;
    }

    /**
     * updatedAt is changed only on the object here, so the new time reaches the buddy copies
     * written whole but not the field-level updates.
     */
    private void updateTileItemForBuddyFeeds(TileItem tileItem, String mediaUrl){

        if( !AccessType.USER.equals(tileItem.getHeader().getAccessType())){
            return;
        }

        tileItem.getHeader().setSyncStatus( 1 );
        tileItem.getTileData().setUrl(mediaUrl);
        tileItem.getHeader().setAccessType(AccessType.BUDDY);
        tileItem.getHeader().setBuddies( feedUtil.getBuddiesListForCurrentUser());
        tileItem.getHeader().setUpdatedAt( feedUtil.getCurrTimeMillis());
    }

    /**
     * Prefixes each field key with the node path, so updateChildren changes only those children
     * and leaves siblings intact. Example: refPath "tile/T1" and key "tileData/text" give
     * "tile/T1/tileData/text".
     */
    private void addToRefValueMap(Map<String,Object> refValueMap, String refPath, Map<String,Object> refValue){

        for ( Map.Entry<String,Object> entry : refValue.entrySet()  ) {
            refValueMap.put( getPath(refPath, entry.getKey() ) , entry.getValue() );
        }
    }

    /**
     * Unlike the field overload, this replaces the whole node at refPath with the serialized tile.
     */
    private void addToRefValueMap(Map<String,Object> refValueMap, String refPath, TileItem tileItem){
        refValueMap.put( refPath, tileItem );
    }

    /**
     * For BUDDY tiles the stored buddies list is refreshed from the current user's list, but the
     * buddy feeds written to are still taken from the tile's existing header list.
     */
    @Override
    public void updateTileDesc(TileItem tileItem, String description, FeedActionCallBack callBack) {

        validateTileUserAndLoggedInUser(tileItem);

        String tileId = tileItem.getHeader().getTileId();

        Map<String,Object> updatedFields = new HashMap<>();

        updatedFields.put( getPath("tileData", "text"), description);

        if( tileItem.getHeader().getAccessType() == AccessType.BUDDY ) {
            updatedFields.put(getPath("header", "buddies"), feedUtil.getBuddiesListForCurrentUser());
        }

        // Also stamps updatedAt on the object, which addRelScoreMap reads afterwards for the order
        // entry.
        updateCurrentTimeInTile(updatedFields, tileItem);

        HashMap<String, Object> refValueMap = new HashMap<>();

        addToRefValueMap(refValueMap, getTilePath(tileItem.getHeader().getTileId()) , updatedFields);

        addToRefValueMap(refValueMap, getFeedTilePath( getFeedId(tileItem), tileItem.getHeader().getTileId()), updatedFields);

        populateRefMapWithBuddiesFeedRef(tileItem, refValueMap, updatedFields);

        triggerFireBaseWriteWithCallBack(tileId , tileItem, refValueMap, callBack);

        addRelScoreMap(tileItem);

    }

    /**
     * Reads the tile once, then delegates to the TileItem overload with the loaded value; a
     * cancelled read reports FAILED with no tile.
     */
    public void updateReaction(String tileId, boolean isReaction, FeedActionCallBack callBack){

        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                TileItem tileItem = dataSnapshot.getValue( TileItem.class);

                updateReaction(tileItem, isReaction, callBack);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                callBack.onDone(FeedActionStatus.FAILED, tileId,null);
            }
        };

        fbDbRef.child(getTilePath(tileId)).addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Does nothing when the viewer created the tile (ids compared ignoring case) or is already in
     * viewUserIdMap, so each user is counted once. The callback receives a null tile.
     */
    @Override
    public void updateViewCount(TileItem tileItem, FeedActionCallBack callBack) {

        String tileId = tileItem.getHeader().getTileId();

        PostViewData postViewData = tileItem.getSocial().getViewData();

        if( tileItem.getHeader().getCreatedBy().getId().equalsIgnoreCase( AuthManager.getInstance().getCurrentLoggedInUser() )){
            return;
        }

        if( postViewData != null && postViewData.getViewUserIdMap().containsKey( getEncodedCurrentUserId() )){
            return;
        }

        Map<String,Object> updatedFields = new HashMap<>();

        // The key is the encoded user id because Firebase keys cannot contain '.', '$', '#', '[',
        // ']' or '/'; the value is the view time.
        updatedFields.put( getPath("social","viewData", "viewUserIdMap" , getEncodedCurrentUserId()), System.currentTimeMillis() );

        updateCurrentTimeInTile(updatedFields, tileItem);

        HashMap<String, Object> refValueMap = new HashMap<>();

        addToRefValueMap(refValueMap, getTilePath(tileId) , updatedFields);

        addToRefValueMap(refValueMap, getFeedTilePath( getFeedId(tileItem), tileId), updatedFields);

        if( !isCommentOrReply(tileItem) ) {
            populateRefMapWithBuddiesFeedRef(tileItem, refValueMap, updatedFields);
        }

        triggerFireBaseWriteWithCallBack(tileId , null, refValueMap, callBack);

        addRelScoreMap(tileItem);
    }

    /**
     * On unlike, userReacted is null, and a null value in updateChildren deletes that user's entry
     * from userReactionMap. Comments and replies update their node in the parent tile's feed and
     * skip the buddy fan-out.
     */
    @Override
    public void updateReaction(TileItem tileItem, boolean isReaction, FeedActionCallBack callBack) {

        String tileId = tileItem.getHeader().getTileId();

        // Add the user in reaction map for tile
        // set current time in the tile
        UserReacted userReacted = isReaction ? new UserReacted( LIKE_REACTION_TYPE , feedUtil.getCurrentUser() ) : null;

        String feedId = getFeedId(tileItem);

        if( isCommentOrReply(tileItem) ){
            feedId = tileItem.getHeader().getParentId();
        }

        Map<String,Object> updatedFields = new HashMap<>();

        updatedFields.put( getPath("social", "reactions", "userReactionMap", getEncodedCurrentUserId()), userReacted);

        updateCurrentTimeInTile(updatedFields, tileItem);

        HashMap<String, Object> refValueMap = new HashMap<>();

        addToRefValueMap(refValueMap, getTilePath(tileId) , updatedFields);

        addToRefValueMap(refValueMap, getFeedTilePath( feedId, tileId), updatedFields);

        if( !isCommentOrReply(tileItem) ) {
            populateRefMapWithBuddiesFeedRef(tileItem, refValueMap, updatedFields);
        }

        // Passes a null tile, so callbacks get only the id.
        triggerFireBaseWriteWithCallBack(tileId , null, refValueMap, callBack);

        addRelScoreMap(tileItem);

        AnalyticApi.publishEvent(AppAnalyticEventBuilder.builder()
                .withEventType(ContentEventType.CREATE)
                .withName(isReaction ? "like_post" : "unlike_post")
                .withParam(AnalyticParamsConstant.ITEM_ID,tileId)
                .withParam(AnalyticParamsConstant.ITEM_CATEGORY,tileItem.getHeader().getTileType().toString())
                .withParam(FeedAnalyticEventConstant.POST_CATEGORY,tileItem.getHeader().getCategory()),
                FeedActionsFBImpl.class );

    }
    private void removeRelscoreEntry(TileItem tileItem) {

        fbDbRef.child( getFeedRelScorePath(getFeedId(tileItem), tileItem.getHeader().getTileId())).removeValue();

    }
    /**
     * Writes the tile's updatedAt under feed/<encoded feed id>/order/<tile id> in a separate
     * update with no callback. Only the owning feed gets this entry, not buddy feeds.
     */
    private void addRelScoreMap(TileItem tileItem) {

        Map<String,Object> updatedFields = new HashMap<>();

        String feedId = getFeedId(tileItem);
        String tileId = tileItem.getHeader().getTileId();

        updatedFields.put( getFeedRelScorePath(feedId, tileId) , tileItem.getHeader().getUpdatedAt() );

        triggerFireBaseWriteWithCallBack(tileId , tileItem, updatedFields, null );
    }

    /**
     * The same timestamp goes to the object and to the field map, so the later order entry matches
     * the stored updatedAt.
     */
    private void updateCurrentTimeInTile(Map<String,Object> updatedFields, TileItem tileItem) {

        final long currTime = feedUtil.getCurrTimeMillis();

        tileItem.getHeader().setUpdatedAt( currTime );

        updatedFields.put( getPath( "header", "updatedAt") , currTime );
    }

    /**
     * Only COMMENT is handled, with no root tile. For any other createdAs nothing is written and
     * the callback is never called.
     */
    @Override
    public void addTextComment(TileItem tileItem, String commentOrReply, CreatedAs createdAs, FeedActionCallBack callBack) {

        if(CreatedAs.COMMENT.equals(createdAs)){
            addTextComment(tileItem, null, commentOrReply, createdAs, callBack);
        }
    }

    /**
     * Loads the parent once and calls the five-argument addTextComment with it as the root tile; a
     * cancelled read reports FAILED for the child tile id.
     */
    @NonNull
    private ValueEventListener getReplyValueEventListener(final TileItem tileItem, final String commentOrReply, final CreatedAs createdAs, final FeedActionCallBack callBack) {
        return new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                TileItem parentTileItem = dataSnapshot.getValue(TileItem.class);

                addTextComment(tileItem, parentTileItem,commentOrReply, createdAs, callBack);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                String tileId = tileItem.getHeader().getTileId();
                callBack.onDone(FeedActionStatus.FAILED, tileId,null);
            }
        };
    }

    /**
     * tileItem is the item being answered, either a top-level tile or a comment. Replies to
     * replies are refused, which caps threads at two levels. The new text tile is stored at
     * tile/<new id> and in the feed keyed by the parent's id, which matches getFeedId for
     * comments.
     */
    @Override
    public void addTextComment(TileItem tileItem, TileItem rootTileItem, String commentOrReply, CreatedAs createdAs, FeedActionCallBack callBack) {

        if(CreatedAs.REPLY.equals(tileItem.getHeader().getCreatedAs() )){
            throw new IllegalArgumentException("Can not add Reply to a reply , reply is supported till comment level");
        }

        Map<String,Object> refValueMap = new HashMap<>();

        TileItem textCommentTile = getCommentOrReplyTextTIle(tileItem, commentOrReply, createdAs);

        String tileId = tileItem.getHeader().getTileId();
        String commentId = textCommentTile.getHeader().getTileId();

        String feedId = getFeedId(tileItem);

        Map<String,Object> updatedFields = new HashMap<>();

        // A null current user, from a missing profile, removes this key instead of setting it.
        updatedFields.put(  getPath( "social", "comments", "userMap", getEncodedCurrentUserId()),feedUtil.getCurrentUser() );

        updatedFields.put(  getPath( "social", "comments", "commentIdMap", commentId),true );

        updateCurrentTimeInTile(updatedFields, tileItem);

        addToRefValueMap(refValueMap, getTilePath(tileId) , updatedFields);

        // The whole comment tile is written here, while the parent node gets only field updates.
        addToRefValueMap(refValueMap, getTilePath(commentId) , textCommentTile);

        addToRefValueMap(refValueMap, getFeedTilePath( feedId, tileId), updatedFields);

        addToRefValueMap(refValueMap,getFeedTilePath( tileId, commentId), textCommentTile);

        // Has no effect when tileItem is itself a comment, because buddy copies exist only for
        // top-level tiles.
        populateRefMapWithBuddiesFeedRef(tileItem, refValueMap, updatedFields);

        // A reply also applies the same fields to the root tile, so the root's userMap and
        // commentIdMap gain the reply and its stored updatedAt matches. The root's in-memory
        // object keeps its old updatedAt.
        if( CreatedAs.REPLY.equals(createdAs)){
            if (rootTileItem == null) {
                // Thrown before the write, so nothing is saved when the root is missing.
                throw new IllegalArgumentException("root tile can not be null for reply");
            }

            String rootTileId = rootTileItem.getHeader().getTileId();

            addToRefValueMap(refValueMap, getTilePath(rootTileId) , updatedFields);

            addToRefValueMap(refValueMap, getFeedTilePath( getFeedId(rootTileItem), rootTileId), updatedFields);

            populateRefMapWithBuddiesFeedRef(rootTileItem, refValueMap, updatedFields);
        }

        triggerFireBaseWriteWithCallBack(tileId , tileItem, refValueMap, callBack);

        // When tileItem is a comment, getFeedId gives its parentId, so the order entry goes into
        // the feed keyed by that parent.
        addRelScoreMap(tileItem);

        publishAnalyticEventForComment(tileItem, rootTileItem);
    }

    private void publishAnalyticEventForComment(TileItem tileItem , TileItem rootTileItem) {

        // Reports the root tile for replies, so the event is attributed to the top-level post.
        TileItem item = rootTileItem != null ? rootTileItem : tileItem ;

        AnalyticApi.publishEvent(AppAnalyticEventBuilder.builder()
                .withEventType(ContentEventType.CREATE)
                .withName("comment_post")
                .withParam(AnalyticParamsConstant.ITEM_ID,item.getHeader().getTileId())
                .withParam(AnalyticParamsConstant.ITEM_CATEGORY,item.getHeader().getTileType().toString())
                .withParam(FeedAnalyticEventConstant.POST_CATEGORY,item.getHeader().getCategory()) ,
                getClass());
    }

    /**
     * Example: a comment whose parentId is T1 belongs to feed "T1", so feed/<encoded T1>/tiles
     * lists the comments on T1. Any other createdAs throws.
     */
    private String getFeedId(TileItem tileItem) {
        switch (tileItem.getHeader().getCreatedAs()) {
            case TILE:
                return tileItem.getHeader().getFeedId();
            case COMMENT:
            case REPLY:
                return tileItem.getHeader().getParentId();
            default:
                throw new IllegalArgumentException("Invalid created as tile type :: " + tileItem.getHeader().getCreatedAs());
        }
    }

    /**
     * Soft delete: the tile is kept with deleted set and a fresh updatedAt and rewritten whole to
     * every copy, and only the order entry is removed. Comments and replies are refused before the
     * owner check.
     */
    @Override
    public void deleteTile(TileItem tileItem, FeedActionCallBack callBack) {

        if( isCommentOrReply(tileItem)){
            throw new IllegalArgumentException("delete not applicable for " + tileItem.getHeader().getTileType());
        }

        validateTileUserAndLoggedInUser(tileItem);

        tileItem.getHeader().setDeleted(true);
        tileItem.getHeader().setUpdatedAt(feedUtil.getCurrTimeMillis());

        HashMap<String, Object> refValueMap = new HashMap<>();

        String tileId = tileItem.getHeader().getTileId();

        addToRefValueMap(refValueMap, getTilePath(tileId), tileItem);

        addToRefValueMap(refValueMap, getFeedTilePath(getFeedId(tileItem), tileId),tileItem);

        populateRefMapWithBuddiesFeedRef(tileItem, refValueMap);

        // Sent as its own removal before the main update, not as part of the single multi-path
        // write.
        removeRelscoreEntry(tileItem);

        triggerFireBaseWriteWithCallBack(tileId , tileItem, refValueMap, callBack);

    }

    @NonNull
    private String getFeedTilePath(String feedId, String tileId) {
        return String.format(FireBaseConstants.FEED_TILE_FB_PATH_FORMAT,feedUtil.getEncodedId(feedId) ,tileId);
    }

    @NonNull
    private String getFeedRelScorePath(String feedId, String tileId) {
        return String.format(FireBaseConstants.FEED_TILE_RELSCORE_PATH_FORMAT,feedUtil.getEncodedId(feedId) ,tileId);
    }

    /**
     * Tile ids go into the path unencoded.
     */
    @NonNull
    private String getTilePath(String tileId) {
        return String.format(FireBaseConstants.TILE_FB_USER_PATH,tileId);
    }

    /**
     * Sends the whole map in one updateChildren call, which Firebase applies to all paths together
     * or not at all. The callback is told COMPLETED as soon as the call is made, without waiting
     * for the server; tileId and tileItem are passed only to it.
     */
    private void triggerFireBaseWriteWithCallBack(String tileId, TileItem tileItem, Map<String, Object> refValueMap, FeedActionCallBack callBack) {
        fbDbRef.updateChildren(refValueMap);
        if(callBack != null) {
            callBack.onDone(FeedActionStatus.COMPLETED, tileId, tileItem);
        }
    }
    /**
     * Exact, case-sensitive match of the creator id against the logged-in id; a mismatch throws
     * IllegalArgumentException.
     */
    private void validateTileUserAndLoggedInUser(TileItem tileItem) {
        String createdByEmail = tileItem.getHeader().getCreatedBy().getId();
        if( !createdByEmail.equals( feedUtil.getCurrentUserId() ) ){
            throw new IllegalArgumentException(
                    String.format("tile user %s not same as logged in user %s , can not update url for tileId %s",
                            createdByEmail, feedUtil.getCurrentUserId(), tileItem.getHeader().getTileId() ) );
        }
    }

    /**
     * Field-level fan-out: writes updatedFields under each buddy's feed copy, with buddies taken
     * from the tile header. Comments, replies, non-BUDDY tiles and an empty list add nothing.
     */
    private void populateRefMapWithBuddiesFeedRef(TileItem tileItem, Map<String, Object> refValueMap, Map<String, Object> updatedFields) {
        String tileId = tileItem.getHeader().getTileId();

        if(isCommentOrReply(tileItem)) {
            return;
        }

        if( !isBuddyAccessType(tileItem)){
            return;
        }

        for( String email : feedUtil.getBuddiesList(tileItem)){
            addToRefValueMap(refValueMap, getFeedTilePath(email , tileId),updatedFields);
        }
    }

    /**
     * Same selection as the field overload, but writes the whole tile to each buddy feed.
     */
    private void populateRefMapWithBuddiesFeedRef(TileItem tileItem, Map<String, Object> refValueMap) {
        String tileId = tileItem.getHeader().getTileId();

        if(isCommentOrReply(tileItem)) {
            return;
        }

        if( !isBuddyAccessType(tileItem)){
            return;
        }

        for( String email : feedUtil.getBuddiesList(tileItem)){
            addToRefValueMap(refValueMap, getFeedTilePath(email , tileId),tileItem);
        }
    }

    private boolean isBuddyAccessType(TileItem tileItem) {
        return AccessType.BUDDY.equals( tileItem.getHeader().getAccessType());
    }

    private boolean isCommentOrReply(TileItem tileItem) {
        CreatedAs createdAs = tileItem.getHeader().getCreatedAs();
        return CreatedAs.REPLY.equals(createdAs) || CreatedAs.COMMENT.equals(createdAs);
    }

    /**
     * Throws IllegalStateException when no user is logged in, since the id is then null.
     */
    private String getEncodedCurrentUserId() {
        return feedUtil.getEncodedId( feedUtil.getCurrentUserId());
    }

    /**
     * Builds a TEXT tile with the given createdAs and with parentId set to the commented item's
     * id; its own tile id is read from the built header.
     */
    private TileItem getCommentOrReplyTextTIle(TileItem tileItem, String commentOrReply, CreatedAs createdAs) {

        TileData tileData = new TileData();

        tileData.setText(commentOrReply);

        return TileBuilder.builder()
                .withTileTypeAndData(TileType.TEXT, tileData)
                .withCreatedAs(createdAs)
                .withParentId(tileItem.getHeader().getTileId())
                .buildWithEmptySocialInfo();
    }

    /**
     * IMAGE and VIDEO both store the link in tileData/url; every other type throws.
     */
    private String getMediaUrlField(TileItem tileItem) {

        TileType tileType = tileItem.getHeader().getTileType();

        switch (tileType){
            case IMAGE:return "url";
            case VIDEO:return "url";
            default:
                throw new IllegalArgumentException("Media Url not applicable for tileType :: " + tileType);
        }
    }

    /**
     * Joins parts with '/' and no trailing separator: ("social","reactions","userReactionMap","x")
     * gives social/reactions/userReactionMap/x, and no parts give an empty string.
     */
    private String getPath(String... paths) {
        String fb_separator = "/";
        int len = 0;
        StringBuilder path = new StringBuilder();
        for (String st : paths) {
            len++;
            path.append(st);
            if (len < paths.length)
                path.append(fb_separator);
        }
        return path.toString();
    }

}
