/*
 * Pairs a run id with a GroupRunEventDetails. Both can be passed together to the two-argument
 * constructor, or set one by one after the no-argument constructor, which leaves both null; the
 * getters hand back the stored values unchanged.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.viewmodel;

import in.mpower.getactive.mapp.android.events.runriot.model.GroupRunEventDetails;

public class RegisterData
{
    private String runId;
    private GroupRunEventDetails eventDetails;

    public void setEventDetails(GroupRunEventDetails eventDetails)
    {
        this.eventDetails = eventDetails;
    }

    public void setRunId(String runId)
    {
        this.runId = runId;
    }

    public RegisterData(String runId, GroupRunEventDetails eventDetails)
    {
        this.runId = runId;
        this.eventDetails = eventDetails;
    }

    public String getRunId()
    {

        return runId;
    }

    public GroupRunEventDetails getEventDetails()
    {
        return eventDetails;
    }

    public RegisterData()
    {
    }
}
