/*
 * Base unit of the chain. init binds a command to its GATT connection and owning chain and resets
 * its status to NOTRUN. run reports completion back to that chain.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.commandchain;

import in.mpower.getactive.mapp.android.activity.device.ble.DeviceGATT;

/*
 * This implements simple command chaining.
 */
public abstract class Command<O> {
    protected DeviceGATT    _deviceGatt;
    protected CommandChain  _commandChain;
    protected CommandStatus<O> _status = null;
    final void init(DeviceGATT deviceGATT, CommandChain chain) {
        _deviceGatt = deviceGATT;
        _commandChain = chain;
        _status = new CommandStatus<O>(CommandStatus.CODE_NOTRUN, null);
    }

    /*
     * Should be called only by command chain
     */
    public void run(Command prevCommand) {
        // The default run succeeds immediately, so a plain Command acts as a no-op step.
        _status.setCode(CommandStatus.CODE_SUCCESS);
        _commandChain.onComplete(this);
    }

    public final CommandStatus<O> getStatus() {
        return _status;
    }
}
