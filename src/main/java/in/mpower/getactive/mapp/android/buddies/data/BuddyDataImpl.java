/*
 * Loads the user's buddy list from a fixed GET endpoint, parsed as JSON into JBuddyList, and plugs
 * into AbstractData through hook methods for its type, local-store key, name and download request.
 * Callers read the result through getBuddyList.
 */
package in.mpower.getactive.mapp.android.buddies.data;

import in.mpower.getactive.mapp.android.common.data.AbstractData;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager.DownloadRequest;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;

import java.lang.reflect.Type;
import java.util.Map;

public class BuddyDataImpl extends AbstractData<JBuddyList, BuddyData> implements BuddyData {

    private static final String LOCAL_STORE_KEYNAME = "ga_local_store_key_buddydata";
    /**
     * No CTag names are declared; getCTagNames hands back this empty array.
     */
    private static final String[] CTAG_NAMES = {};

    @Override
    protected Type getDataType() {
        return JBuddyList.class;
    }

    @Override
    protected String[] getCTagNames() {
        return CTAG_NAMES;
    }

    /**
     * The headers argument is not used; the request is built from the fixed URL in user mode and
     * is passed the inherited _dlmCallback.
     */
    @Override
    protected DownloadRequest createDownloadRequest(Map<String, String> headers) {

        final DownloadRequest.Builder builder =
                new DownloadRequest.Builder("https://www.service-one.example/api/m1/user/data/buddy2/fetchbuddies", _dlmCallback);
        builder.asJSON(JBuddyList.class).asUserMode().method(HTTP_METHOD.GET);

        return builder.build();
    }

    @Override
    public String getName() {
        return "BuddyData";
    }

    @Override
    public JBuddyList getBuddyList() {
        return getDataFromReference();
    }

    @Override
    protected String getLocalStoreKeyName() {
        return LOCAL_STORE_KEYNAME;
    }
}
