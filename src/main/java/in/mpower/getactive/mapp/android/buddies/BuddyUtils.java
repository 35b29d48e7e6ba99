/*
 * Fetches buddy rejections and invites from a remote buddy service, sends invite responses to it,
 * and caches results in the default data store under one key each for rejections, invites and the
 * buddy list. The network methods build a user-mode request through DataDownloadManager and return
 * its HTTP status, or -2 when an exception is caught before any status is read. On success they
 * store the response as JSON. The email getters parse that cached JSON into sets, so a matching
 * save call must run first. The remove methods clear a key so the next save starts fresh.
 */
package in.mpower.getactive.mapp.android.buddies;

import in.mpower.getactive.mapp.android.buddies.data.BuddyData;
import in.mpower.getactive.mapp.android.buddies.data.BuddyDataManager;
import in.mpower.getactive.mapp.android.buddies.data.JBuddyList;
import in.mpower.getactive.mapp.android.buddies.data.JFetchInviteResp;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BuddyUtils {

    /**
     * One parsed rejection entry; getBuddyRejectedEmails reads only its to field.
     */
    private class BuddyRejectionItem implements Serializable {
        private String to;
        private long when;

        public BuddyRejectionItem() {
        }

        public String getTo() {
            return to;
        }

        public long getWhen() {
            return when;
        }


    }

    /**
     * Root object of the fetchreject response; it is serialized into the store and parsed back
     * from it by getBuddyRejectedEmails.
     */
    private class BuddyRejectionData implements Serializable {

        List<BuddyRejectionItem> rejections;

        public BuddyRejectionData() {
            rejections = null;
        }

        public List<BuddyRejectionItem> getRejections() {
            return rejections;
        }

    }

    /**
     * The request has no body: notificationid and a status of accepted or rejected travel as
     * URL-encoded JSON in the userdata query parameter. For example, notificationId 42 with accept
     * false sends a map of notificationid 42 and status rejected. Returns the server's status
     * code, or -2 if a caught exception ends the call before any status is read.
     */
    public static int respondToInvite(long notificationId, boolean accept) {
        // accepts or rejects a buddy invite
        int responseCode = -2;
        Map<String, Object> userData = new HashMap<String, Object>();
        userData.put("notificationid", notificationId);
        userData.put("status", accept == true ? "accepted" : "rejected");
        try {
            String data = JSONAdapter.toJSON(userData);
            // Encoding is required because the JSON's braces, quotes and colons cannot appear raw
            // in a query string.
            DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder(
                    "https://www.buddyservice.example/api/m1/user/data/buddy2/respondtoinvite?userdata=" +
                            URLEncoder.encode(data, "UTF-8"), null);
            builder.asUserMode()
                    .method(HTTP_METHOD.POST);
            DataDownloadManager.DownloadRequest downloadRequest = builder.build();
            DataDownloadManager.DownloadStatus status =
                    DataDownloadManager.getInstance().download(downloadRequest);
            responseCode = status.responseCode;
        } catch (DataException e) {
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return responseCode;
    }

    public static int saveBuddyRejections() {
        // fetches the list of rejected buddy invites.
        // returns {"rejections":[{"to":"<email>","when":<timestamp>}, ...]}
        int responseCode = -2;
        try {
            DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder(
                    "https://www.buddyservice.example/api/m1/user/data/buddy2/fetchreject"
                    , null);
            builder.asUserMode()
                    .method(HTTP_METHOD.GET)
                    .asJSON(BuddyRejectionData.class);

            DataDownloadManager.DownloadRequest downloadRequest = builder.build();
            DataDownloadManager.DownloadStatus status =
                    DataDownloadManager.getInstance().download(downloadRequest);
            responseCode = status.responseCode;
            // Only a successful download replaces the cached copy; on failure the previous copy
            // stays and the status code is still returned.
            if (status.isSuccess()) {
                // store this response in a globally accessible list in the datastore
                DataStoreManager.saveToDefault("BUDDY_REJECTION_DATA_LB", JSONAdapter.toJSON(status.data));
            }
        } catch (DataAdapterException e) {
        }
        return responseCode;
    }

    /**
     * After this, getBuddyRejectedEmails returns an empty set until saveBuddyRejections succeeds
     * again.
     */
    public static void removeBuddyRejectionsDataFromLocal() {
        DataStoreManager.removeFromDefault("BUDDY_REJECTION_DATA_LB");
    }

    /**
     * Returns an empty set, never null, when nothing is cached, the cached value fails
     * Assert.isValid, or parsing throws. Duplicate addresses across entries collapse into one set
     * element.
     */
    public static Set<String> getBuddyRejectedEmails() {
        String data = (String) DataStoreManager.getFromDefault("BUDDY_REJECTION_DATA_LB").getData();
        Set<String> rejectedEmails = new HashSet<String>();
        if (Assert.isValid(data)) {
            try {
                BuddyRejectionData rejectionData = JSONAdapter.toObject(data, BuddyRejectionData.class);
                if (rejectionData != null) {
                    for (BuddyRejectionItem item : rejectionData.getRejections()) {
                        rejectedEmails.add(item.getTo());
                    }
                }
            } catch (DataAdapterException e) {
                e.printStackTrace();
            }
        }
        return rejectedEmails;
    }

    /**
     * Passing null makes the overload download from the server instead of storing a given object.
     */
    public static int saveBuddyInvites() {
        return saveBuddyInvites(null);
    }

    /**
     * Null input fetches every invite (target all, status 1) and caches the response only on
     * success, returning the server code or -2. Non-null input is cached as-is with no network
     * call and reports HTTP_OK (200), or -2 if serialization fails.
     */
    public static int saveBuddyInvites(JFetchInviteResp invites) {
        if (invites == null) {
            int responseCode = -2;
            Map<String, Object> userData = new HashMap<String, Object>();
            userData.put("target", "all");
            userData.put("status", "1");
            try {
                String data = JSONAdapter.toJSON((Object) userData);
                DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder(
                        "https://www.buddyservice.example/api/m1/user/data/buddy2/fetchinvite?userdata=" +
                                URLEncoder.encode(data), null);
                builder.asJSON(JFetchInviteResp.class)
                        .asUserMode()
                        .method(HTTP_METHOD.GET);

                DataDownloadManager.DownloadRequest downloadRequest = builder.build();
                DataDownloadManager.DownloadStatus status =
                        DataDownloadManager.getInstance().download(downloadRequest);
                responseCode = status.responseCode;
                // As with rejections, a failed fetch leaves any earlier cached invites in place.
                if (status.isSuccess()) {
                    // store this response in a globally accessible list in the datastore
                    DataStoreManager.saveToDefault("BUDDY_INVITES_DATA_LB", JSONAdapter.toJSON(status.data));
                }
            } catch (DataAdapterException e) {
            }
            return responseCode;
        } else {
            try {
                DataStoreManager.saveToDefault("BUDDY_INVITES_DATA_LB", JSONAdapter.toJSON(invites));
                return HttpURLConnection.HTTP_OK;
            } catch (DataAdapterException e) {
                e.printStackTrace();
                return -2;
            }
        }
    }

    /**
     * Returns an empty set when no invites are cached or parsing fails.
     */
    public static Set<String> getBuddyInvitesEmails() {
        Set<String> emails = new HashSet<String>();
        String data = (String) DataStoreManager.getFromDefault("BUDDY_INVITES_DATA_LB").getData();
        if (Assert.isValid(data)) {
            try {
                JFetchInviteResp inviteResp = JSONAdapter.toObject(data
                        , JFetchInviteResp.class);
                if (inviteResp != null) {
                    for (JFetchInviteResp.InviteEntry entry : inviteResp.invitor) {
                        // Only the first address in each entry's to array is collected; any
                        // further recipients are ignored.
                        emails.add(entry.to[0]);
                    }
                }
            } catch (DataAdapterException e) {
                e.printStackTrace();
            }
        }
        return emails;
    }

    /**
     * After this, getBuddyInvitesEmails returns an empty set until invites are saved again.
     */
    public static void removeBuddyInvitesDataFromLocal() {
        DataStoreManager.removeFromDefault("BUDDY_INVITES_DATA_LB");
    }


    /**
     * Reads through BuddyDataManager with a null refresh policy, not from the BUDDY_LIST_DATA_LB
     * key, taking the first user string of each buddy. Unlike the other getters, it returns null
     * rather than an empty set when there is no data, the list is empty, or any exception is
     * thrown, so callers must check for null.
     */
    public static Set<String> getBuddyEmailsListFromLocal() {
        try {
            BuddyData buddyData = BuddyDataManager.getInstance().getData(null);
            if (buddyData != null) {
                JBuddyList buddyList = buddyData.getBuddyList();
                Set<String> buddies = new HashSet<String>();
                if ((buddyList != null) && (buddyList.getBuddies() != null)
                        && (buddyList.getBuddies().size() > 0)) {
                    for (JBuddyList.BuddyData buddy : buddyList.getBuddies()) {
                        buddies.add(buddy.getUser().get(0));
                    }
                    return buddies;
                }
            }
        } catch (Exception e) {
            // fail silently.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With a non-null list, it overwrites the cache directly. With null, it fills the cache only
     * if nothing is stored yet. Any exception is caught and logged as a warning rather than
     * thrown.
     */
    public static void saveBuddyDataToLocal(JBuddyList buddyList) {
        try {
            BuddyData buddyData = null;
            if (buddyList == null) {
                String data = (String) DataStoreManager.getFromDefault("BUDDY_LIST_DATA_LB").getData();
                // Any existing cached value, even a stale one, stops the refresh, so a
                // null-argument call never replaces stored data.
                if (data != null) {
                    return;
                }
                // try refreshing the data
                buddyData = BuddyDataManager.getInstance().getData(RefreshPolicy.REFRESH_SYNCHRONOUSLY);
                if (buddyData != null) {
                    buddyList = buddyData.getBuddyList();
                }
            }
            DataStoreManager.saveToDefault("BUDDY_LIST_DATA_LB",
                    JSONAdapter.toJSON(buddyList));
        } catch (Exception e) {
            GALogger.warning("BuddyUtils", "Failed to save buddy data");
        }
    }

    /**
     * Clearing this key lets the next null-argument saveBuddyDataToLocal call refresh and store
     * the list again.
     */
    public static void removeBuddyDataFromLocal() {
        DataStoreManager.removeFromDefault("BUDDY_LIST_DATA_LB");
    }

}
