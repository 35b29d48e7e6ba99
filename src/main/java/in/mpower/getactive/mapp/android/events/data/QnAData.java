/*
 * Read-only JSON-mapped record for one item of a QNA_TYPE, holding its ID, name, start and end
 * times and a survey ID. It exposes getters only and no setters.
 */
package in.mpower.getactive.mapp.android.events.data;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

public class QnAData extends JSONAdapter {

    /**
     * The ID is a nullable Long, so a missing ID reads as null, while both times default to -1.
     */
    private Long id = null;
    private QNA_TYPE type = null;
    private String name = null;
    private long startDate = -1;
    private long endDate = -1;
    private String surveyid = null;

    public Long getId() {
        return id;
    }

    public QNA_TYPE getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getSurveyid() {
        return surveyid;
    }

    @Override
    public boolean isValid() {
        return false;
    }
}
