/*
 * Wraps a single GroupRunEventDetails: the constructor sets it, setEventDetails swaps it, and
 * getEventDetails reads it back; a null argument is stored as given.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.viewmodel;

import in.mpower.getactive.mapp.android.events.runriot.model.GroupRunEventDetails;

public class TimedOutData
{
    private GroupRunEventDetails eventDetails;
    public void setEventDetails(GroupRunEventDetails eventDetails)
    {
        this.eventDetails = eventDetails;
    }
    public TimedOutData(GroupRunEventDetails eventDetails)
    {
        this.eventDetails = eventDetails;
    }

    public GroupRunEventDetails getEventDetails()
    {
        return eventDetails;
    }

}
