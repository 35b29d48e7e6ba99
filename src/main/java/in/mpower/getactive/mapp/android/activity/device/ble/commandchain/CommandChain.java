/*
 * Runs queued commands one at a time. Each command reports back through onComplete, which starts
 * the next command on success or hands the failure to an error command. A chain is itself a
 * Command, so a chain created with a parent reports its final code and data to that parent.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.commandchain;

import in.mpower.getactive.mapp.android.activity.device.ble.DeviceGATT;

import java.util.LinkedList;

public class CommandChain extends  Command
{
    private LinkedList<Command> _commands = new LinkedList<>();
    private Command _onError = null;

    public static CommandChain newInstance(DeviceGATT deviceGATT) {
        return newInstance(deviceGATT, null);
    }

    public static CommandChain newInstance(DeviceGATT deviceGATT,  CommandChain commandChain) {
        CommandChain chain = new CommandChain();
        chain.init(deviceGATT, commandChain);
        return chain;
    }

    /* Overriding Command*/
    @Override
    public void run(Command prevCommand) {
       // With an empty queue the chain finishes at once with CODE_SUCCESS and no data.
       Command cmd = _commands.poll();
        if (cmd != null) {
            cmd.run(prevCommand);
        } else {
            onDone(CommandStatus.CODE_SUCCESS, null);
        }
    }

    public CommandChain first(Command cmd) {
        _commands.clear();
        return then(cmd);
    }
    public CommandChain then(Command cmd) {
        // Binding each command to this chain makes its completion return here.
        cmd.init(_deviceGatt, this);
        _commands.add(cmd);
        return this;
    }

    public CommandChain OnError(Command command) {
        _onError = command;
        return this;
    }

    void onComplete(Command command) {
        CommandStatus status = command.getStatus();
        // After a failure with no error command set, the chain stops silently and onDone is never
        // called. A failing regular command is passed to the error command as its predecessor; if
        // the error command itself fails, the chain ends with its code and data.
        if ( status == null || !status.isSuccess()) {
            if (_onError != null) {
                if (command == _onError) {
                    onDone(command.getStatus().getCode(), command.getStatus().getData());
                } else {
                    _onError.run(command);
                }
            }
            return;
        }
        // A succeeding error command also arrives here, so the remaining queued commands continue.
        runNext(command);
    }

    protected void runNext(Command prevCommand) {
        Command cmd = _commands.poll();

        if (cmd != null) {
            cmd.run(prevCommand);
        } else {
            // With the queue empty, the chain ends with the last command's code and data.
            onDone(prevCommand.getStatus().getCode(), prevCommand.getStatus().getData());
        }
    }

    protected void onDone(int code, Object data) {
        _status.setCode(code);
        _status.setData(data);
        if(_commandChain != null) {
            _commandChain.onComplete(this);
        }
    }
}
