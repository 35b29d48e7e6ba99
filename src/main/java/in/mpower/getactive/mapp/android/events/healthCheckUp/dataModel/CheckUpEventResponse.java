/*
 * Stores a health checkup event as a Realm object keyed by checkUpEventId. Lists, maps, the key
 * response and the current location are marked @Ignore, so Realm does not store them; each is
 * mirrored in a String column. updateBeforeSave writes those fields to JSON strings, and
 * updateAfterLoad parses the strings back, so the object fields only match the stored strings
 * after the matching call. Other helpers delete by primary key through the events Realm config,
 * record an order's status list, and derive test ids and parameter totals from tests.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.common.profile.LabelInfo;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.events.EventsRealmModule;
import in.mpower.getactive.mapp.android.events.healthCheckUp.KeyResponse;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Setter
public class CheckUpEventResponse extends RealmObject {

    @Getter
    private String name;
    @Getter
    private String description;
    @Getter
    private String start;
    @Getter
    private String end;
    @PrimaryKey
    @Getter
    private String checkUpEventId;
    @Getter
    private Long userOrderId;
    @Getter
    private String collectionTypesString;
    @Getter
    private String testsString;
    @Getter
    private String additionalTestsString;
    @Getter
    private String locationsString;
    @Getter
    private String userAutofillsString;
    @Getter
    private String orderStatusMapString;
    @Getter
    private String keyResponseString;
    @Getter
    private String currentLocationString;
    @Getter
    @Ignore
    private LabelInfo currentLocation;
    @Getter
    @Ignore
    private DisplayMessage instructions;
    @Getter
    @Ignore
    private Map<String, List<String>> paramMap;
    /**
     * feedBackMap, paramMap, instructions and hraData have no String column written in
     * updateBeforeSave, so they exist only on the in-memory object.
     */
    @Getter
    @Ignore
    private Map<BookingStatus, FeedBack> feedBackMap = new HashMap<>();
    @Getter
    @Ignore
    private List<CollectionType> collectionTypes;
    @Getter
    @Ignore
    private List<TestProfileDetail> tests = new ArrayList<>();
    @Getter
    @Ignore
    private List<TestProfileDetail> additionalTests;
    @Getter
    @Ignore
    private Map<CollectionType, List<LocationResponseObject>> locations;
    @Getter
    @Ignore
    private List<UserAutofill> userAutofills;
    @Getter
    @Ignore
    private Map<Long, OrderStatusList> orderStatusMap = new HashMap<>();
    @Getter
    @Ignore
    private KeyResponse keyResponse;
    @Getter
    @Ignore
    private HRAData hraData;

    public CheckUpEventResponse() {
    }

    /**
     * Serializes each in-memory field into its String column through JSONAdapter, for example
     * tests into testsString and orderStatusMap into orderStatusMapString.
     */
    private void updateBeforeSave() {
        collectionTypesString = JSONAdapter.toJSONSafe(collectionTypes);
        testsString = JSONAdapter.toJSONSafe(tests);
        additionalTestsString = JSONAdapter.toJSONSafe(additionalTests);
        locationsString = JSONAdapter.toJSONSafe(locations);
        userAutofillsString = JSONAdapter.toJSONSafe(userAutofills);
        orderStatusMapString = JSONAdapter.toJSONSafe(orderStatusMap);
        keyResponseString = JSONAdapter.toJSONSafe(keyResponse);
        currentLocationString = JSONAdapter.toJSONSafe(currentLocation);
    }

    /**
     * Reverses updateBeforeSave. Each anonymous TypeToken captures the full generic type, such as
     * Map<Long, OrderStatusList>, so Gson can rebuild the typed collection. The results replace
     * the initial empty values of tests and orderStatusMap.
     */
    private void updateAfterLoad() {
        collectionTypes = JSONAdapter.toObjectSafe(collectionTypesString, new TypeToken<List<CollectionType>>() {
        }.getType());
        tests = JSONAdapter.toObjectSafe(testsString, new TypeToken<List<TestProfileDetail>>() {
        }.getType());
        additionalTests = JSONAdapter.toObjectSafe(additionalTestsString, new TypeToken<List<TestProfileDetail>>() {
        }.getType());
        locations = JSONAdapter.toObjectSafe(locationsString, new TypeToken<Map<CollectionType, List<LocationResponseObject>>>() {
        }.getType());
        userAutofills = JSONAdapter.toObjectSafe(userAutofillsString, new TypeToken<List<UserAutofill>>() {
        }.getType());
        orderStatusMap = JSONAdapter.toObjectSafe(orderStatusMapString, new TypeToken<Map<Long, OrderStatusList>>() {
        }.getType());
        keyResponse = JSONAdapter.toObjectSafe(keyResponseString, KeyResponse.class);
        currentLocation = JSONAdapter.toObjectSafe(currentLocationString, LabelInfo.class);
    }

    /**
     * Collects test ids in list order, so tests with ids 4 and 9 give [4, 9]. While tests still
     * holds its initial empty list, the result is empty.
     */
    public List<Integer> getTestProfileIds() {
        List<Integer> ids = new ArrayList<>();
        for (TestProfileDetail testProfileDetail : tests) {
            ids.add(testProfileDetail.getTestId());
        }
        return ids;
    }

    public static CheckUpEventResponse get(String checkUpEventId){
        CheckUpEventResponse response = RealmObjectBase.getByPrimaryKey(checkUpEventId , CheckUpEventResponse.class, EventsRealmModule.getRealmConfig());
        if(response !=null)response.delete();
        return null;
    }

    /**
     * Deletes by id without loading the object first, using the same events Realm config as the
     * instance method.
     */
    public static void delete(final String checkUpEventId) {
        RealmObjectBase.deleteByPrimaryKey(checkUpEventId ,CheckUpEventResponse.class, EventsRealmModule.getRealmConfig());
    }

    /**
     * Deletes the stored row whose primary key equals this object's checkUpEventId.
     */
    public void delete() {
        RealmObjectBase.deleteByPrimaryKey(checkUpEventId, CheckUpEventResponse.class, EventsRealmModule.getRealmConfig());
    }

    /**
     * Takes the order id from the response's status list and stores that list under the id. A
     * second update with the same order id replaces the earlier entry.
     */
    public void update(OrderResponse response) {
        userOrderId = response.getStatusList().getOrderId();
        orderStatusMap.put(userOrderId, response.getStatusList());
    }

    /**
     * Adds up the sizes of each test's params. Two tests with 3 and 5 params give 8. The result is
     * 0 when the Assert.isNonEmpty check on tests fails.
     */
    public int getTotalParams() {
        int total = 0;
        if (Assert.isNonEmpty(tests)) {
            for (TestProfileDetail test : tests) {
                total += test.getParams().size();
            }
        }
        return total;
    }

}
