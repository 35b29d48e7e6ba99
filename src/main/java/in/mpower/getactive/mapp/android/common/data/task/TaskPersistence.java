/*
 * Stores one queued HTTP task as a Realm object so DataUploadTaskManager can reload it after a
 * restart. The request is flattened through the nested DLWrapper into a JSON string, and is
 * rebuilt into a fresh DownloadRequest builder when the task runs. The optional callback is kept
 * as its own JSON string. Records are grouped by namespace and ordered by seqNo, both indexed for
 * the reload query, and reads, saves and deletes go through RealmObjectBase with
 * CommonRealmModule's configuration.
 */
package in.mpower.getactive.mapp.android.common.data.task;

import in.mpower.getactive.mapp.android.common.auth.AuthOptions;
import in.mpower.getactive.mapp.android.common.data.CommonRealmModule;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.data.PersistableCallback;
import in.mpower.getactive.mapp.android.common.data.PostData;
import in.mpower.getactive.mapp.android.common.data.RealmObjectBase;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmModel;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

@RealmClass
public class TaskPersistence implements RealmModel {

    private static String LOG_CAT = "TaskPersistence";

    /**
     * Task id from DataUploadTaskManager, used as the key for deletes after completion and under
     * REPLACE.
     */
    @PrimaryKey
    private String id;

    /**
     * JSON form of a DLWrapper, the only stored copy of the request.
     */
    private String downloadRequestJSON;
    private String persistableCallback;
    /**
     * Not stored in Realm and set only by from, so records read back have it null and the request
     * must be rebuilt from JSON.
     */
    @Ignore
    private DataDownloadManager.DownloadRequest downloadRequest;

    private String type;
    @Index
    private String nameSpace;
    /**
     * Order within a namespace; getForNameSpace sorts on it ascending.
     */
    @Index
    private int seqNo;

    /**
     * Named realm configuration used by getRealmInstance; the other operations here pass
     * CommonRealmModule's configuration instead.
     */
    private static RealmConfiguration realmConfig = new RealmConfiguration
            .Builder()
            .name("data.task.realm")
            .modules(new CommonRealmModule())
            .build();

    protected static Realm getRealmInstance() {
        return Realm.getInstance(realmConfig);
    }

    /**
     * Public no-argument constructor as Realm requires for model classes; fields start empty and
     * are filled by from or by Realm.
     */
    public TaskPersistence() {
        id = null;
        type = null;
        nameSpace = null;
        seqNo = 0;
        downloadRequestJSON = null;
        persistableCallback = null;
        downloadRequest = null;
    }

    /**
     * The request is serialized first, so a multipart request throws IllegalArgumentException
     * before any record object is created. The live request is also kept on the object, though
     * only its JSON is stored.
     */
    public static TaskPersistence from(String nameSpace, Task task, String id, int seqNo) {
        DLWrapper dlWrapper = createDLJSON(task.getDownloadRequest());
        TaskPersistence taskPersistence = new TaskPersistence();
        taskPersistence.nameSpace = nameSpace;
        taskPersistence.id = id;
        taskPersistence.type = task.getType();
        taskPersistence.downloadRequestJSON = dlWrapper.toJSON();
        taskPersistence.downloadRequest = task.getDownloadRequest();
        taskPersistence.seqNo = seqNo;
        taskPersistence.persistableCallback = task.getPersistableCallback() == null ? null : task.getPersistableCallback().toJSON();
        return taskPersistence;
    }

    private static DLWrapper createDLJSON(DataDownloadManager.DownloadRequest downloadRequest) {
        if (downloadRequest.hasMultiPartUpload()) {
            throw new IllegalArgumentException("Multipart upload is not allowed in task");
        }
        return DLWrapper.fromDownloadRequest(downloadRequest);
    }

    public String getId() {
        return id;
    }

    /**
     * Rebuilds the callback from its stored JSON on each call.
     */
    public PersistableCallback getPersistableCallback() {
        return PersistableCallback.fromJSON(persistableCallback);
    }

    public int getSeqNo() {
        return seqNo;
    }

    /**
     * Returns this namespace's records in ascending seqNo order, passed through
     * RealmObjectBase.copyList with the open realm.
     */
    public static List<TaskPersistence> getForNameSpace(final String nameSpace) {
        return RealmObjectBase.executeStatement(realm -> {
            RealmQuery<TaskPersistence> taskPersistenceRealmQuery = realm.where(TaskPersistence.class);
            RealmResults<TaskPersistence> taskPersistenceRealmResults = taskPersistenceRealmQuery
                    .equalTo("nameSpace", nameSpace)
                    .sort("seqNo", Sort.ASCENDING)
                    .findAll();
            return RealmObjectBase.copyList(taskPersistenceRealmResults, realm);
        }, CommonRealmModule.getRealmConfig());
    }

    public String getType() {
        return type;
    }

    public String getNameSpace() {
        return nameSpace;
    }


    public boolean delete() {
        return RealmObjectBase.delete(this, CommonRealmModule.getRealmConfig());
    }

    public void startUpdate() {
        RealmObjectBase.startUpdate(this, CommonRealmModule.getRealmConfig());
    }

    public void save() {
        RealmObjectBase.save(this, CommonRealmModule.getRealmConfig());
    }

    /**
     * Deletes by id without a loaded object, as used when a task completes or is replaced.
     */
    public static boolean deleteByPrimaryKey(String id) {
        return RealmObjectBase.deleteByPrimaryKey(id, TaskPersistence.class, CommonRealmModule.getRealmConfig());
    }


    /**
     * Builds a new builder from the stored JSON each time; the caller adds callback and retry
     * options before building.
     */
    public DataDownloadManager.DownloadRequest.Builder getDownloadRequestBuilder() {
        return DLWrapper.fromJSON(downloadRequestJSON).toDownloadRequestBuilder();
    }

    /**
     * Plain fields mirroring a DownloadRequest so JSONAdapter can serialize it; only these
     * settings survive a round trip.
     */
    public static class DLWrapper {
        private String url = null;
        /**
         * Default for a wrapper built without fromDownloadRequest, which overwrites it with the
         * enum name.
         */
        private String method = HTTP_METHOD.POST.getCode();
        private boolean isJSON = false;
        private boolean isRequestCompression = false;
        private Map<String, String> ctags = null;
        private Map<String, String> headerMap = null;
        private String outputDataType = null;
        private PostData postData = null;
        private String contentType;
        private AuthOptions authOptions = null;
        private int connectTimeout = 0;
        private int readTimeout = 0;

        /**
         * Copies settings off the request. The output type is kept only when it is a plain Class,
         * stored by class name; other Type forms, such as parameterized types, leave it null.
         */
        private static DLWrapper fromDownloadRequest(DataDownloadManager.DownloadRequest downloadRequest) {
            DLWrapper downloadRequestJSON = new DLWrapper();
            downloadRequestJSON.url = downloadRequest.getUrl();
            downloadRequestJSON.method = downloadRequest.getMethod().name();
            downloadRequestJSON.ctags = downloadRequest.getCtags();
            downloadRequestJSON.headerMap = downloadRequest.getHeaderMap();
            downloadRequestJSON.postData = downloadRequest.getPostData();
            downloadRequestJSON.contentType = downloadRequest.getContentType();
            downloadRequestJSON.connectTimeout = downloadRequest.getConnectTimeout();
            downloadRequestJSON.readTimeout = downloadRequest.getReadTimeout();
            downloadRequestJSON.authOptions = downloadRequest.getAuthOptions();
            downloadRequestJSON.isJSON = downloadRequest.isJSON();
            downloadRequestJSON.isRequestCompression = downloadRequest.isRequestCompression();
            Type outputDataType = downloadRequest.getOutputDataType();
            if (outputDataType != null) {
                if (outputDataType instanceof Class) {
                    downloadRequestJSON.outputDataType = ((Class) outputDataType).getName();
                }
            }
            return downloadRequestJSON;
        }

        private DataDownloadManager.DownloadRequest toDownloadRequest() {
            return this.toDownloadRequestBuilder().build();
        }


        /**
         * The method is restored with HTTP_METHOD.valueOf, which matches the enum name written by
         * fromDownloadRequest. Auth is applied only when stored, and compression is disabled
         * unless the flag was saved as true.
         */
        private DataDownloadManager.DownloadRequest.Builder toDownloadRequestBuilder() {
            DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder(this.url, null)
                    .method(HTTP_METHOD.valueOf(this.method))
                    .connectTimeoutms(this.connectTimeout)
                    .readTimeoutms(this.readTimeout)
                    .ctags(this.ctags)
                    .header(this.headerMap)
                    .postData(this.postData)
                    .contentType(this.contentType);
            if (this.authOptions != null) builder.withAuth(this.authOptions);
            if (!this.isRequestCompression) {
                builder.disableCompression();
            }
            // A stored class name that no longer loads is skipped, leaving the builder without an
            // output type; isJSON picks asJSON over a plain output type.
            if (this.outputDataType != null) {
                Class clazz = getClass(this.outputDataType);
                if (clazz != null) {
                    if (isJSON) {
                        builder.asJSON(clazz);
                    } else {
                        builder.outputDataType(clazz);
                    }
                }
            }
            return builder;
        }

        /**
         * Returns null instead of throwing when the class is not found.
         */
        private Class getClass(String className) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException ex) {
                return null;
            }
        }

        /**
         * Logs serialization failures and rethrows them as RuntimeException, which propagates out
         * of from.
         */
        private String toJSON() {
            try {
                return JSONAdapter.toJSON(this);
            } catch (DataAdapterException ex) {
                GALogger.severe(LOG_CAT, "Failed to serialize DLWrapper", ex);
                throw new RuntimeException("Failed to serialize DLWrapper", ex);
            }
        }

        /**
         * Returns null when parsing fails.
         */
        private static DLWrapper fromJSON(String downloadRequestJSON) {
            try {
                return JSONAdapter.toObject(downloadRequestJSON, DLWrapper.class);
            } catch (DataAdapterException ex) {
                return null;
            }
        }

    }

}
