/*
 * Stores chat expert categories in the chat Realm and turns them into Expert models for the chat
 * screens. toChatExpertPersistence builds a record from a server ExpertCategoryItem, keyed by an
 * id derived from its category. save writes the record through RealmObjectBase, and find, findAll
 * and delete read or remove records by that key. toExpert maps a stored record to an unassigned
 * Expert. Every storage call uses the one configuration from ChatRealmModule.
 */
package in.mpower.getactive.mapp.android.chat.newChat.realm;

import in.mpower.getactive.mapp.android.chat.newChat.ChatUtil;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ExpertCategory;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ExpertStatus;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ParticipantType;
import in.mpower.getactive.mapp.android.chat.newChat.models.Expert;
import in.mpower.getactive.mapp.android.chat.newChat.models.ExpertCategoryResponse;
import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.util.List;
import java.util.UUID;

@RealmClass
public class ChatExpertPersistence implements RealmModel {

    /**
     * Primary key; toChatExpertPersistence fills it from Expert.getExpertId(category), so records
     * for the same category share one key, and find and delete address them by it.
     */
    @PrimaryKey
    private String expertId;
    /**
     * Holds the name of an ExpertCategory constant; toExpert passes it to ExpertCategory.valueOf,
     * so a value that matches no constant throws IllegalArgumentException there.
     */
    private String expertCategory;
    private String image;
    private String name;
    private String expertise;
    private boolean ate;
    private boolean pte;

    public void setAte(boolean ate) {
        this.ate = ate;
    }

    public void setExpertCategory(String expertCategory) {
        this.expertCategory = expertCategory;
    }

    public void setExpertId(String expertId) {
        this.expertId = expertId;
    }

    public void setExpertise(String expertise) {
        this.expertise = expertise;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPte(boolean pte) {
        this.pte = pte;
    }

    public String getExpertId() {
        return expertId;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getExpertCategory() {
        return expertCategory;
    }

    public String getExpertise() {
        return expertise;
    }

    public boolean isPte() {
        return pte;
    }

    public boolean isAte() {
        return ate;
    }

    /**
     * Each call makes a new participant id from a masked random UUID, so two Experts built from
     * the same record get different ids. The name falls back to the category string when no name
     * was stored, and the status always starts as NOT_ASSIGNED.
     */
    public Expert toExpert() {
        final Expert expert = new Expert();
        expert.setParticipantId(ChatUtil.maskIt(UUID.randomUUID().toString()));
        expert.setName(name == null ? expertCategory : name);
        expert.setImage(image);
        expert.setParticipantType(ParticipantType.EXPERT);
        expert.setExpertCategory(ExpertCategory.valueOf(expertCategory));
        expert.setExpertise(expertise);
        expert.setExpertStatus(ExpertStatus.NOT_ASSIGNED);
        expert.setAte(ate);
        expert.setPte(pte);
        return expert;
    }

    public ChatExpertPersistence(String expertId) {
        this.expertId = expertId;
    }

    public ChatExpertPersistence() {
    }

    public void save() {
        RealmObjectBase.save(this, ChatRealmModule.getRealmConfig());
    }

    public static ChatExpertPersistence find(String expertId) {
        return RealmObjectBase.getByPrimaryKey(expertId, ChatExpertPersistence.class, ChatRealmModule.getRealmConfig());
    }

    public static List<ChatExpertPersistence> findAll() {
        Realm realmInstance = RealmObjectBase.getRealmInstance(ChatRealmModule.getRealmConfig());
        // copyFromRealm returns unmanaged copies, so the list can be read apart from the Realm
        // instance, and changes to it are not stored until save is called.
        return realmInstance.copyFromRealm(realmInstance.where(ChatExpertPersistence.class).findAll());
    }

    public static boolean delete(String expertId) {
        return RealmObjectBase.deleteByPrimaryKey(expertId, ChatExpertPersistence.class, ChatRealmModule.getRealmConfig());
    }

    /**
     * Maps one server category item field by field; the record is not stored until save is called
     * on it.
     */
    public static ChatExpertPersistence toChatExpertPersistence(ExpertCategoryResponse.ExpertCategoryItem expertCategoryItem) {
        final String expertId = Expert.getExpertId(expertCategoryItem.getCategory());
        final ChatExpertPersistence chatExpertPersistence = new ChatExpertPersistence(expertId);
        chatExpertPersistence.setImage(expertCategoryItem.getIcon());
        chatExpertPersistence.setName(expertCategoryItem.getName());
        chatExpertPersistence.setExpertCategory(expertCategoryItem.getCategory());
        chatExpertPersistence.setExpertise(expertCategoryItem.getExpertise());
        chatExpertPersistence.setAte(expertCategoryItem.isAte());
        chatExpertPersistence.setPte(expertCategoryItem.isPte());
        return chatExpertPersistence;
    }
}
