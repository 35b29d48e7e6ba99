/*
 * Holds slot data for a check-up: available dates, slot lists keyed by string, slot duration,
 * city, a parameter map, lab responses, and the main and additional test lists.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SlotResponse {
    private Map<String, List<String>> paramMap;
    private String slotDuration;
    private String city;
    private List<String> dates = new ArrayList<>();
    private Map<String, List<SlotObject>> slots;

    private List<TestProfileDetail> tests = new ArrayList<>();

    /**
     * Returns the stored list when Assert.isNonEmpty accepts it, and otherwise a new empty list.
     * This gives callers a non-null list, but anything added to that fallback list is not kept.
     */
    public List<TestProfileDetail> getAdditionalTests() {
        return (Assert.isNonEmpty(additionalTests) ? additionalTests : new ArrayList<>());
    }

    private List<TestProfileDetail> additionalTests = new ArrayList<>();

    public List<LabResponse> getLabResponseList() {
        return labResponseList;
    }

    private List<LabResponse> labResponseList = new ArrayList<>();

    public List<String> getDates() {
        return dates;
    }

    public Map<String, List<SlotObject>> getSlots() {
        return slots;
    }

    public String getSlotDuration() {
        return slotDuration;
    }

    public String getCity() {
        return city;
    }

    public Map<String, List<String>> getParamMap() {
        return paramMap;
    }

    /**
     * Uses the same fallback as getAdditionalTests: the stored list when Assert.isNonEmpty accepts
     * it, else a fresh empty list.
     */
    public List<TestProfileDetail> getTests() {
        return Assert.isNonEmpty(tests) ? tests : new ArrayList<>();
    }
}
