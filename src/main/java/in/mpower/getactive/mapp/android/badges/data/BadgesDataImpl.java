/*
 * Downloads, stores and serves the user's badge list as a JBadgesData document by filling in
 * AbstractData's hooks: the JSON type, the ctag names, the local-store key and the GET request.
 * The lookup methods read whatever document is currently held through getDataFromReference and
 * return null while nothing is loaded.
 */
package in.mpower.getactive.mapp.android.badges.data;

import in.mpower.getactive.mapp.android.common.data.AbstractData;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Handles the data-download of user's badges-details
 */
public class BadgesDataImpl extends AbstractData<JBadgesData, BadgesData> implements BadgesData {

    private static final String LOCAL_STORE_KEYNAME = "ga_local_store_key_badges";
    /**
     * The single ctag "userbadges" is the same name JBadgesData.merge passes to isMerge when it
     * decides whether to merge or replace.
     */
    private static final String[] CTAG_NAMES = new String[]{"userbadges"};

    @Override
    protected Type getDataType() {
        return JBadgesData.class;
    }

    @Override
    protected String[] getCTagNames() {
        return CTAG_NAMES;
    }

    @Override
    protected DataDownloadManager.DownloadRequest createDownloadRequest(Map<String, String> ctags) {
        // Responses go to the base class's _dlmCallback and are parsed as JBadgesData in user
        // mode, with the current ctags attached.
        DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder(
                "https://www.app.example/api/m1/user/data/rwrds/fetch",
                _dlmCallback);
        builder.asJSON(JBadgesData.class).asUserMode().method(HTTP_METHOD.GET).ctags(ctags);
        return builder.build();
    }

    @Override
    public JUserBadge getBadge(long badgeid) {
        JBadgesData data = getDataFromReference();
        if (data == null || !Assert.isNonEmpty(data.getBadges()))
            return null;
        // Matches on badgeid, not userbadgeid, and returns the first hit; for example, badgeid 12
        // yields the entry whose userbadgeid is 52.
        for (JUserBadge badge : data.getBadges()) {
            if (badge.getBadgeid() == badgeid)
                return badge;
        }
        return null;
    }

    @Override
    public List<JUserBadge> getBadges() {
        JBadgesData data = getDataFromReference();
        if (data == null) {
            return null;
        }
        // Returns the held list itself, which may be empty or null.
        return data.getBadges();
    }

    @Override
    public String getName() {
        return "BadgesData";
    }

    @Override
    protected String getLocalStoreKeyName() {
        return LOCAL_STORE_KEYNAME;
    }
}
