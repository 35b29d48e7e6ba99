package in.mpower.getactive.mapp.android.activity.device.ble;

/**
 * Thrown to indicate that an event has occurred which caused abnormal flow termination
 */
public class FlowException extends Exception {

    public FlowException (String msg, int flowHandlerCode){
        super (msg);
    }
}
