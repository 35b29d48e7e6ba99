/*
 * Pairs a RunRiotData payload with a user ID. The payload is passed to DataObject and also kept in
 * its own field, which getData returns.
 */
package in.mpower.getactive.mapp.android.events.runriot.ui;

import in.mpower.getactive.mapp.android.common.data.DataObject;
import in.mpower.getactive.mapp.android.events.data.RunRiotData;

import java.io.Serializable;

public class RunRiotEvent extends DataObject<RunRiotData> implements Serializable {

    private String _userID;
    private RunRiotData data;

    public RunRiotEvent(RunRiotData data, String _userID) {
        super(data);
        this._userID = _userID;
        this.data = data;
    }

    public String get_userID() {
        return _userID;
    }

    public RunRiotData getData() {
        return data;
    }
}
