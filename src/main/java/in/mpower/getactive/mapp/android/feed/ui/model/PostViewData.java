/*
 * Keeps per-user view data as a map from user id to a long value, starting empty; Lombok generates
 * its accessors, equals, hashCode and toString.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class PostViewData implements Serializable {

    public static final String VIEW_USER_ID_KEY = "viewUserIdMap";

    private Map<String, Long> viewUserIdMap = new HashMap<>();

}
