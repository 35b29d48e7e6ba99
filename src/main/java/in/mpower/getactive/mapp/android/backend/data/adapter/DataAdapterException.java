/*
 * Signals a failure while converting JSON to or from the adapter objects. It is a DataException
 * subtype that carries a message and, optionally, the underlying cause.
 */
package in.mpower.getactive.mapp.android.backend.data.adapter;

import in.mpower.getactive.mapp.android.common.utils.json.DataException;

public class DataAdapterException extends DataException {

    public DataAdapterException(String message) {
       super(message);
    }
    
    public DataAdapterException(String message, Throwable cause) {
        super(message, cause);
    }

}
