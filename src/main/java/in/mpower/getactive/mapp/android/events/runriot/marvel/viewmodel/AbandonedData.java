/*
 * Holds a single GroupRunEventDetails reference, set through the constructor or replaced later
 * through the setter; nothing is checked, so a null value is stored and returned as given.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.viewmodel;

import in.mpower.getactive.mapp.android.events.runriot.model.GroupRunEventDetails;

public class AbandonedData
{
    private GroupRunEventDetails eventDetails;
    public void setEventDetails(GroupRunEventDetails eventDetails)
    {
        this.eventDetails = eventDetails;
    }

    public AbandonedData(GroupRunEventDetails eventDetails)
    {
        this.eventDetails = eventDetails;
    }

    public GroupRunEventDetails getEventDetails()
    {
        return eventDetails;
    }

}
