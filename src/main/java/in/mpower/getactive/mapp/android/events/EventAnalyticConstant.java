/*
 * Holds shared analytics keys for the events module: a typed user-action property and a plain
 * stealth-mode key string.
 */
package in.mpower.getactive.mapp.android.events;

import in.mpower.getactive.mapp.android.common.analytics.models.PropertyMeta;

public class EventAnalyticConstant {
    public static final PropertyMeta<String> USER_ACTION = new PropertyMeta<>("user_action");
    public static final String STEALTH_MODE = "stealth_mode";
}
