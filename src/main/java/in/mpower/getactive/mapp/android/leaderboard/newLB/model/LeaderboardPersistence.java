/*
 * Stores leaderboard rows in the data.lb.realm database. Rows are grouped by a type string and a
 * when string and ordered by rank. toLeaderboardPersistent turns a LeaderboardEntry into a row
 * with a composite primary key, and save and delete pass the row to RealmObjectBase with the same
 * configuration. The static get reads a rank range for one type and period.
 * deleteLBEntryWithSameRank removes a different user's row at a given rank, so that a newly saved
 * row can take that rank.
 */
package in.mpower.getactive.mapp.android.leaderboard.newLB.model;

import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.leaderboard.newLB.di.LBRealmModule;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;
import io.realm.Sort;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

import java.util.List;

import lombok.NonNull;

@RealmClass
public class LeaderboardPersistence implements RealmModel {

    /**
     * Set once from LBRealmModule when the class loads. getRealmInstance, get and
     * deleteLBEntryWithSameRank all open their Realm with it.
     */
    private static RealmConfiguration realmConfig = LBRealmModule.getRealmConfig();
    private String type;
    private String when;

    //id_type_when is the combination of id, type & when values.
    @PrimaryKey
    @Required
    private String id_type_when;

    @Index
    private int rank;
    private String id;
    private String name;
    private String image;
    private String imageURL;
    private long steps;
    private long distance;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId_type_when(String id_type_when) {
        this.id_type_when = id_type_when;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setSteps(long steps) {
        this.steps = steps;
    }

    public void setType(String typeStr) {
        this.type = typeStr;
    }

    public void setWhen(String when) {
        this.when = when;
    }

    public LeaderboardPersistence() {
    }

    public String getId_type_when() {
        return id_type_when;
    }

    public int getRank() {
        return rank;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getWhen() {
        return when;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getImageURL() {
        return imageURL;
    }

    public long getSteps() {
        return steps;
    }

    public long getDistance() {
        return distance;
    }

    /**
     * Each call asks Realm for an instance of the configuration above. The caller is responsible
     * for closing it.
     */
    public static Realm getRealmInstance() {
        return Realm.getInstance(realmConfig);
    }

    /**
     * The rank range is half-open: fromRank 10 and toRank 20 matches ranks 10 through 19, in
     * ascending order, for the given type and when. If toRank is not greater than fromRank,
     * nothing matches. The results come back through RealmObjectBase.copyList together with the
     * Realm they were read from.
     */
    public static List<LeaderboardPersistence> get(String type, String when, int fromRank, int toRank) {
        Realm realm = getRealmInstance();
        List<LeaderboardPersistence> rlst = realm.where(LeaderboardPersistence.class)
                .equalTo("type", type)
                .equalTo("when", when)
                .greaterThanOrEqualTo("rank", fromRank)
                .lessThan("rank", toRank)
                .sort("rank", Sort.ASCENDING)
                .findAll();
        return RealmObjectBase.copyList(rlst, realm);
    }

    /**
     * Finds the first row of the same type and period that holds this rank under a different id,
     * and deletes it. At most one row is removed per call. If no such row exists, nothing changes.
     * The Realm opened here is closed before the method returns.
     */
    public static void deleteLBEntryWithSameRank(String type, String when, String id, int rank) {

        Realm realm = getRealmInstance();
        LeaderboardPersistence lbe = null;

        lbe = realm.where(LeaderboardPersistence.class)
                .equalTo("type", type)
                .equalTo("when", when)
                .notEqualTo("id", id)
                .equalTo("rank", rank)
                .findFirst();
        if (lbe != null) {
            lbe.delete();
        }
        realm.close();

    }

    public void save() {
        RealmObjectBase.save(this, LBRealmModule.getRealmConfig());
    }

    public boolean delete() {
        return RealmObjectBase.delete(this, LBRealmModule.getRealmConfig());
    }

    /**
     * Builds the key by joining id, type and period with underscores. For example, id abc, type G
     * and period W give abc_G_W, so one user gets one key for each type and period pair. Lombok
     * throws NullPointerException if entry, lbType or when is null.
     */
    public static LeaderboardPersistence toLeaderboardPersistent(@NonNull LeaderboardEntry entry,
                                                                 @NonNull String lbType,
                                                                 @NonNull String when) {
        LeaderboardPersistence lbp = new LeaderboardPersistence();
        lbp.setId_type_when(entry.getId() + "_" + lbType + "_" + when);
        lbp.setType(lbType);
        lbp.setWhen(when);
        lbp.setId(entry.getId());
        lbp.setName(entry.getName());
        lbp.setDistance(entry.getDistance());
        lbp.setRank(entry.getRank());
        lbp.setImage(entry.getImage());
        lbp.setImageURL(entry.getImageURL());
        lbp.setSteps(entry.getSteps());
        return lbp;
    }
}
