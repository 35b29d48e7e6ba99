/*
 * Supplies the USER_TOKEN request parameters. When AuthManager reports a login, the access token
 * goes under X-GA-API-TOKEN and the current user under X-GA-USER; otherwise the returned map is
 * empty.
 */
package in.mpower.getactive.mapp.android.common.auth;

import java.util.HashMap;
import java.util.Map;

public class UserTokenAuthOptions extends AuthOptions {

    public UserTokenAuthOptions() {
        super(AuthScheme.USER_TOKEN);
    }

    @Override
    public Map<String, Object> getAuthParams() {
        Map<String, Object> data = new HashMap<>();
        if(AuthManager.getInstance().isLoggedIn()) {
            data.put("X-GA-API-TOKEN", AuthManager.getInstance().getAccessToken());
            data.put("X-GA-USER", AuthManager.getInstance().getCurrentLoggedInUser());
        }
        return data;
    }

}
