/*
 * Runs a process-wide queue of file uploads on a two-worker thread pool, backed by persisted
 * records so pending uploads survive restarts. start must run first. It builds the pool and the
 * shared FileUploadContext, and hooks network on/off events to pause and resume the pool. It also
 * reloads pending records as tasks, and addTask, setStatusCallback and setProgressCallback throw
 * until it has finished. Each new request is saved with a fresh UUID and the next sequence number
 * before its task is put in taskMap and scheduled. Status and result lookups use the in-memory
 * task or the persisted record.
 */
package in.mpower.getactive.mapp.android.common.data.fileupload;

import android.content.Context;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ThreadPool;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class FileUploader {

    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance publishes a
     * fully built object.
     */
    private static volatile FileUploader instance;
    public static final int MAX_WORKERS = 2;
    /**
     * 30 * 1024 * 1024 = 31,457,280 bytes.
     */
    public static final long MAX_UPLOAD_SIZE = 30 * 1024 * 1024;//30MB

    protected ThreadPool _threadPool;
    private static final String TP_NAME = "_GA_FILE_UPLOADER";
    private String LOG_TAG = "FileUploader";
    /**
     * Maps task id to live task; synchronized because tasks are added both from the populate
     * thread and from addTask callers.
     */
    private Map<String, FileUploadTask> taskMap = Collections.synchronizedMap(new HashMap<String, FileUploadTask>());
    /**
     * Static counter for upload sequence numbers, seeded in populateTasks; null until start has
     * run.
     */
    protected static AtomicInteger seqNo;
    /**
     * Set true only at the end of start, so callers are rejected while setup is still in progress.
     */
    protected AtomicBoolean _started = new AtomicBoolean();
    /**
     * Pauses the pool while the network is down and resumes it when it returns, so queued uploads
     * wait instead of running offline.
     */
    private DataDownloadManager.NWStateListener _nwNwStateListener = new DataDownloadManager.NWStateListener() {
        @Override
        public void onNetworkOn() {
            _threadPool.resume();
        }

        @Override
        public void onNetworkOff() {
            _threadPool.pause();
        }
    };
    protected Context context;
    protected FileUploadContext _fileUploadContext;

    private FileUploader() {
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static FileUploader getInstance() {
        if (instance == null) {
            synchronized (FileUploader.class) {
                if (instance == null) {
                    instance = new FileUploader();
                }
            }
        }
        return instance;
    }

    public final void start(final Context context) {
        // A second start while running returns without rebuilding the pool or re-registering the
        // listener.
        if (_started.get()) {
            return;
        }
        this.context = context;
        _threadPool = ThreadPool.create(TP_NAME, MAX_WORKERS, false);
        DataDownloadManager.getInstance().registerNWStateListener(_nwNwStateListener);
        // Built after the pool because the context carries it to every task.
        _fileUploadContext = new FileUploadContext(_threadPool, this.context);
        onPreStart();
        // Seeds seqNo before returning, so addTask can number new requests as soon as _started is
        // set.
        populateTasks();
        _started.set(true);
    }

    protected void populateTasks() {
        final List<FileUploadPersistence> taskList = FileUploadPersistence.getAllPending();
        if (taskList != null && !taskList.isEmpty()) {
            // The last pending record seeds the counter: with a last seq of 7 the counter starts
            // at 8, and the first new request gets 9 from incrementAndGet.
            final FileUploadPersistence fileUploadPersistence = taskList.get(taskList.size() - 1);
            final int seq = fileUploadPersistence.getSeqNo();
            FileUploader.seqNo = new AtomicInteger(seq + 1);
        } else {
            FileUploader.seqNo = new AtomicInteger(0);
        }
        // Persisted tasks are rebuilt and scheduled on a separate thread, so start returns without
        // waiting for them and new tasks may be added while this runs.
        Thread taskPopulateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (taskList == null) {
                    return;
                }
                for (final FileUploadPersistence fileUploadPersistence :
                        taskList) {
                    final FileUploadTask fileUploadTask = new FileUploadTask(fileUploadPersistence).setContext(_fileUploadContext);
                    GALogger.info(LOG_TAG, "Adding persisted pending upload task id %s", fileUploadPersistence.getId());
                    addTaskInternal(fileUploadPersistence.getId(), fileUploadTask);
                }
            }
        });
        taskPopulateThread.start();
    }


    public final void stop() {
        // Cleared first so addTask and the callback setters are refused while shutdown proceeds.
        _started.set(false);
        DataDownloadManager.getInstance().removeNWStateListener(_nwNwStateListener);
        // The pool is shut down and dropped; a later start builds a new one.
        _threadPool.shutdown(false);
        _threadPool = null;
        onPostStop();
    }

    /**
     * Shared by the reload and add paths: registers the task under its id, then schedules it.
     */
    private void addTaskInternal(String id, FileUploadTask task) {
        taskMap.put(id, task);
        task.schedule();
    }

    /**
     * The record is saved with status CREATED before the task is scheduled, so the request
     * survives a restart even if it never ran.
     */
    private String addTaskInternal(FileUploadRequest request) {
        this.validateRequest(request);
        String uniqId = createUniqId();
        int seqNumber = seqNo.incrementAndGet();
        FileUploadPersistence fileUploadPersistence = FileUploadPersistence.newInstance(uniqId, request, STATUS.CREATED, seqNumber);
        fileUploadPersistence.save();
        // The id is set on the request so the task built from it carries the same id as its
        // record.
        request.setId(uniqId);
        FileUploadTask fileUploadTask = new FileUploadTask(uniqId, request, STATUS.CREATED).setContext(_fileUploadContext);
        addTaskInternal(uniqId, fileUploadTask);
        GALogger.info(LOG_TAG, "Added new task with id=%s, seqno=%d", uniqId, seqNumber);
        return uniqId;
    }

    private void validateRequest(FileUploadRequest request) {

    }

    private String createUniqId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the UUID under which status, result and callbacks are looked up later.
     */
    public String addTask(FileUploadRequest request) {
        if (!_started.get()) {
            throw new RuntimeException("start need to be called before adding tasks");
        }
        return addTaskInternal(request);
    }

    /**
     * Returns null for a null id or an id with no persisted record; otherwise the status stored in
     * that record.
     */
    public STATUS getStatus(String taskId) {
        if (taskId == null) {
            return null;
        }
        if (taskMap.containsKey(taskId)) {
            FileUploadTask fileUploadTask = taskMap.get(taskId);
            fileUploadTask.getStatus();
        }
        FileUploadPersistence fileUploadPersistence = FileUploadPersistence.getbyId(taskId);
        if (fileUploadPersistence == null) {
            return null;
        } else {
            return fileUploadPersistence.getStatus();
        }
    }

    /**
     * A live task's own result is used when present, otherwise a result carrying only its status.
     * For tasks not in memory the persisted JSON result is parsed, with the same status-only
     * fallback.
     */
    public FileUploadResult getResult(String taskId) {
        if (taskId == null) {
            return null;
        }
        FileUploadResult result;
        if (taskMap.containsKey(taskId)) {
            FileUploadTask fileUploadTask = taskMap.get(taskId);
            result = fileUploadTask.getResult();
            if (result == null) {
                result = new FileUploadResult(fileUploadTask.getStatus());
            }
        } else {
            FileUploadPersistence fileUploadPersistence = FileUploadPersistence.getbyId(taskId);
            if (fileUploadPersistence == null) {
                return null;
            }
            result = FileUploadResult.fromJSON(fileUploadPersistence.getResult());
            if (result == null) {
                result = new FileUploadResult(fileUploadPersistence.getStatus());
            }
        }
        return result;
    }

    /**
     * For a task already in ERROR or CALLBACK_COMPLETED, the callback is invoked at once on the
     * caller's thread with CREATED as source status and the stored result and client context. For
     * other live tasks it is attached to the request. Returns false for unknown ids, and for ids
     * known only from storage in a non-terminal state.
     */
    public boolean setStatusCallback(String taskId, StatusCallback statusCallback) {
        if (!_started.get()) {
            throw new RuntimeException("start need to be called before setting callback");
        }
        STATUS status = getStatus(taskId);
        if (status == null) {
            return false;
        }
        if (status == STATUS.ERROR || status == STATUS.CALLBACK_COMPLETED) {
            FileUploadPersistence fileUploadPersistence = FileUploadPersistence.getbyId(taskId);
            FileUploadRequest fileUploadRequest = FileUploadRequest.fromJSON(fileUploadPersistence.getSettings());
            CallbackContext callbackContext = new CallbackContext(fileUploadRequest.getClientContext());
            FileUploadResult fileUploadResult = FileUploadResult.fromJSON(fileUploadPersistence.getResult());
            statusCallback.onStatusChange(callbackContext, taskId, STATUS.CREATED, fileUploadPersistence.getStatus(), fileUploadResult);
            return true;
        } else if (taskMap.containsKey(taskId)) {
            FileUploadTask fileUploadTask = taskMap.get(taskId);
            FileUploadRequest fileUploadRequest = fileUploadTask.getRequest();
            fileUploadRequest.setStatusCallback(statusCallback);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Progress can only be observed on a live, non-terminal task; terminal or unknown ids yield
     * false.
     */
    public boolean setProgressCallback(String taskId, ProgressCallback progressCallback) {
        if (!_started.get()) {
            throw new RuntimeException("start need to be called before setting callback");
        }
        STATUS status = getStatus(taskId);
        if (status == null) {
            return false;
        }
        if (status == STATUS.ERROR || status == STATUS.CALLBACK_COMPLETED) {
            return false;
        } else if (taskMap.containsKey(taskId)) {
            FileUploadTask fileUploadTask = taskMap.get(taskId);
            FileUploadRequest fileUploadRequest = fileUploadTask.getRequest();
            fileUploadRequest.setProgressCallback(progressCallback);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hook run at the end of stop, after the pool is shut down.
     */
    protected void onPostStop() {
    }

    /**
     * Hook run inside start after the pool and context exist and before persisted tasks are
     * reloaded.
     */
    protected void onPreStart() {
    }

    /**
     * sourceStatus and currentStatus give the transition being reported.
     */
    public interface StatusCallback {
        void onStatusChange(CallbackContext callbackContext, String taskId, STATUS sourceStatus, STATUS currentStatus, FileUploadResult fileUploadResult);
    }

    public interface ProgressCallback {
        void on(CallbackContext callbackContext, String taskId, int currentByte, int totalByte);
    }

}
