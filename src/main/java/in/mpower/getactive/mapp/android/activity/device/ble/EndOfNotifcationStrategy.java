package in.mpower.getactive.mapp.android.activity.device.ble;

/** Specify the interface for the strategy to be used to wait for notification to end
 */
public interface EndOfNotifcationStrategy {
    /** Initialize the end of notification strategy before use
     *  Should be called only once per end of notify strategy
     */
    void init();

    /** The notifications have ended, no more notifications will be received after this
     * @return true if end of notification has been signalled
     */
    boolean isEnd();

    /** Process the new notification
     *  Response contains all the information required to process the notification.
     *
     * @param response the notification received
     */
    boolean handleNewNotify(SynchronousGattReadWrite.Response response);

    /**
     *  The duration after which the end of notification strategy should timeout
     * @return duration in milliseconds
     */
    long getTimeout();

}
