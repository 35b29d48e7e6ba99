/*
 * A mutable, Serializable model of a tribe as the feed UI uses it: descriptive text, owner and
 * member users, access and membership enums, follow state and audit fields. TribePersistence.from
 * reads it to build a Realm row, and TribePersistence.toTribe fills a no-argument instance back,
 * relying on ObjectUtils.copyFields for same-named fields. TribeListPersistence sorts cached
 * tribes into joined and other lists using isFollowingStatus and getMembershipStatus. isAdmin is
 * the only method with logic: it checks the signed-in profile against the owner list.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;

import java.io.Serializable;
import java.util.List;

public class Tribe implements Serializable{
    /**
     * TribePersistence has no matching field, so this flag is not cached, and a tribe rebuilt by
     * toTribe starts with false.
     */
    private boolean isSelected;
    private String id;
    private String name;
    private String imageUrl;
    private String shortDesc;
    private String longDesc;
    /**
     * Read by isAdmin; TribePersistence.from treats null or empty as having no owners.
     */
    private List<User> owners;
    private List<User> members;
    private TribeReadAccess readAccess;
    private MembershipStrategy membershipStrategy;
    /**
     * Boxed, so it may be null. TribePersistence.from then leaves its stored int at 0, and
     * TribePersistence.equalsTo treats a null count as different from any stored count.
     */
    private Integer memberCount;
    /**
     * When true, this places a cached tribe in the followingOrJoined list, whatever its membership
     * status.
     */
    private boolean followingStatus;
    private String feedId;
    /**
     * Any value other than NOT_JOINED, including null, also puts a cached tribe in
     * followingOrJoined.
     */
    private MembershipStatus membershipStatus;
    private User createdBy;
    private long createdAt;
    private User updatedBy;
    private long updatedAt;

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public void setFollowingStatus(boolean followingStatus) {
        this.followingStatus = followingStatus;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setLongDesc(String longDesc) {
        this.longDesc = longDesc;
    }

    public void setMemberCount(Integer memberCount) {
        this.memberCount = memberCount;
    }

    public void setMembers(List<User> members) {
        this.members = members;
    }

    public void setMembershipStatus(MembershipStatus membershipStatus) {
        this.membershipStatus = membershipStatus;
    }

    public void setMembershipStrategy(MembershipStrategy membershipStrategy) {
        this.membershipStrategy = membershipStrategy;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwners(List<User> owners) {
        this.owners = owners;
    }

    public void setReadAccess(TribeReadAccess readAccess) {
        this.readAccess = readAccess;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUpdatedBy(User updatedBy) {
        this.updatedBy = updatedBy;
    }

    /**
     * Takes every field in declaration order and stores each argument as given. Lists are kept by
     * reference, so later changes to a passed list show through getOwners and getMembers.
     */
    public Tribe(boolean isSelected, String id, String name, String imageUrl, String shortDesc, String longDesc, List<User> owners, List<User> members, TribeReadAccess readAccess, MembershipStrategy membershipStrategy, Integer memberCount, boolean followingStatus, String feedId, MembershipStatus membershipStatus, User createdBy, long createdAt, User updatedBy, long updatedAt) {
        this.isSelected = isSelected;
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.shortDesc = shortDesc;
        this.longDesc = longDesc;
        this.owners = owners;
        this.members = members;
        this.readAccess = readAccess;
        this.membershipStrategy = membershipStrategy;
        this.memberCount = memberCount;
        this.followingStatus = followingStatus;
        this.feedId = feedId;
        this.membershipStatus = membershipStatus;
        this.createdBy = createdBy;
        this.createdAt = createdAt;
        this.updatedBy = updatedBy;
        this.updatedAt = updatedAt;
    }

    /**
     * Used by TribePersistence.toTribe, which then fills fields through ObjectUtils.copyFields and
     * the setters.
     */
    public Tribe() {
    }

    public boolean isSelected() {
        return isSelected;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getLongDesc() {
        return longDesc;
    }

    public List<User> getOwners() {
        return owners;
    }

    public List<User> getMembers() {
        return members;
    }

    public TribeReadAccess getReadAccess() {
        return readAccess;
    }

    public MembershipStrategy getMembershipStrategy() {
        return membershipStrategy;
    }

    public Integer getMemberCount() {
        return memberCount;
    }

    public boolean isFollowingStatus() {
        return followingStatus;
    }

    public String getFeedId() {
        return feedId;
    }

    public MembershipStatus getMembershipStatus() {
        return membershipStatus;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public User getUpdatedBy() {
        return updatedBy;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }


    /**
     * TribePersistence keeps this field as a String of the same name.
     */
    public enum MembershipStrategy {
        DEFAULT_ACCEPTED,
        OWNER_CONTROLLED,
        INVITE_ONLY;
    }

    public enum TribeReadAccess {
        ALL,
        MEMBERS;
    }

    /**
     * TribeListPersistence.toTribeList keeps a NOT_JOINED tribe out of followingOrJoined unless
     * the tribe is followed.
     */
    public enum MembershipStatus {
        JOINED,
        REQUEST_SENT,
        RECEIVED_INVITATION,
        NOT_JOINED;
    }

    /**
     * Returns true when the current profile's personal-details id matches some owner's id,
     * ignoring case; for example, owner "AB1" matches profile "ab1". With no profile loaded, it
     * returns false before the owners are read.
     */
    public boolean isAdmin() {
        List<User> owners = getOwners();
        UserProfile data = ProfileDataManager.getInstance().getData(null);
        if (data == null) {
            return false;
        }
        // Stops at the first match; an empty owner list yields false.
        for (User user : owners) {
            if (user.getId().equalsIgnoreCase(data.getPersonalDetails().getId())) {
                return true;
            }
        }
        return false;
    }
}
