/*
 * IOException subtype thrown when a StreamReader fails to supply its input stream, so callers can
 * tell that failure apart by type.
 */
package in.mpower.getactive.mapp.android.common.data;

import java.io.IOException;

public class LocalStreamReadException extends IOException {
    public LocalStreamReadException() {
        super();
    }

    public LocalStreamReadException(String message) {
        super(message);
    }

    public LocalStreamReadException(String message, Throwable cause) {
        super(message, cause);
    }

    public LocalStreamReadException(Throwable cause) {
        super(cause);
    }
}
