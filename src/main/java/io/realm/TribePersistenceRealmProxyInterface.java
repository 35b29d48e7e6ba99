/*
 * Declares a get and set pair, in the realmGet$/realmSet$ form, for every field of a persisted
 * tribe record. The record holds text fields, a following flag, counters, timestamps, and links to
 * user records.
 */
package io.realm;

import in.mpower.getactive.mapp.android.feed.ui.model.UserPersistance;

/**
 * Users are linked as UserPersistance rows; the member count is a primitive int.
 */
public interface TribePersistenceRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$imageUrl();
    public void realmSet$imageUrl(String value);
    public String realmGet$shortDesc();
    public void realmSet$shortDesc(String value);
    public String realmGet$longDesc();
    public void realmSet$longDesc(String value);
    public String realmGet$readAccess();
    public void realmSet$readAccess(String value);
    public String realmGet$membershipStrategy();
    public void realmSet$membershipStrategy(String value);
    /**
     * The following flag is a primitive boolean, so it cannot read as null, unlike the String
     * fields above it.
     */
    public boolean realmGet$followingStatus();
    public void realmSet$followingStatus(boolean value);
    public String realmGet$feedId();
    public void realmSet$feedId(String value);
    public String realmGet$membershipStatus();
    public void realmSet$membershipStatus(String value);
    public int realmGet$memberCount();
    public void realmSet$memberCount(int value);
    /**
     * Both timestamps are primitive longs, so neither can be null.
     */
    public long realmGet$createdAt();
    public void realmSet$createdAt(long value);
    public long realmGet$updatedAt();
    public void realmSet$updatedAt(long value);
    /**
     * The creator and the last updater are single links to user records; the owners and members
     * below are lists of such links.
     */
    public UserPersistance realmGet$createdBy();
    public void realmSet$createdBy(UserPersistance value);
    public UserPersistance realmGet$updatedBy();
    public void realmSet$updatedBy(UserPersistance value);
    /**
     * A RealmList holds the linked user rows themselves, so setting it replaces the whole list of
     * links.
     */
    public RealmList<UserPersistance> realmGet$owners();
    public void realmSet$owners(RealmList<UserPersistance> value);
    public RealmList<UserPersistance> realmGet$members();
    public void realmSet$members(RealmList<UserPersistance> value);
}
