package in.mpower.getactive.mapp.android.activity.device.ble;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.Date;
import java.util.List;

import lombok.Setter;

/**
 * New user's details posted to /dr/api (as d=<json>) after the device status check; accesstoken is
 * the session reference that check returned.
 */
@Setter
public class RegistrationRequest extends JSONAdapter<RegistrationRequest> {

    private String accesstoken;
    private String clientToken;
    private String userToken;
    private String orgCode;
    private String name;
    private String dispname;
    private String email;
    private String pwd;
    private String gender;
    private long dob = -1;
    private float height;
    private float weight;
    private String mobile;
    private String imageid;
    private List<String> healthissues;
    private byte[] lastDataFrame;
    private Date lastDataFrameTime;

    @Override
    public boolean isValid() {
        return email != null && accesstoken != null;
    }
}
