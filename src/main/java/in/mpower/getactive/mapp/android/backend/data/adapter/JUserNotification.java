package in.mpower.getactive.mapp.android.backend.data.adapter;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * One notification of the dashboard JSON. type is e.g. "invitation" or "reward"; an invitation's
 * status goes from "created" to "accepted"/"rejected", and from holds the sender's id, name and
 * image URI in that order. purpose is a JSON string of its own.
 */
@Getter
public class JUserNotification extends JSONAdapter {

    private long notificationid = -1, creationdate = -1;
    private int seen = 0;
    private String type = null, message = null, purpose = null;
    @Setter
    private String status = null;
    private ArrayList<String> from = null;

    public boolean isValid() {
	return true;
    }

}
