/*
 * Carries one GroupRunEventDetails, given either at construction or later through the setter; the
 * no-argument constructor leaves it null until setEventDetails is called, so readers must allow
 * for null.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.viewmodel;

import in.mpower.getactive.mapp.android.events.runriot.model.GroupRunEventDetails;

public class PreRegisterData
{

    private GroupRunEventDetails eventDetails;

    public void setEventDetails(GroupRunEventDetails eventDetails)
    {
        this.eventDetails = eventDetails;
    }
    public PreRegisterData(GroupRunEventDetails eventDetails)
    {
        this.eventDetails = eventDetails;
    }

    public GroupRunEventDetails getEventDetails()
    {
        return eventDetails;
    }

    public PreRegisterData()
    {
    }
}
