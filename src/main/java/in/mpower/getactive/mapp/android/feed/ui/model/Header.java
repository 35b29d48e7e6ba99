/*
 * Holds the metadata of a feed tile (identity, creator, access, pinning, scores, sync status and
 * timestamps) as a Firebase-mapped bean that ignores unknown database fields. isValid decides
 * whether a tile is usable: it requires the core fields, then, through
 * validateIfFileUploadNotCompleteForCurrentUser, hides tiles with an unfinished upload from
 * everyone but their creator. For the creator it also sets relscore. isPinnedPost and the
 * ownership check read the clock and FeedUtil's current user at call time, so their results can
 * change between calls on an unchanged header.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

import com.google.firebase.database.IgnoreExtraProperties;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.feed.firebase.enums.AccessType;
import in.mpower.getactive.mapp.android.feed.firebase.enums.CreatedAs;
import in.mpower.getactive.mapp.android.feed.firebase.enums.TileType;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@IgnoreExtraProperties
public class Header implements Serializable {

    /**
     * These strings equal the names of the buddies, accessType, updatedAt and syncStatus fields
     * below.
     */
    public static final String BUDDIES_KEY_NAME = "buddies";
    public static final String ACCESS_TYPE_KEY_NAME = "accessType";
    public static final String UPDATED_AT_KEY_NAME = "updatedAt";

    public static final String SYNC_STATUS_KEY_NAME = "syncStatus";

    private String accessTarget;
    private String feedId;
    private CreatedAs createdAs;
    private AccessType accessType;
    private long createdAt;
    private User createdBy;
    private String creatorType;
    private boolean deleted;
    private int pinOrder;
    private long expiry = 0;
    private boolean pinned;
    /**
     * Stays 0 unless set; isPinnedPost treats 0 as not pinned even when pinned is true.
     */
    private long pinExpireTime = 0;
    private int relevanceScore;
    /**
     * Overwritten with createdAt when the current user's own upload is still pending.
     */
    private long relscore;
    private String tileId;
    private TileType tileType;
    private long updatedAt;
    private String parentId;
    /**
     * Defaults to 0, the value of TileItem.UPLOAD_NOT_DONE_STATUS, so a header whose data never
     * sets this field counts as an unfinished upload and passes validation only for its creator.
     */
    private int syncStatus = 0;
    private List<String> buddies;
    private String category;
    /**
     * Stays "1.0" unless the data or setVersion supplies another value.
     */
    private String version = "1.0";

    public void setAccessTarget(String accessTarget) {
        this.accessTarget = accessTarget;
    }

    public void setAccessType(AccessType accessType) {
        this.accessType = accessType;
    }

    public void setBuddies(List<String> buddies) {
        this.buddies = buddies;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCreatedAs(CreatedAs createdAs) {
        this.createdAs = createdAs;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatorType(String creatorType) {
        this.creatorType = creatorType;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setPinExpireTime(long pinExpireTime) {
        this.pinExpireTime = pinExpireTime;
    }

    public void setPinOrder(int pinOrder) {
        this.pinOrder = pinOrder;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setRelevanceScore(int relevanceScore) {
        this.relevanceScore = relevanceScore;
    }

    public void setRelscore(long relscore) {
        this.relscore = relscore;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public void setTileId(String tileId) {
        this.tileId = tileId;
    }

    public void setTileType(TileType tileType) {
        this.tileType = tileType;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setVersion(String version){
        this.version = version;
    }

    public String getAccessTarget() {
        return accessTarget;
    }

    public String getFeedId() {
        return feedId;
    }

    public CreatedAs getCreatedAs() {
        return createdAs;
    }

    public AccessType getAccessType() {
        return accessType;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public String getCreatorType() {
        return creatorType;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public int getPinOrder() {
        return pinOrder;
    }

    public long getExpiry() {
        return expiry;
    }

    public boolean isPinned() {
        return pinned;
    }

    public long getPinExpireTime() {
        return pinExpireTime;
    }

    public int getRelevanceScore() {
        return relevanceScore;
    }

    public long getRelscore() {
        return relscore;
    }

    public String getTileId() {
        return tileId;
    }

    public TileType getTileType() {
        return tileType;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getParentId() {
        return parentId;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public List<String> getBuddies() {
        return buddies;
    }

    public String getCategory() {return category;}

    public String getVersion(){return version;}



    /**
     * Leaves out feedId, parentId, pinExpireTime, syncStatus, buddies, category and version.
     */
    @Override
    public String toString() {
        return "Header{" +
                "accessTarget='" + accessTarget + '\'' +
                ", accessType='" + accessType + '\'' +
                ", createdAs='" + createdAs + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", createdBy=" + createdBy +
                ", creatorType='" + creatorType + '\'' +
                ", deleted=" + deleted +
                ", pinOrder=" + pinOrder +
                ", expiry='" + expiry + '\'' +
                ", pinned=" + pinned +
                ", relevanceScore=" + relevanceScore +
                ", relscore=" + relscore +
                ", tileId='" + tileId + '\'' +
                ", tileType='" + tileType + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                '}';
    }

    /**
     * Requires a valid tileId and accessTarget, non-null tileType, creatorType, createdBy,
     * createdAs and accessType, and non-zero createdAt and updatedAt; feedId, parentId, pin
     * fields, scores and buddies are not checked. The && chain short-circuits, so the final check,
     * which may change relscore, runs only after every other field passes and createdBy is known
     * to be non-null.
     */
    public boolean isValid(){
        return Assert.isValid(tileId) && tileType != null && updatedAt != 0 && creatorType != null  && createdBy != null
                && createdAt != 0 && createdAs != null && accessType != null && Assert.isValid(accessTarget) && validateIfFileUploadNotCompleteForCurrentUser() ;
    }

    /**
     * Returns true unless syncStatus equals UPLOAD_NOT_DONE_STATUS. In that case only the creator
     * gets true, and their relscore is set from createdAt, e.g. createdAt 5000 leaves relscore
     * 5000.
     */
    public boolean validateIfFileUploadNotCompleteForCurrentUser() {
        if(syncStatus == TileItem.UPLOAD_NOT_DONE_STATUS){
            // upload not complete yet: only the creator may see this tile
            if(checkIfTileCreatedByCurrentUser()) {
                relscore = createdAt;
                return true;
            } else {
                return  false;
            }
        }
        return true; // this is not uploadable content or already uploaded so validation will always be true
    }

    /**
     * Reads the clock on every call, so a pinned tile stops qualifying once pinExpireTime passes,
     * with no field changing; an expiry equal to now already fails.
     */
    public boolean isPinnedPost() {
        long now = new Date().getTime();
        //check if pinned only available in pinned and as well as pinexpiretime must be non zero and should be a future time than current time
        return pinned && pinExpireTime != 0 && pinExpireTime > now;
    }

    /**
     * Compares the ids of FeedUtil's current user and createdBy, giving false when there is no
     * current user; createdBy must be non-null, which isValid ensures before reaching here.
     */
    public boolean checkIfTileCreatedByCurrentUser() {
        User user = FeedUtil.getDefaultInstance().getCurrentUser();
        return (user != null && user.getId().equals(createdBy.getId()));
    }


}
