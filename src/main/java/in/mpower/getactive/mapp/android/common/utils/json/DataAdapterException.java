package in.mpower.getactive.mapp.android.common.utils.json;

/**
 * Data adapter exception related to data adaptation to/from JSON classes
 *
 */
public class DataAdapterException extends DataException {

    /**
     * No constructor here sets a code, so getCode always returns -1.
     */
    public DataAdapterException(String s) {
        super(s);
    }

    public DataAdapterException(String msg, Throwable th) {
        super(msg, th);
    }
}
