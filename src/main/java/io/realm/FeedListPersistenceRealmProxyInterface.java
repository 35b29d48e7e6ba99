/*
 * Getter and setter pairs for a String id, a RealmList of String feedList, and a long lastUpdated.
 */
package io.realm;

public interface FeedListPersistenceRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public RealmList<String> realmGet$feedList();
    public void realmSet$feedList(RealmList<String> value);
    public long realmGet$lastUpdated();
    public void realmSet$lastUpdated(long value);
}
