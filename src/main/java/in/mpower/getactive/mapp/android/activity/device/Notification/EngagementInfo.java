/*
 * Plain record of one engagement event with no accessors; its private fields are filled by the
 * JSON parsing in WidgetPersistanceData.getEventList.
 */
package in.mpower.getactive.mapp.android.activity.device.Notification;

public class EngagementInfo {
    private EngagementType type;
    private String id;
    private String name;
    private Long tickerDate;

    private Long startDate;
    private Long endDate;
    private String status;

    /**
     * Every field starts null, so any field missing from the stored JSON stays null.
     */
    public EngagementInfo() {
        this.type = null;
        this.id = null;
        this.name = null;
        this.tickerDate = null;
        this.startDate = null;
        this.endDate = null;
        this.status = null;
    }
}
