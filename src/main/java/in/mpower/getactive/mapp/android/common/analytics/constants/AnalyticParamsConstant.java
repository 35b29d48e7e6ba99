/*
 * Shared parameter keys for analytics events, each a PropertyMeta for String values whose name is
 * the key sent to Firebase.
 */
package in.mpower.getactive.mapp.android.common.analytics.constants;

import in.mpower.getactive.mapp.android.common.analytics.models.PropertyMeta;

public class AnalyticParamsConstant {

    public static final PropertyMeta<String> ITEM_ID = new PropertyMeta<>("item_id");
    public static final PropertyMeta<String> ITEM_NAME = new PropertyMeta<>("item_name");
    public static final PropertyMeta<String> ITEM_CATEGORY = new PropertyMeta<>("item_category");
    public static final PropertyMeta<String> CONTENT_TYPE = new PropertyMeta<>("content_type");

}
