/*
 * A Realm model for one user, holding id, name, image URL, user type and an encoded id, all as
 * Strings. from and toUser convert to and from User by copying same-named fields with
 * ObjectUtils.copyFields, and equalsTo compares them with ObjectUtils.isEqualByCommonFields.
 * TribePersistence holds these objects as creator and updater and in its owner and member lists.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

import in.mpower.getactive.mapp.android.common.utils.ObjectUtils;

import io.realm.RealmObject;
import io.realm.UserPersistanceRealmProxyInterface;
import io.realm.annotations.RealmClass;
import io.realm.internal.RealmObjectProxy;

@RealmClass
public class UserPersistance extends RealmObject implements UserPersistanceRealmProxyInterface {

    /**
     * No field is a primary key, so Realm allows several rows with the same id.
     */
    private String id;
    private String name;
    private String imageUrl;
    private String userType;
    private String encodedId;

    /**
     * A Realm proxy subclass gets its object context injected here; plain instances skip this
     * step.
     */
    public UserPersistance() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getId() {
        return realmGet$id();
    }

    public String getImageUrl() {
        return realmGet$imageUrl();
    }

    public String getName() {
        return realmGet$name();
    }

    public String getUserType() {
        return realmGet$userType();
    }

    public String getEncodedId() {
        return realmGet$encodedId();
    }

    public static UserPersistance from(User user) {
        UserPersistance persistance = new UserPersistance();
        ObjectUtils.copyFields(user, persistance, true);
        return persistance;
    }

    public User toUser() {
        User user = new User();
        ObjectUtils.copyFields(this, user, true);
        return user;
    }

    /**
     * Compares field by field, unlike TribePersistence.membersEquals, which looks only at ids.
     */
    public boolean equalsTo(User user) {
        return ObjectUtils.isEqualByCommonFields(this, user, true);
    }

    /**
     * Plain field accessors required by UserPersistanceRealmProxyInterface; the public getters
     * call them.
     */
    @Override
    public String realmGet$encodedId() {
        return encodedId;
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
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$userType() {
        return userType;
    }

    @Override
    public void realmSet$encodedId(String encodedId) {
        this.encodedId = encodedId;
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
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$userType(String userType) {
        this.userType = userType;
    }
}
