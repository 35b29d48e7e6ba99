/*
 * Holds one run event as JSON-mapped data, with every date, the status and the distance kept as
 * strings, plus a list of RunLevel entries. Lombok's @Setter produces the setters for the outer
 * fields, while the getters are written out by hand. RunLevel uses @Data, which generates its
 * getters, setters, equals, hashCode and toString.
 */
package in.mpower.getactive.mapp.android.events.data;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.Setter;

public class RunRiotData extends JSONAdapter implements Serializable {

    /**
     * RunLevel is Serializable as well. Without it, Java serialization of a RunRiotData that holds
     * levels would throw NotSerializableException.
     */
    @Data
    public static class RunLevel implements Serializable {
        private String runId;
        private String name;
        /**
         * This distance is an int, while the outer class keeps its distance as a String.
         */
        private int distance;
    }

    @Setter
    private String id;
    @Setter
    private String labelCode;
    @Setter
    private String name;
    @Setter
    private String description;
    @Setter
    private String tickerDate;
    @Setter
    private String startDate;
    @Setter
    private String endDate;
    @Setter
    private String endDisplayDate;
    @Setter
    private String status;
    @Setter
    private String distance;
    @Setter
    private List<RunLevel> levels;

    public String getId() {
        return id;
    }

    public String getLabelCode() {
        return labelCode;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getTickerDate() {
        return tickerDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getEndDisplayDate() {
        return endDisplayDate;
    }

    public String getStatus() {
        return status;
    }

    public String getDistance() {
        return distance;
    }

    public List<RunLevel> getLevels() {
        return levels;
    }

    @Override
    public boolean isValid() {
        return true;
    }

}
