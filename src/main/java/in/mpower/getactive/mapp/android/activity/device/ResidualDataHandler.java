/*
 * Uploads step sync data that is still stored on the phone once the network is available again.
 * After startDataHandler, a receiver listens for connectivity changes; each time the phone comes
 * online it reads the saved device ids and starts an upload for the first one. A single background
 * thread posts the decoded data. The data is removed when the post succeeds or the backend returns
 * code 620, and then the next device is handled. Start and end broadcasts tell other components
 * when a pass begins and when no residual data is left. setContext must be called first, because
 * starting, stopping and uploading all go through that context.
 */
package in.mpower.getactive.mapp.android.activity.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.AndroidUtils;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ResidualDataHandler {

    private static final String LOG_TAG = "RDH";

    /**
     * Guarded by the instance lock. It is true while an upload thread exists, so that two posts
     * never run at the same time.
     */
    private boolean isUploadRunning = false;

    private BroadcastReceiver networkChangeBroadcastReceiver;

    private Context context;

    /**
     * Mirrors whether the connectivity receiver is registered; isRunning reports it.
     */
    private boolean isDataHandlerRunning = false;

    /**
     * Holder class: the single instance is created only when getInstance first touches Loader, and
     * class initialisation makes that creation happen once.
     */
    private static class Loader {
        static volatile ResidualDataHandler INSTANCE = new ResidualDataHandler();
    }

    private ResidualDataHandler() {
        //EMPTY
    }

    public static ResidualDataHandler getInstance() {
        return Loader.INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }


    /**
     * Does nothing until setContext has been called, and does nothing while a receiver is already
     * registered, so repeated calls never register twice.
     */
    public void startDataHandler() {

        if (context != null && networkChangeBroadcastReceiver == null) {
            networkChangeBroadcastReceiver = createNetworkStateBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(networkChangeBroadcastReceiver, intentFilter);
            isDataHandlerRunning = true;
            GALogger.i(LOG_TAG, "Starting residual data handler...");
        }
    }

    /**
     * Re-registers the receiver from scratch. It passes false so that the restart does not send
     * the end broadcast.
     */
    public void forceStart() {
        stopDataHandler(false);
        startDataHandler();
    }

    private void stopDataHandler() {
        stopDataHandler(true);
    }

    /**
     * The end broadcast is sent whenever showStopBroadCast is true, even if no receiver was
     * registered.
     */
    private void stopDataHandler(boolean showStopBroadCast) {
        if (context != null && networkChangeBroadcastReceiver != null) {
            context.unregisterReceiver(networkChangeBroadcastReceiver);
            networkChangeBroadcastReceiver = null;
            isDataHandlerRunning = false;
            GALogger.i(LOG_TAG, "Stopping residual data handler.");
        }

        if (showStopBroadCast) {
            context.sendBroadcast(new Intent("in.mpower.ga.action.rdh.end"));
        }

    }

    private BroadcastReceiver createNetworkStateBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                GALogger.i(LOG_TAG, "Network change discovered.");
                // Uploads begin only when there is an active network and it reports connected; a
                // disconnect is only logged.
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null) {
                    boolean isConnected = activeNetworkInfo.isConnected();

                    if (isConnected) {
                        GALogger.i(LOG_TAG, "Connected to internet.Checking if data exists...");
                        uploadResidualSyncData();

                    } else {
                        GALogger.i(LOG_TAG, "Network disconnected.");
                    }
                }
            }
        };
    }

    private void uploadResidualSyncData() {

        Set<String> devicesWithSyncData;

        try {
            // The device ids are expected as a string set under SYNC_DATA_DEVICE_ID in the
            // RESIDUE_SYNC_DATA_TO_UPLOAD store.
            devicesWithSyncData = (Set<String>) DataStoreManager.getFromFile("RESIDUE_SYNC_DATA_TO_UPLOAD",
                    "SYNC_DATA_DEVICE_ID", DataStoreManager.ObjectType.STRINGSET).getData();
        } catch (ClassCastException e) {
            // The device id may be stored as a single string instead of a set

            String deviceId = (String) DataStoreManager.getFromFile("RESIDUE_SYNC_DATA_TO_UPLOAD",
                    "SYNC_DATA_DEVICE_ID").getData();

            // Wraps the single stored id in a set, so the rest of the method handles both storage
            // formats the same way.
            devicesWithSyncData = new HashSet<>();
            devicesWithSyncData.add(deviceId);

        }

        // Signals that an upload pass is starting. This broadcast is sent on every call, including
        // the one that finds nothing and stops.
        context.sendBroadcast(new Intent("in.mpower.ga.acti on.rdh.start"));

        // Only the first device is handled per call. This method runs again after each upload
        // that succeeds or whose data is discarded; failures wait for the next connectivity change.
        if (Assert.isNonEmpty(devicesWithSyncData)) {
            for (String device : devicesWithSyncData) {
                startDataUploadForDevice(device);
                break;
            }

        } else {
            GALogger.i(LOG_TAG, "No residual data of devices present.");
            // With no device ids left, the receiver is unregistered and the end broadcast is sent,
            // so the handler stays idle until it is started again.
            stopDataHandler();
        }
    }

    /**
     * Loads the stored step sync data for one device, decodes it into a single byte payload, and
     * posts it on a background thread. It also records which keys went into the payload, so that
     * only those keys are deleted later.
     */
    private void startDataUploadForDevice(final String deviceId) {

        Map<String, String> syncDataForPreviousDay = DataStoreManager.getSyncData(deviceId, context, "stp");

        // An empty map still goes through decode and remove with whatever keys decodeData lists.
        // Then the method moves straight on to the next device without going online.
        if (syncDataForPreviousDay == null || syncDataForPreviousDay.size() == 0) {
            GALogger.info(LOG_TAG, "No sync data of device " + deviceId + " present to post.");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ArrayList<String> listOfUploadedKeys = new ArrayList<>();
            DataStoreManager.decodeData(syncDataForPreviousDay, bos, listOfUploadedKeys);
            DataStoreManager.removeSyncData(deviceId, listOfUploadedKeys, context, "stp");
            uploadResidualSyncData();
            return;
        }
        GALogger.i(LOG_TAG, "Residual sync data for device with id " + deviceId + " found.Trying to upload to server...");
        // Checked again here because the network can drop between the broadcast and this point.
        // The data stays stored for the next connectivity change.
        if (!AndroidUtils.isOnline(context)) {
            GALogger.info(LOG_TAG, "Residual sync data upload failed.No internet connection available");
            return;
        }

        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final List<String> listOfUploadedKeys = new ArrayList<>();
        DataStoreManager.decodeData(syncDataForPreviousDay, bos, listOfUploadedKeys);
        // The device id goes into the query with its colons removed and in upper case, so
        // "aa:bb:cc" becomes "AABBCC".
        final String url = "https://upload.example/ud/bt?s=" + deviceId.replace(":", "").toUpperCase();
        final byte[] postData = bos.toByteArray();
        try {
            bos.close();
        } catch (IOException e) {
            //IGNORE
        }

        // Only one upload thread runs at a time. A call made while one is running does nothing and
        // relies on that thread's finally block, or the next connectivity change, to call back in.
        boolean canStartUpload;
        // Reading and setting the flag in one locked step means that only one of two callers can
        // win the right to start a thread.
        synchronized (this) {
            canStartUpload = !isUploadRunning;
            isUploadRunning = true;
        }
        if (canStartUpload) {
            Thread uploadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean callBackIn = false;
                    try {

                        DataDownloadManager dataDownloadManager = DataDownloadManager.getInstance();

                        // Posts the raw bytes. Headers carry the phone model and OS release, the
                        // app version, the time zone id and the fixed value "2".
                        DataDownloadManager.DownloadStatus status = dataDownloadManager.download(new DataDownloadManager.DownloadRequest.Builder(url, null)
                                .postData(postData)
                                .header("_GA_OSV", android.os.Build.MODEL + "_" + Build.VERSION.RELEASE)
                                .header("_GA_APV", AndroidUtils.getAppVersion(context))
                                .header("_GA_TMZ", TimeZone.getDefault().getID())
                                .header("_GA_SDV", "2")
                                .contentType("application/octet-stream")
                                .method(HTTP_METHOD.POST)
                                .build());

                        // Only the keys that were in this payload are removed, so data stored
                        // during the upload is kept for a later pass.
                        if (status.isSuccess()) {
                            GALogger.debug(LOG_TAG, "Sucessfully uploaded residual data to server. Now clearing persistence");
                            DataStoreManager.removeSyncData(deviceId, listOfUploadedKeys, context.getApplicationContext(), "stp");
                            callBackIn = true;
                        } else if (status.responseCode == 620) {
                            GALogger.warning(LOG_TAG, "doUpload: Failed to upload residual data : code : " + status.responseCode);
                            GALogger.warning(LOG_TAG, "doUpload: No device present in backend,so this data is redundant.Deleting the residual data.");
                            DataStoreManager.removeSyncData(deviceId, listOfUploadedKeys, context.getApplicationContext(), "stp");
                            callBackIn = true;
                        } else {
                            GALogger.warning(LOG_TAG, "doUpload: Failed to upload residual data : code : " + status.responseCode);
                        }
                    } catch (Exception e) {
                        GALogger.e(LOG_TAG, "Exception occurred during residual data upload.");
                    } finally {
                        // The flag is cleared before calling back in. Otherwise the next device's
                        // upload would see a running upload and return without starting.
                        synchronized (ResidualDataHandler.this) {
                            isUploadRunning = false;
                        }
                        if (callBackIn) {
                            uploadResidualSyncData();
                        }
                    }
                }
            });
            uploadThread.start();
        }
    }

    /**
     * Static check that does not need setContext. It scans every stored device id and returns true
     * when any of them still has a non-empty step sync map.
     */
    public static boolean hasResidualData(Context context) {
        Set<String> devicesWithSyncData;

        try {
            devicesWithSyncData = (Set<String>) DataStoreManager.getFromFile("RESIDUE_SYNC_DATA_TO_UPLOAD",
                    "SYNC_DATA_DEVICE_ID", DataStoreManager.ObjectType.STRINGSET).getData();
        } catch (ClassCastException e) {
            // The device id may be stored as a single string instead of a set
            String deviceId = (String) DataStoreManager.getFromFile("RESIDUE_SYNC_DATA_TO_UPLOAD",
                    "SYNC_DATA_DEVICE_ID").getData();

            devicesWithSyncData = new HashSet<>();
            devicesWithSyncData.add(deviceId);
        }

        boolean isDataPresent = false;

        if (Assert.isNonEmpty(devicesWithSyncData)) {

            for (String device : devicesWithSyncData) {
                Map<String, String> syncDataForPreviousDay = DataStoreManager.getSyncData(device, context, "stp");
                if (syncDataForPreviousDay != null && syncDataForPreviousDay.size() > 0) {
                    isDataPresent = true;
                }
            }
        }
        return isDataPresent;
    }

    public boolean isRunning() {
        return isDataHandlerRunning;
    }
}
