/*
 * Adds default-value lookups on top of GenericMap: each overload calls the matching
 * single-argument getter and returns the supplied default when that getter yields null.
 */
package in.mpower.getactive.mapp.android.common.data;

import in.mpower.getactive.mapp.android.common.utils.json.GenericMap;

public class Settings extends GenericMap {

    public Settings() {
        super();
    }

    /**
     * Builds a Settings over the map held by another instance, as returned by its getMap.
     */
    public Settings(Settings setting) {
        super(setting.getMap());
    }

    public Long getLong(String key, long def) {
        Long lval = getLong(key);
        return lval != null ? lval : def;
    }

    public Integer getInt(String key, int def) {
        Integer ival = getInt(key);
        return ival != null ? ival : def;
    }

    public String getString(Object key, String def) {
        String sval = getString(key);
        return sval == null ? def : sval;
    }

    public Boolean getBoolean(Object key, Boolean defaultValue) {
        Boolean val = getBoolean(key);
        return val == null ? defaultValue : val;
    }
}
