/*
 * Ends a notification sequence after a fixed number of notifications. init resets the count,
 * handleNewNotify counts each call until the maximum, and isEnd reports once the count reaches it.
 * The timeout is stored and returned unchanged, -1 when none is given.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

public class CountNotificationStrategy implements EndOfNotifcationStrategy {
    
    private int _maxCount = 1;
    private int _currentCount = 0;
    private long _timeout = -1;

    public CountNotificationStrategy(int n, long timeout) {
        _maxCount = n;
        _timeout = timeout;
    }
    
    public CountNotificationStrategy(int n) {
        this(n, -1);
    }

    public int get_maxCount() {
        return _maxCount;
    }

    public void set_maxCount(int count) {
        _maxCount = count;
    }

    public int get_currentCount() {
        return _currentCount;
    }

    public void set_currentCount(int count) {
        _currentCount = count;
    }

    @Override
    public void init() {
        _currentCount = 0;
    }

    @Override
    public boolean isEnd() {
        return (_currentCount >= _maxCount);
    }

    @Override
    public boolean handleNewNotify(SynchronousGattReadWrite.Response response) {
        // Once the maximum is reached, further calls return false without counting; with n = 2 the
        // calls return true, true, false. With n of 0 or less the first call already returns
        // false. The response is not inspected.
        if(isEnd())
            return false;
        _currentCount += 1;
        return true;
    }

    @Override
    public long getTimeout() {
       return _timeout;
    }
}
