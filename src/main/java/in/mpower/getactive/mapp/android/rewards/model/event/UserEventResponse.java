/*
 * Stores and looks up a user's challenge events in the rewards Realm. Realm ignores the challenge
 * and userData objects, so save writes both as Gson JSON into string fields that Realm does
 * persist. The two getters parse those strings back when the in-memory object is absent, as on a
 * copy read from Realm. Rows are keyed by refId, and both the lookup and the delete match against
 * it.
 */
package in.mpower.getactive.mapp.android.rewards.model.event;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.rewards.local_persistance.RewardsRealmModule;
import in.mpower.getactive.mapp.android.rewards.model.challenge.ChallengeDetailResponse;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

@Getter
@Setter
public class UserEventResponse extends RealmObject {

    /**
     * Not persisted; it reaches storage only through challengeDataInStringFormat, which save
     * fills.
     */
    @Ignore
    @SerializedName("challenge")
    private ChallengeDetailResponse challenge;
    private String challengeDataInStringFormat;
    /**
     * Realm primary key; the lookup by challenge id and the delete below both match on this field.
     */
    @PrimaryKey
    private String refId;
    @Ignore
    @SerializedName("userData")
    private UserEventData userData;
    private String userDataInStringFormat;


    /**
     * Passes the challenge id as the refId key, so this finds an event only if it was stored with
     * refId equal to that challenge id. Lombok's NonNull makes a null argument throw
     * NullPointerException.
     */
    public static UserEventResponse getUserEventResponseByChallengeId(@NonNull String challengeId) {
        return RealmObjectBase.getByPrimaryKey(challengeId, UserEventResponse.class, RewardsRealmModule.getRealmConfig());
    }

    /**
     * Must run for every write. It fills both string fields from getChallenge and getUserData, and
     * those fall back to the stored strings, so re-saving an object read from Realm keeps its
     * data.
     */
    public static void save(@NonNull UserEventResponse userEventResponse) {
        userEventResponse.setChallengeDataInStringFormat(new Gson().toJson(userEventResponse.getChallenge()));
        userEventResponse.setUserDataInStringFormat(new Gson().toJson(userEventResponse.getUserData()));
        RealmObjectBase.save(userEventResponse, RewardsRealmModule.getRealmConfig());
    }

    /**
     * Finds the first row whose refId equals the given id and deletes it, all in one transaction.
     * With no match it does nothing, so calling it twice does no harm.
     */
    public static void deleteIfAvailable(@NonNull String stampId) {
        RealmObjectBase.executeTxn((realm) -> {
            UserEventResponse targetObject = realm.where(UserEventResponse.class)
                    .equalTo("refId", stampId)
                    .findFirst();

            if (targetObject != null) {
                // Delete the object if it exists
                targetObject.deleteFromRealm();
            }

            return null;
        }, RewardsRealmModule.getRealmConfig());
    }

    /**
     * Prefers the in-memory object, and otherwise parses a new copy from the JSON string on every
     * call. Edits to that copy are lost unless it is set back and saved.
     */
    public UserEventData getUserData() {
        if (userData != null) {
            return userData;
        }
        return new Gson().fromJson(userDataInStringFormat, UserEventData.class);
    }

    /**
     * Same fallback as getUserData, using the challenge JSON string; it replaces the getter Lombok
     * would otherwise generate.
     */
    public ChallengeDetailResponse getChallenge() {
        if (challenge != null) {
            return challenge;
        }
        return new Gson().fromJson(challengeDataInStringFormat, ChallengeDetailResponse.class);
    }
}
