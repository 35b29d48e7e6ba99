/*
 * A PhoneHome sink that packs each batch of log events into one JSON record and queues it as an
 * HTTP POST through DataDownloadManager. The record also carries user and device identifiers. The
 * device id, model and OS version are read once in the constructor. The user id can be changed
 * later through setUserID. Any exception while serializing or queuing is dropped, so a failed
 * batch is lost.
 */
package in.mpower.getactive.mapp.android.common.utils;

import android.os.Build;

import co.nebulabs.phonehome.PhoneHomeLogEvent;
import co.nebulabs.phonehome.PhoneHomeSink;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * RemoteLogDispatcher is responsible for posting log events to the server
 *
 * Exceptions raised in this process, are ignored
 */
public class RemoteLogDispatcher implements PhoneHomeSink {

    private String _userID = null;
    private String _phoneID = null;
    private String _phoneModel = null;
    private String _androidVersion = null;

    public RemoteLogDispatcher(final String userID) {
        // Read before setUserID, because setUserID falls back to this value.
        _phoneID = AndroidUtils.getAndroidID(DataDownloadManager.getInstance().getContext());
        setUserID(userID);

        _phoneModel = Build.MODEL;
        _androidVersion = Build.VERSION.RELEASE;
    }

    public RemoteLogDispatcher() {
        this(null); // use phone id as user id
    }

    public void setUserID(final String userID) {
        // A null or empty id makes the phone id serve as the user id.
        if (userID == null || userID.length() == 0) {
            _userID = _phoneID;
            return;
        }

        _userID = userID;
    }

    @Override
    public void flushLogs(final List<PhoneHomeLogEvent> events) {

        // 1. define the record
        final LogEntries record = new LogEntries(_userID, _phoneID, _phoneModel, _androidVersion);
        // The record takes the identifiers current at flush time. An empty list still sends a
        // record with no entries.
        for (PhoneHomeLogEvent event : events) {
            record.addEntry(event);
        }

        // 2. serialize to JSON
        try {
            // The body is form style, "l=" followed by the URL-encoded JSON, sent as UTF-8 bytes.
            String sData = "l=" + URLEncoder.encode(JSONAdapter.toJSON(record), "UTF-8");
            byte[] data = sData.getBytes("UTF-8");

            // 3. transfer to server logging interface
            final DataDownloadManager.DownloadRequest downloadRequest = new DataDownloadManager.DownloadRequest.Builder("https://www.fitness-api.example/dbg/dump", null).method(HTTP_METHOD.POST).postData(data).build();
            // Only queues the request. This method does not wait for, or check, the server's
            // response.
            DataDownloadManager.getInstance().addTask(downloadRequest);

        } catch (Exception ex) {
            // do nothing
        }
    }


    /**
     * Copies the four values out of each PhoneHomeLogEvent, so the record holds plain data rather
     * than the event objects.
     */
    private class LogEntry   {

        private int level;
        private String tag;
        private long ts;
        private String msg;

        public LogEntry(final int level, final String tag, final long ts, final String msg) {
            this.level = level;
            this.tag = tag;
            this.ts = ts;
            this.msg = msg;
        }

    }

    private class LogEntries {

        private String userID = null;
        /**
         * Fixed for every record from this dispatcher.
         */
        private String systype = "android";
        private String sysid = null;
        private String sysmodel = null;
        private String sysosver = null;
        private List<LogEntry> entries = new ArrayList<>();

        public LogEntries(final String userID, final String sysid, final String sysmodel, final String osver) {
            this.userID = userID;
            this.sysid = sysid;
            this.sysmodel = sysmodel;
            this.sysosver = osver;
        }

        public void addEntry(final PhoneHomeLogEvent e) {
            entries.add(new LogEntry(e.getLevel(), e.getTag(), e.getTimestamp(), e.getMessage()));
        }
    }

}
