/*
 * Read-only holder for a key string and an Integer named ver, exposed only through getters.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp;

public class KeyResponse {
    private String key;
    private Integer ver;

    public String getKey() {
        return key;
    }

    public Integer getVer() {
        return ver;
    }
}
