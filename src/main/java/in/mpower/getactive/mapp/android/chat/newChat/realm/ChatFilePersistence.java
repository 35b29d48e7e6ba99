/*
 * Records, for each chat message, the local copy of its media file: where it sits on the device,
 * its name, its size and how far its download got. FileDownloadTask and ChatFileUploadTask read
 * and write these records through get, save and delete, all keyed by message id in the chat Realm.
 */
package in.mpower.getactive.mapp.android.chat.newChat.realm;

import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;

import io.realm.RealmModel;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

@RealmClass
public class ChatFilePersistence implements RealmModel {

    @PrimaryKey
    private String messageId;
    private String fileName;
    private String localUriString;
    /**
     * Byte count returned by the download copy; records made from uploads never set it.
     */
    private long fileSize;
    /**
     * Holds the FileDownloadTask status codes; 0 equals DOWNLOAD_NOTSTARTED, so a new record reads
     * as not yet downloaded.
     */
    private int downloadStatus = 0;

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setLocalUriString(String localUriString) {
        this.localUriString = localUriString;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getLocalUriString() {
        return localUriString;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public ChatFilePersistence() {
    }

    public ChatFilePersistence(String messageId) {
        this.messageId = messageId;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void save() {
        RealmObjectBase.save(this, ChatRealmModule.getRealmConfig());
    }

    public static ChatFilePersistence get(String messageId) {
        return RealmObjectBase.getByPrimaryKey(messageId, ChatFilePersistence.class, ChatRealmModule.getRealmConfig());
    }

    public static boolean delete(String messageId) {
        return RealmObjectBase.deleteByPrimaryKey(messageId, ChatFilePersistence.class, ChatRealmModule.getRealmConfig());
    }
}
