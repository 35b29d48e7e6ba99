package in.mpower.getactive.mapp.android.backend.data.adapter;

import lombok.Setter;

/**
 * New user's details sent with the device registration (d=<json> to /dr/api). accesstoken is the
 * session reference the device check returned; dob stays -1 when unset.
 */
@Setter
public class RegistrationRequest extends JSONAdapter {

    private String accesstoken = null, name = null, dispname = null, email = null, pwd = null, gender = null;
    private long dob = -1;
    private float height = 0, weight = 0;

    public boolean isValid() {
	return email != null && accesstoken != null;
    }

}
