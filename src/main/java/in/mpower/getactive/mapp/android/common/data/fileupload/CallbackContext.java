/*
 * Wraps a client-supplied object to hand back unchanged, and only this package can construct one.
 */
package in.mpower.getactive.mapp.android.common.data.fileupload;

public class CallbackContext {

    private final Object clientContext;

    CallbackContext(Object clientContext) {
        this.clientContext = clientContext;
    }

    public Object getClientContext() {
        return clientContext;
    }
}
