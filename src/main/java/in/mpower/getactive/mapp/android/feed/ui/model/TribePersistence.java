/*
 * A Realm model that stores one tribe per row, keyed by id. It keeps enum fields as Strings, the
 * member count as a primitive int, and owners, members, creator and updater as UserPersistance
 * objects. from and toTribe convert to and from Tribe by copying same-named fields with
 * ObjectUtils.copyFields, then handle the user lists, the count and the creator by hand. getAll
 * reads every row of the feed Realm for TribeListPersistence, and equalsTo is the change test its
 * hasChanged uses. Getters go through the realmGet$ and realmSet$ accessors, which a managed Realm
 * proxy overrides to read stored values.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.ObjectUtils;

import io.realm.RealmList;
import io.realm.RealmModel;
import io.realm.RealmResults;
import io.realm.TribePersistenceRealmProxyInterface;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RealmClass
public class TribePersistence implements RealmModel, TribePersistenceRealmProxyInterface {

    /**
     * Primary key; TribeListPersistence deletes a row before re-inserting the same id.
     */
    @PrimaryKey
    private String id;
    private String name;
    private String imageUrl;
    private String shortDesc;
    private String longDesc;
    private String readAccess;
    private String membershipStrategy;
    private boolean followingStatus;
    private String feedId;
    private String membershipStatus;
    /**
     * Primitive, so a null Tribe count is stored as 0.
     */
    private int memberCount;
    private long createdAt;
    private long updatedAt;
    private UserPersistance createdBy;
    private UserPersistance updatedBy;
    /**
     * Never null on objects built by the constructor; from and toTribe rely on this when adding to
     * or iterating the lists.
     */
    private RealmList<UserPersistance> owners;
    private RealmList<UserPersistance> members;

    /**
     * A Realm proxy subclass first gets its object context injected. Both lists are then set to
     * new unmanaged RealmLists.
     */
    public TribePersistence() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$owners(new RealmList<>());
        realmSet$members(new RealmList<>());
    }

    public String getId() {
        return realmGet$id();
    }

    public String getName() {
        return realmGet$name();
    }

    public String getImageUrl() {
        return realmGet$imageUrl();
    }

    public String getShortDesc() {
        return realmGet$shortDesc();
    }

    public String getLongDesc() {
        return realmGet$longDesc();
    }

    public RealmList<UserPersistance> getOwners() {
        return realmGet$owners();
    }

    public RealmList<UserPersistance> getMembers() {
        return realmGet$members();
    }

    public String getReadAccess() {
        return realmGet$readAccess();
    }

    public String getMembershipStrategy() {
        return realmGet$membershipStrategy();
    }

    public int getMemberCount() {
        return realmGet$memberCount();
    }

    public boolean isFollowingStatus() {
        return realmGet$followingStatus();
    }

    public String getFeedId() {
        return realmGet$feedId();
    }

    public String getMembershipStatus() {
        return realmGet$membershipStatus();
    }

    public UserPersistance getCreatedBy() {
        return realmGet$createdBy();
    }

    public long getCreatedAt() {
        return realmGet$createdAt();
    }

    public UserPersistance getUpdatedBy() {
        return realmGet$updatedBy();
    }

    public long getUpdatedAt() {
        return realmGet$updatedAt();
    }

    /**
     * Same-named fields are copied by ObjectUtils.copyFields. The user lists, the count and the creator are
     * then set explicitly. tribe.getMembers() must be non-null. Null or empty owners leave the
     * owner list empty.
     */
    public static TribePersistence from(Tribe tribe) {
        TribePersistence persistence = new TribePersistence();
        ObjectUtils.copyFields(tribe, persistence, true);
        for (User user : tribe.getMembers()) {
            // realmGet$members is non-null here because the constructor just created it.
            persistence.realmGet$members().add(UserPersistance.from(user));
        }
        if (tribe.getOwners() != null && tribe.getOwners().size() > 0) {
            for (User user : tribe.getOwners()) {
                persistence.getOwners().add(UserPersistance.from(user));
            }
        }
        // Skipped when null, which leaves the count at 0.
        if (tribe.getMemberCount() != null) {
            persistence.realmSet$memberCount(tribe.getMemberCount());
        }
        if (tribe.getCreatedBy() != null) {
            persistence.realmSet$createdBy(UserPersistance.from(tribe.getCreatedBy()));
        }
        return persistence;
    }

    public static List<TribePersistence> getAll() {
        // Runs the query through RealmObjectBase.executeStatement with the feed configuration and
        // returns what RealmObjectBase.copyList makes of the results.
        return RealmObjectBase.executeStatement(realm -> {
            RealmResults<TribePersistence> results = realm.where(TribePersistence.class).findAll();
            return RealmObjectBase.copyList(results, realm);
        }, FeedRealmModule.getRealmConfig());
    }

    /**
     * Rebuilds a Tribe: first the copied fields, then members and owners as new User lists, the
     * count boxed from int, and the creator when present. Owners come back as an empty list, never
     * null.
     */
    public Tribe toTribe() {
        Tribe tribe = new Tribe();
        ObjectUtils.copyFields(this, tribe, true);

        List<User> users = new ArrayList<>();
        for (UserPersistance temp : realmGet$members()) {
            User user = temp.toUser();
            users.add(user);
        }
        tribe.setMembers(users);

        List<User> owners = new ArrayList<>();
        if (realmGet$owners() != null && realmGet$owners().size() > 0) {
            for (UserPersistance temp : realmGet$owners()) {
                User user = temp.toUser();
                owners.add(user);
            }
        }
        // Always sets a count, so a tribe saved with a null count comes back with 0.
        tribe.setMemberCount(realmGet$memberCount());
        tribe.setOwners(owners);
        if (realmGet$createdBy() != null) {
            tribe.setCreatedBy(realmGet$createdBy().toUser());
        }
        return tribe;
    }

    /**
     * Saves this object through RealmObjectBase.save with the feed Realm configuration.
     */
    public void save() {
        RealmObjectBase.save(this, FeedRealmModule.getRealmConfig());
    }

    /**
     * True when the common fields match, the counts are equal, and the owner and member lists hold
     * the same ids. A null Tribe count never equals the stored int: stored 0 against null gives
     * false, so hasChanged sees that tribe as changed.
     */
    public boolean equalsTo(Tribe tribe) {
        return ObjectUtils.isEqualByCommonFields(this, tribe, true) &&
                new Integer(realmGet$memberCount()).equals(tribe.getMemberCount()) &&
                membersEquals(tribe.getOwners(), realmGet$owners()) &&
                membersEquals(tribe.getMembers(), realmGet$members());
    }

    /**
     * Compares by id only and ignores order. Null and empty count as equal, and differing sizes
     * fail. Then each stored id must appear among the users' ids. For example, users a,b against
     * stored b,a gives true, and users a,a,b against stored a,b,b also gives true, because the
     * sizes match and every stored id is in {a,b}.
     */
    private boolean membersEquals(List<User> users, RealmList<UserPersistance> persistances) {
        boolean usersEmpty = !Assert.isNonEmpty(users);
        boolean persistancesEmpty = !Assert.isNonEmpty(persistances);
        if (usersEmpty && persistancesEmpty) {
            return true;
        }
        if (usersEmpty || persistancesEmpty) {
            return false;
        }
        if (users.size() != persistances.size()) {
            return false;
        }
        Set<String> ids = new HashSet<>(users.size());
        for (User user : users) {
            ids.add(user.getId());
        }
        for (UserPersistance temp : persistances) {
            if (!ids.contains(temp.getId())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pairs one User with one UserPersistance, allowing nulls: both null match and one null does
     * not. Otherwise UserPersistance.equalsTo decides.
     */
    private boolean userEquals(User user, UserPersistance persistance) {
        if (user == null && persistance == null) {
            return true;
        }
        if (user == null || persistance == null) {
            return false;
        }
        return persistance.equalsTo(user);
    }

    /**
     * Plain field accessors required by TribePersistenceRealmProxyInterface; the public getters
     * call these instead of reading the fields directly.
     */
    @Override
    public long realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public UserPersistance realmGet$createdBy() {
        return createdBy;
    }

    @Override
    public String realmGet$feedId() {
        return feedId;
    }

    @Override
    public boolean realmGet$followingStatus() {
        return followingStatus;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$imageUrl() {
        return imageUrl;
    }

    @Override
    public String realmGet$longDesc() {
        return longDesc;
    }

    @Override
    public int realmGet$memberCount() {
        return memberCount;
    }

    @Override
    public RealmList<UserPersistance> realmGet$members() {
        return members;
    }

    @Override
    public String realmGet$membershipStatus() {
        return membershipStatus;
    }

    @Override
    public String realmGet$membershipStrategy() {
        return membershipStrategy;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public RealmList<UserPersistance> realmGet$owners() {
        return owners;
    }

    @Override
    public String realmGet$readAccess() {
        return readAccess;
    }

    @Override
    public String realmGet$shortDesc() {
        return shortDesc;
    }

    @Override
    public long realmGet$updatedAt() {
        return updatedAt;
    }

    @Override
    public UserPersistance realmGet$updatedBy() {
        return updatedBy;
    }

    @Override
    public void realmSet$createdAt(long createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public void realmSet$createdBy(UserPersistance createdBy) {
        this.createdBy = createdBy;
    }

    @Override
    public void realmSet$feedId(String feedId) {
        this.feedId = feedId;
    }

    @Override
    public void realmSet$followingStatus(boolean followingStatus) {
        this.followingStatus = followingStatus;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$imageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public void realmSet$longDesc(String longDesc) {
        this.longDesc = longDesc;
    }

    @Override
    public void realmSet$memberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    @Override
    public void realmSet$members(RealmList<UserPersistance> members) {
        this.members = members;
    }

    @Override
    public void realmSet$membershipStatus(String membershipStatus) {
        this.membershipStatus = membershipStatus;
    }

    @Override
    public void realmSet$membershipStrategy(String membershipStrategy) {
        this.membershipStrategy = membershipStrategy;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$owners(RealmList<UserPersistance> owners) {
        this.owners = owners;
    }

    @Override
    public void realmSet$readAccess(String readAccess) {
        this.readAccess = readAccess;
    }

    @Override
    public void realmSet$shortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    @Override
    public void realmSet$updatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public void realmSet$updatedBy(UserPersistance updatedBy) {
        this.updatedBy = updatedBy;
    }
}
