/*
 * Stores one queued file upload as a Realm row. Each row is keyed by the request id and keeps the
 * request as JSON in settings, the status enum's name, a sequence number for ordering, and server
 * id, data and result strings. The setters return this for chaining, and save and startUpdate hand
 * the object to RealmObjectBase with the common Realm configuration.
 */
package in.mpower.getactive.mapp.android.common.data.fileupload;

import in.mpower.getactive.mapp.android.common.data.CommonRealmModule;
import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;

import io.realm.RealmModel;
import io.realm.Sort;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.util.List;

@RealmClass
public class FileUploadPersistence implements RealmModel {

    @PrimaryKey
    private String id;
    private String serverid;
    private String settings;
    @Index
    private String status;
    private int seqNo;
    private String data;
    private String result;

    /**
     * Realm needs a public no-argument constructor; the fields start null and seqNo starts at -1.
     */
    public FileUploadPersistence() {
        id = null;
        serverid = null;
        settings = null;
        status = null;
        seqNo = -1;
        data = null;
        result = null;
    }

    static FileUploadPersistence newInstance(String requestId, FileUploadRequest fileUploadRequest, STATUS status, int seqNo) {
        FileUploadPersistence fp = new FileUploadPersistence();
        fp.id = requestId;
        fp.settings = fileUploadRequest.toJSON();
        fp.setStatus(status);
        fp.seqNo = seqNo;
        return fp;
    }

    String getServerid() {
        return serverid;
    }

    FileUploadPersistence setServerid(String serverid) {
        this.serverid = serverid;
        return this;
    }

    FileUploadPersistence setStatus(STATUS status) {
        this.status = status.name();
        return this;
    }

    FileUploadPersistence save() {
        RealmObjectBase.save(this, CommonRealmModule.getRealmConfig());
        return this;
    }

    FileUploadPersistence startUpdate() {
        RealmObjectBase.startUpdate(this, CommonRealmModule.getRealmConfig());
        return this;
    }

    String getId() {
        return id;
    }

    String getSettings() {
        return settings;
    }

    STATUS getStatus() {
        // The status is stored as the enum name, which getAllPending compares against; a null
        // name, the default, or an unknown one makes valueOf throw.
        return STATUS.valueOf(status);
    }

    static FileUploadPersistence getbyId(String requestId) {
        return RealmObjectBase.getByPrimaryKey(requestId, FileUploadPersistence.class, CommonRealmModule.getRealmConfig());
    }

    FileUploadPersistence setData(String data) {
        this.data = data;
        return this;
    }

    FileUploadPersistence setResult(String result) {
        this.result = result;
        return this;
    }

    String getData() {
        return data;
    }

    String getResult() {
        return result;
    }

    static List<FileUploadPersistence> getAllPending() {
        // Selects every row whose status is not CALLBACK_COMPLETED, lowest sequence number first,
        // and returns the list built by RealmObjectBase.copyList inside the statement. For
        // example, rows with seqNo 3, 1 and 2, where 2 is CALLBACK_COMPLETED, come back in the
        // order 1, 3.
        return RealmObjectBase.executeStatement((realm) -> {
            return RealmObjectBase.copyList(realm.where(FileUploadPersistence.class).notEqualTo("status", STATUS.CALLBACK_COMPLETED.name()).sort("seqNo", Sort.ASCENDING).findAll(), realm);
        }, CommonRealmModule.getRealmConfig());
    }

    int getSeqNo() {
        return seqNo;
    }

    public FileUploadPersistence setRequest(FileUploadRequest fileUploadRequest) {
        this.settings = fileUploadRequest.toJSON();
        return this;
    }
}
