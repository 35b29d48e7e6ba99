/*
 * Declares a get and set pair, in the realmGet$/realmSet$ form, for each field of a persisted user
 * record. The fields are the id, name, image URL, user type and encoded id.
 */
package io.realm;

/**
 * Five String fields, each of which can be null.
 */
public interface UserPersistanceRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$imageUrl();
    public void realmSet$imageUrl(String value);
    public String realmGet$userType();
    public void realmSet$userType(String value);
    public String realmGet$encodedId();
    public void realmSet$encodedId(String value);
}
