/*
 * Auth failure that carries an HTTP-style response code, a message and a cause, passed unchanged
 * to DataException.
 */
package in.mpower.getactive.mapp.android.common.auth;

import in.mpower.getactive.mapp.android.common.utils.json.DataException;

public class AuthException extends DataException {
    public AuthException(int responseCode, String message, Throwable cause) {
        super(responseCode, message, cause);
    }
}
