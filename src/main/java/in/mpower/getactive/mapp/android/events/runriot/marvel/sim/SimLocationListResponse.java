/*
 * Wrapper parsed from the simulation points download: a status code, a message that the manager
 * stores as the download id, and the point list.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.sim;

import java.util.List;

public class SimLocationListResponse {
    private int code ;
    private String message ;
    private List<SimulatedLocation> data ;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<SimulatedLocation> getData() {
        return data;
    }
}
