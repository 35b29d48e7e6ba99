/*
 * Builds a new feed TileItem from chained setters and fills any gaps with defaults from FeedUtil.
 * A caller sets fields with the with methods or copyFrom, then calls buildWithEmptySocialInfo.
 * That call checks the required fields, writes defaults into the builder's own fields, copies
 * everything into a Header, and attaches the tile data and an empty Social. The defaults depend on
 * each other: the creator is resolved before the buddies and access target, and the access target
 * before the feed id. Defaults are stored back into the fields, so building twice from one builder
 * repeats the same tile id and timestamps.
 */
package in.mpower.getactive.mapp.android.feed.ui.offline;

import in.mpower.getactive.mapp.android.feed.firebase.enums.AccessType;
import in.mpower.getactive.mapp.android.feed.firebase.enums.CreatedAs;
import in.mpower.getactive.mapp.android.feed.firebase.enums.TileType;
import in.mpower.getactive.mapp.android.feed.ui.model.Header;
import in.mpower.getactive.mapp.android.feed.ui.model.Social;
import in.mpower.getactive.mapp.android.feed.ui.model.TileData;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.model.User;

import java.util.List;

public class TileBuilder {

    public static final String USER_CREATOR_TYPE = "USER";

    public static final int DEFAULT_RELEVANCE_SCORE = 0;

    /**
     * Supplies generated tile ids, the current user, buddies, the clock and id encoding, and is
     * fixed once the builder is created.
     */
    private final FeedUtil feedUtil;
    private TileType tileType;
    private CreatedAs createdAs;
    private String tileId;
    private String parentId;
    private TileData tileData;
    private User createdBy;
    private String accessTarget;
    private AccessType accessType;
    private List<String> accessTargetList;
    private Long createdAt;
    private Long updatedAt;
    /**
     * Boxed so that null means unset; only in that case does populateDefaultValues pick 0 or 1.
     */
    private Integer syncStatus;
    private List<String> buddies;
    private String feedId;

    {
        // By default a tile is buddy-visible and created as a plain tile, so validation asks for
        // neither an access target nor a feed id.
        accessType = AccessType.BUDDY;
        createdAs = CreatedAs.TILE;
        feedUtil = FeedUtil.getDefaultInstance();
    }


    public static TileBuilder builder() {
        return new TileBuilder();
    }


    public TileBuilder withTileId(String tileId) {
        this.tileId = tileId;
        return this;
    }

    /**
     * Derives a tile from an existing one. The source tile's id becomes this tile's parentId,
     * which satisfies the parent check for COMMENT or REPLY. Access type, creator and feed id are
     * not taken over.
     */
    public TileBuilder copyFrom(TileItem tileItem) {
        this.withTileTypeAndData(tileItem.getHeader().getTileType(), newInstance(tileItem.getTileData()));
        this.withAccessTarget(tileItem.getHeader().getAccessTarget());
        this.withSyncStatus(tileItem.getHeader().getSyncStatus());
        this.withParentId(tileItem.getHeader().getTileId());
        return this;
    }

    /**
     * Copies nine data fields into a fresh TileData, so setters called on the built tile's data do
     * not change the source object.
     */
    private TileData newInstance(TileData tileData) {
        TileData newInstance = new TileData();
        newInstance.setText(tileData.getText());
        newInstance.setLinkDescription(tileData.getLinkDescription());
        newInstance.setLinkImageUrl(tileData.getLinkImageUrl());
        newInstance.setLinkTitle(tileData.getLinkTitle());
        newInstance.setLocation(tileData.getLocation());
        newInstance.setPreview(tileData.getPreview());

        newInstance.setProvider(tileData.getProvider());
        newInstance.setTitle(tileData.getTitle());
        newInstance.setUrl(tileData.getUrl());

        return newInstance;
    }


    public TileBuilder withTileTypeAndData(TileType type, TileData tileData) {
        this.tileType = type;
        this.tileData = tileData;
        return this;
    }

    public TileBuilder withAccessType(AccessType type) {
        this.accessType = type;
        return this;
    }

    public TileBuilder withAccessTarget(String accessTarget) {
        this.accessTarget = accessTarget;
        return this;
    }

    public TileBuilder withAccessTarget(List<String> accessTarget) {
        this.accessTargetList = accessTarget;
        return this;
    }

    public TileBuilder withSyncStatus(int status) {
        this.syncStatus = status;
        return this;
    }

    public TileBuilder withCreatedAs(CreatedAs createdAs) {
        this.createdAs = createdAs;
        return this;
    }

    public TileBuilder withParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public TileBuilder withCreatedBy(User creator) {
        this.createdBy = creator;
        return this;
    }


    public TileBuilder withCreatedAt(long createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public TileBuilder withUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
        return this;
    }

    public TileBuilder withBuddies(List<String> buddies) {
        this.buddies = buddies;
        return this;
    }

    public TileBuilder withFeedId(String id) {
        this.feedId = id;
        return this;
    }


    /**
     * Validation runs before defaults are filled. Under BUDDY or USER access, a missing access
     * target or feed id passes here and is derived later from the creator.
     */
    public TileItem buildWithEmptySocialInfo() {
        validateData();
        final TileItem build = new TileItem();
        Header header = buildHeader();
        build.setTileData(tileData);
        build.setHeader(header);
        build.setSocial(new Social());
        return build;

    }

    /**
     * For access types other than BUDDY and USER, the access target and feed id must be given. For
     * COMMENT or REPLY, a parentId that is null, empty or only whitespace is rejected.
     */
    private void validateData() {
        if (tileType == null) {
            throw new IllegalArgumentException("tileType can not be null ");
        }
        if (tileData == null) {
            throw new IllegalArgumentException("tileData can not be null ");
        }
        if (!isBuddyOrUserType() &&
                accessTarget == null) {
            throw new IllegalArgumentException("accessTarget can not be null for accessType " + accessType);
        }

        if (!isBuddyOrUserType() &&
                feedId == null) {
            throw new IllegalArgumentException("feedId can not be null for accessType " + accessType);
        }


        if ((CreatedAs.COMMENT.equals(createdAs) || CreatedAs.REPLY.equals(createdAs)) && !isValidString(parentId)) {
            throw new IllegalArgumentException("parentId is null for tileType :: " + tileType);
        }

    }

    /**
     * Defaults are filled first because the header copies the fields they set.
     */
    private Header buildHeader() {
        populateDefaultValues();
        final Header header = new Header();
        header.setTileId(tileId);
        header.setCreatorType(USER_CREATOR_TYPE);
        header.setCreatedBy(createdBy);
        header.setCreatedAs(createdAs);
        header.setAccessType(accessType);
        header.setAccessTarget(accessTarget);
        header.setCreatedAt(createdAt);
        header.setUpdatedAt(updatedAt);
        header.setTileType(tileType);
        header.setRelevanceScore(DEFAULT_RELEVANCE_SCORE);
        header.setParentId(parentId);
        header.setDeleted(false);
        header.setBuddies(buddies);
        header.setSyncStatus(syncStatus);
        header.setFeedId(feedId);
        return header;
    }

    /**
     * tileType is already known to be non-null for id generation, and createdBy must be set before
     * its id is read. Example: under BUDDY access with nothing else set, the creator becomes the
     * current user and buddies the current user's list. accessTarget becomes the creator's id, and
     * feedId its encoded form.
     */
    private void populateDefaultValues() {
        if (tileId == null) {
            tileId = feedUtil.getTileId(tileType);
        }
        if (createdBy == null) {
            createdBy = feedUtil.getCurrentUser();
        }
        // Only for BUDDY access with no list given; for a creator other than the current user, the
        // list stays as passed, possibly null.
        if (isEmpty(buddies) && AccessType.BUDDY.equals(accessType)) {
            if (createdBy.getId().equals(feedUtil.getCurrentUserId())) {
                // buddy list is only filled in when the current user owns the tile
                buddies = feedUtil.getBuddiesListForCurrentUser();
            }
        }
        // Each timestamp reads the clock on its own, so the two values can differ.
        if (createdAt == null) {
            createdAt = feedUtil.getCurrTimeMillis();
        }
        if (updatedAt == null) {
            updatedAt = feedUtil.getCurrTimeMillis();
        }
        if (accessTarget == null && isBuddyOrUserType()) {
            accessTarget = createdBy.getId();
        }
        if (feedId == null && isBuddyOrUserType()) {
            feedId = feedUtil.getEncodedId(accessTarget);
        }
        // Example: an IMAGE or VIDEO tile with no status gets 0, any other type gets 1, and an
        // explicitly set status is kept.
        if (syncStatus == null) {
            // media tiles stay unsynced until their upload finishes
            syncStatus = isMediaUploadTile() ? 0 : 1;
        }

    }

    private boolean isMediaUploadTile() {
        return tileType == TileType.IMAGE || tileType == TileType.VIDEO;
    }

    private boolean isEmpty(List<?> values) {
        return values == null || values.isEmpty();
    }

    /**
     * Null, empty and whitespace-only strings count as invalid.
     */
    private boolean isValidString(String value) {
        return value != null && !value.trim().isEmpty();
    }


    private boolean isBuddyOrUserType() {
        return AccessType.BUDDY.equals(accessType) || AccessType.USER.equals(accessType);
    }

}
