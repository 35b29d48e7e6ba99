/*
 * Runs persisted HTTP tasks one at a time per namespace. Each task is saved to storage, put on an
 * in-memory queue, and handed to a single-threaded DataDownloadManager with fixed retry options.
 * Consumption is a chain: construction or the first addTask starts it, and each completion
 * callback deletes the finished record and then takes the next task. On construction the
 * namespace's stored tasks are reloaded in sequence order, and the shared sequence counter is
 * raised past them. Put policies let callers replace or skip tasks of the same type that are still
 * queued.
 */
package in.mpower.getactive.mapp.android.common.data.task;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.PersistableCallback;
import in.mpower.getactive.mapp.android.common.data.RetryOptions;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.ThreadPool;

import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class DataUploadTaskManager {

    private static final String LOG_TAG = "DataUploadTaskManager";
    /**
     * Up to 15 retries at a fixed 500 ms cool-off (initial equals max), also retrying on server
     * errors.
     */
    private static RetryOptions retryOptions = RetryOptions.builder()
            .executeOrFail(false)
            .initialCoolOffms(500)
            .maxCoolOffms(500)
            .maxRetries(15)
            .retryOnServerError(true).build();
    private static volatile DataUploadTaskManager defaultInstance = null;
    private static String DEFAULT_NAME_SPACE = "_DUTM_DEF_NAMESPACE";
    /**
     * Static, so all instances share it. Each new instance raises it to at least the next number
     * after its own namespace's records.
     */
    private static AtomicInteger seqNo = null;
    private final String nameSpace;

    /**
     * Holds tasks not yet handed to the download manager; a task in progress has already been
     * taken off, so put policies do not see it.
     */
    private BlockingQueue<TaskPersistence> queue = null;

    private DataDownloadManager _dataDownloadManager;

    /**
     * Set after the first hand-off; from then on the completion callback keeps the chain going, so
     * addTask no longer calls consumeTask.
     */
    private boolean taskConsumedAtleastOnce = false;

    private DataUploadTaskManager(String nameSpace) {
        this.nameSpace = nameSpace;
        initialize();
    }

    private void initialize() {
        queue = new LinkedBlockingQueue<>();
        // Stored tasks come back sorted by ascending seqNo, so the last one has the highest: with
        // a last seqNo of 4 the counter is raised to 5 and the next addTask gets 6.
        List<TaskPersistence> persistenceList = TaskPersistence.getForNameSpace(this.nameSpace);
        if (persistenceList != null && !persistenceList.isEmpty()) {
            final int lastSeqNo = persistenceList.get(persistenceList.size() - 1).getSeqNo();
            seedSeqNo(lastSeqNo + 1);
            this.queue.addAll(persistenceList);
        } else {
            seedSeqNo(0);
        }
        // Each instance gets its own single-thread pool named after the namespace, so one
        // namespace's tasks run one at a time.
        _dataDownloadManager = DataDownloadManager.newInstance(ThreadPool.withsingleThread("TP_" + nameSpace));
        if (!this.queue.isEmpty()) {
            GALogger.info(LOG_TAG, "Adding %d persisted tasks", queue.size());
            consumeTask();
        } else {
            GALogger.info(LOG_TAG, "No persisted pending tasks found", queue.size());
        }
    }

    /**
     * Only raises the shared counter, never lowers it: at 9, seeding 3 leaves 9 and seeding 12
     * sets 12. The compare-and-set loop retries if an addTask increment lands between the read and
     * the set.
     */
    private static synchronized void seedSeqNo(int start) {
        if (seqNo == null) {
            seqNo = new AtomicInteger(start);
            return;
        }
        int current;
        while ((current = seqNo.get()) < start && !seqNo.compareAndSet(current, start)) {
        }
    }

    // Blocks until a task is available, then hands it to the download manager
    private void consumeTask() {
        try {
            // take blocks until a task is queued; when called from the completion callback it
            // holds that thread until the next task arrives.
            DataDownloadManager.DownloadRequest downloadRequest = createDLRequest(queue.take());
            _dataDownloadManager.addTask(downloadRequest);
            this.taskConsumedAtleastOnce = true;
        } catch (InterruptedException ex) {
        }
    }

    private DataDownloadManager.DownloadRequest createDLRequest(TaskPersistence taskPersistence) {
        DataDownloadManager.DownloadRequest.Builder builder = taskPersistence.getDownloadRequestBuilder();
        builder.callback(createCallback(taskPersistence)).retryOptions(retryOptions);
        return builder.build();
    }

    private DataDownloadManager.Callback createCallback(final TaskPersistence taskPersistence) {
        return new DataDownloadManager.Callback() {

            // Runs once per task when DataDownloadManager is done with it, on success or failure.
            // The stored callback runs first, then the record is deleted so it is not reloaded,
            // then the next task is pulled.
            @Override
            public void handleResult(DataDownloadManager.DownloadStatus result) {
                if (result.isSuccess()) {
                    GALogger.info(LOG_TAG, "Task %s success", taskPersistence.getId());
                } else {
                    GALogger.severe(LOG_TAG, "Task %s failed, code=%d", taskPersistence.getId(), result.responseCode);
                }
                doPersistableCallback(taskPersistence.getPersistableCallback(), result);
                TaskPersistence.deleteByPrimaryKey(taskPersistence.getId());
                consumeTask();
            }

            // Skipped when no callback was stored or it does not accept DownloadStatus; exceptions
            // from the callback are logged so the chain continues.
            private void doPersistableCallback(PersistableCallback persistableCallback, DataDownloadManager.DownloadStatus result) {
                if (persistableCallback == null) {
                    return;
                }
                if (!persistableCallback.validate(DataDownloadManager.DownloadStatus.class)) {
                    return;
                }
                try {
                    persistableCallback.apply(result);
                } catch (Exception ex) {
                    GALogger.warning("PersistableCallback", "Failed to apply callback", ex);
                }
            }
        };
    }

    public static DataUploadTaskManager getDefaultInstance() {
        if (defaultInstance == null) {
            synchronized (DataUploadTaskManager.class) {
                if (defaultInstance == null) {
                    defaultInstance = new DataUploadTaskManager(DEFAULT_NAME_SPACE);
                }
            }
        }
        return defaultInstance;
    }

    /**
     * Each call builds a separate manager with its own queue and pool, and each one reloads that
     * namespace's stored tasks.
     */
    public static DataUploadTaskManager newInstance(String nameSpace) {
        return new DataUploadTaskManager(nameSpace);
    }

    /**
     * The sequence number is drawn before the policy check, so a PUT_IF_NOT_PRESENT rejection
     * still uses up a number. Returns null when the task is skipped or the put is interrupted.
     */
    public synchronized String addTask(Task task, PUT_POLICY put_policy) {
        String taskId = createTaskID(task);
        TaskPersistence taskPersistence = TaskPersistence.from(this.nameSpace, task, taskId, seqNo.incrementAndGet());
        if (put_policy == PUT_POLICY.REPLACE) {
            removeTaskOfType(task.getType());
        } else if (put_policy == PUT_POLICY.PUT_IF_NOT_PRESENT) {
            if (hasTaskOfType(task.getType())) {
                return null;
            }
        }
        taskPersistence.save();
        try {
            queue.put(taskPersistence);
        } catch (InterruptedException ex) {
            return null;
        }
        // Starts the consume chain; the queue is non-empty here, so take returns at once.
        if (!taskConsumedAtleastOnce) {
            consumeTask();
        }
        return taskId;
    }

    /**
     * Only checks tasks still waiting in the queue.
     */
    private boolean hasTaskOfType(String type) {
        Iterator<TaskPersistence> iterator = queue.iterator();
        for (TaskPersistence taskPersistence : queue) {
            if (taskPersistence.getType().equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes matching queued tasks from both the queue and storage, using the iterator's remove.
     */
    private boolean removeTaskOfType(String type) {
        Iterator<TaskPersistence> iterator = queue.iterator();
        boolean removed = false;
        while (iterator.hasNext()) {
            TaskPersistence taskPersistence = iterator.next();
            if (taskPersistence.getType().equals(type)) {
                removed = true;
                iterator.remove();
                TaskPersistence.deleteByPrimaryKey(taskPersistence.getId());
            }
        }
        return removed;
    }

    /**
     * Type followed by milliseconds times 1000 plus a random 0 to 998: at 5 ms a task of type sync
     * gets an id from sync5000 to sync5998.
     */
    private String createTaskID(Task task) {
        long timestamp = System.currentTimeMillis() * 1000 + new Random().nextInt(999);
        return task.getType() + timestamp;
    }
}
