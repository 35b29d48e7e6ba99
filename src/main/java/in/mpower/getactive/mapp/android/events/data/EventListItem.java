/*
 * Pairs an event object with the end-date value it is sorted by, so events of unrelated types can
 * be ordered together.
 */
package in.mpower.getactive.mapp.android.events.data;

public class EventListItem {

	private Object  event;
	private long    endDate;
	
	public EventListItem(Object event, long endDate) {
		this.event   = event;
		this.endDate = endDate;
	}
	
	public Object getEvent() {
		return event;
	}
	
	public long getEndDate() {
		return endDate;
	}
}
