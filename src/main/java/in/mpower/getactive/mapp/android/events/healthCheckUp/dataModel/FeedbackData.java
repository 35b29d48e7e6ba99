/*
 * Groups a user order id, an event id and a FeedBack. The values are set once in the constructor
 * and read through getters.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public class FeedbackData {
    Long userOrderId;
    String eventId ;
    FeedBack feedBack ;

    public FeedbackData(Long userOrderId, String eventId, FeedBack feedBack) {
        this.userOrderId = userOrderId;
        this.eventId = eventId;
        this.feedBack = feedBack;
    }

    public Long getUserOrderId() {
        return userOrderId;
    }

    public String getEventId() {
        return eventId;
    }

    public FeedBack getFeedBack() {
        return feedBack;
    }
}
