/*
 * Keeps a process-wide registry of named pools of background HandlerThread workers and spreads
 * posted Runnables across a pool's workers in rotation. create, withsingleThread and get share the
 * static map under the ThreadPool.class lock, and each new pool starts and waits for all its
 * workers before it accepts tasks. Each worker dispatches through a TaskHandler that holds tasks
 * back while paused, resends them on resume, and wraps every run in the optional ExecuteHook. An
 * optional UI worker posts to the main looper instead of its own thread. shutdown stops and joins
 * the workers, then removes the pool from the registry.
 */
package in.mpower.getactive.mapp.android.common.utils;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Executor;

/**
 * A very simple threadpool implementation. Once a task has been assigned
 * to a worker thread, it cannot be transferred.
 */
public final class ThreadPool implements Executor {

    public static final String DEFAULT_THREAD_POOL_NAME = "_GA_TP_DEFAULT_";

    private List<Worker> _workers = null;
    private Worker _uiWorker = null;
    /**
     * Starts at -1 so the first round-robin step lands on index 0; with three workers, posts go to
     * 0, 1, 2, 0 and so on.
     */
    private int _lastAllocationIndex = -1;
    /**
     * Static map from pool name to pool; every access is guarded by the ThreadPool.class monitor,
     * either through static synchronized methods or the block in shutdown.
     */
    private static Map<String, ThreadPool> _pools =
            new HashMap<>();
    private String _name;
    /**
     * Set only after every worker has a handler, and cleared at the end of shutdown;
     * postTaskInternal drops tasks while it is false.
     */
    private boolean _isRunning = false;
    /**
     * Read from each worker thread when a task is dispatched; a null hook means tasks run with no
     * pre/post calls and pause cannot be bypassed.
     */
    private ExecuteHook _executeHook = null;

    /**
     * Regular workers are named name_1 to name_N; the UI worker reuses the bare name and never
     * enters the round-robin list.
     */
    private ThreadPool(String name, int maxWorkers, boolean createUIThread) {
        this._name = name;
        this._workers = new ArrayList<>(maxWorkers);
        int counter = 0;
        while (counter < maxWorkers) {
            counter++;
            this._workers.add(new Worker(name + "_" + counter));
        }
        if (createUIThread) {
            this._uiWorker = new Worker(name, true);
        }
    }

    private ThreadPool(String name) {
        this(name, 1);
    }

    private ThreadPool(String name, int maxWorkers) {
        this(name, maxWorkers, false);
    }

    public static ThreadPool create(String name, int maxWorkers) {
        return create(name, maxWorkers, false);
    }

    /**
     * An existing pool with the same name is returned unchanged, ignoring the maxWorkers and
     * createUIWorker arguments given here.
     */
    public static synchronized ThreadPool create(
            String name,
            int maxWorkers,
            boolean createUIWorker) {
        if (_pools.containsKey(name)) {
            return get(name);
        }
        ThreadPool item = new ThreadPool(name, maxWorkers, createUIWorker);
        item.start();
        _pools.put(name, item);
        return item;
    }

    public static synchronized ThreadPool withsingleThread(String name){
        if (_pools.containsKey(name)) {
            return get(name);
        }
        ThreadPool item = new ThreadPool(name, 1, false);
        item.start();
        _pools.put(name, item);
        return item;
    }

    /**
     * Returns null when no pool is registered under the name.
     */
    public static synchronized ThreadPool get(String name) {
        return _pools.get(name);
    }

    /**
     * Lazily builds a single-worker default pool; calling create from here is fine because the
     * class lock is reentrant.
     */
    public static synchronized ThreadPool get() {
        ThreadPool pool = _pools.get(DEFAULT_THREAD_POOL_NAME);
        if (pool != null) {
            return pool;
        }
        return create(DEFAULT_THREAD_POOL_NAME, 1);
    }

    public void setExecuteHook(ExecuteHook hook) {
        this._executeHook = hook;
    }

    @Override
    public void execute(@NonNull Runnable runnable) {
        postTask(runnable);
    }

    public void postTask(Runnable runnable) {
        this.postTaskInternal(runnable, 0);
    }

    public void postTaskDelayed(Runnable runnable, long delay) {
        this.postTaskInternal(runnable, delay);
    }

    /**
     * Affects only the regular workers; the UI worker has its own pauseUIWoker and resumeUIWorker.
     */
    public void pause() {
        for (Worker worker : _workers) {
            worker.pause();
        }
    }

    public void resume() {
        for (Worker worker : _workers) {
            worker.resumex();
        }
    }

    public void pauseUIWoker() {
        if (_uiWorker != null) {
            _uiWorker.pause();
        }
    }

    public void resumeUIWorker() {
        if (_uiWorker != null) {
            _uiWorker.resumex();
        }
    }

    protected void postTaskInternal(Runnable runnable, long msec) {
        // Checked outside the lock, so a task posted before start finishes or after shutdown is
        // logged and discarded, not queued.
        if (!this._isRunning) {
            String error = String.format(
                    "Posting task to a non running thread pool, isRunning=%b",
                    this._isRunning);
            GALogger.warning("Threadpool", error);
            if (Constants.isCrashlyticsEnabled) {
                Crashlytics.log(error);
            }
            return;
        }
        synchronized (this) {
            int workerCount = _workers.size();
            // A single worker skips the rotation, leaving _lastAllocationIndex untouched.
            if (workerCount == 1) {
                if (msec <= 0) {
                    this._workers.get(0).postTask(runnable);
                } else {
                    this._workers.get(0).postDelayedTask(runnable, msec);
                }
                return;
            }

            // The index update and the choice of worker happen under the pool's lock so concurrent
            // posters never pick the same slot twice in a row.
            this._lastAllocationIndex = this._lastAllocationIndex + 1;
            if (this._lastAllocationIndex >= workerCount) {
                this._lastAllocationIndex = 0;
            }
            if (msec <= 0) {
                this._workers.get(this._lastAllocationIndex).postTask(runnable);
            } else {
                this._workers.get(this._lastAllocationIndex).
                        postDelayedTask(runnable, msec);
            }
        }
    }

    public void postTaskOnUIThread(Runnable runnable) {
        this.postTaskOnUIThreadInternal(runnable, 0);
    }

    public void postTaskDelayedOnUIThread(Runnable runnable, long msec) {
        this.postTaskOnUIThreadInternal(runnable, msec);

    }

    /**
     * Throws when the pool was created without a UI worker, and unlike regular posts it does not
     * consult _isRunning.
     */
    public void postTaskOnUIThreadInternal(Runnable runnable, long msec) {
        if (this._uiWorker == null) {
            throw new IllegalArgumentException(
                    "UI Thread is not enabled on this thread pool");
        }
        if (msec <= 0) {
            this._uiWorker.postTask(runnable);
        } else {
            this._uiWorker.postDelayedTask(runnable, msec);
        }
    }

    /**
     * Each worker is started before waitUntilReady, because waitUntilReady needs a live thread;
     * HandlerThread.getLooper blocks until that thread's looper exists.
     */
    private void start() {
        for (Worker worker : this._workers) {
            worker.start();
            worker.waitUntilReady();
        }
        if (this._uiWorker != null) {
            this._uiWorker.start();
            this._uiWorker.waitUntilReady();
        }
        this._isRunning = true;
    }

    /**
     * Graceful mode uses quitSafely on API 18 and later, which still runs messages already due;
     * quit, and the immediate mode, discards everything pending.
     */
    public void shutdown(boolean immediate) {

        for (Worker worker : this._workers) {
            if (!immediate) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    worker.quitSafely();
                } else {
                    worker.quit();
                }
            } else {
                worker.quit();
            }
        }

        // Joining after all quits have been issued lets the workers wind down in parallel; an
        // interrupted join is ignored and the worker is still closed.
        for (Worker worker : this._workers) {
            try {
                worker.join();
            } catch (InterruptedException e) {
                // nothing much to do here;
            }
            // Clears the paused backlog and drops the handler, so any later post to this worker
            // throws IllegalStateException.
            worker.close();
        }

        // This ends only the UI worker's own thread; its handler is bound to the main looper, so
        // tasks already posted there are not removed.
        if (this._uiWorker != null) {
            this._uiWorker.quit();
        }

        // Removing the name lets a later create with the same name build a fresh pool.
        synchronized (ThreadPool.class) {
            _pools.remove(this._name);
        }
        this._isRunning = false;
    }

    /**
     * Called on the worker thread for each Runnable; exceptions thrown by these methods are caught
     * and logged, while an exception from the task itself propagates and skips post.
     */
    public interface ExecuteHook {
        void pre(Runnable runnable);

        void post(Runnable runnable);

        /**
         * Returning true lets that Runnable run while its worker is paused instead of being held
         * back.
         */
        boolean shouldOverideThreadpoolPause(Runnable runnable);
    }

    /**
     * Overrides dispatchMessage, so only messages carrying a Runnable callback ever run; any other
     * message is silently dropped.
     */
    private final class TaskHandler extends Handler {

        /**
         * LIFO buffer of messages held while paused, guarded by this handler's monitor together
         * with isPaused.
         */
        Stack<Message> messages = new Stack<>();
        boolean isPaused = false;

        public TaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            synchronized (this) {
                if (isPaused && !overridePause(msg)) {
                    // A copy is stored because the looper recycles the original message once
                    // dispatch returns.
                    Message message = Message.obtain(msg);
                    messages.push(message);
                    GALogger.info("DataDownloadManager", "dispatchMessage. paused. Adding to pending messages. size=%d, msg=%s, %s", messages.size(), message.toString(), this.toString());
                    return;
                }
            }

            // The task runs outside the lock so a long task does not block pause or resume
            // callers.
            if (msg.getCallback() != null) {
                doPreExecuteHook(msg.getCallback());
                (msg.getCallback()).run();
                doPostExecuteHook(msg.getCallback());
            }
        }

        private void doPostExecuteHook(Runnable callback) {
            if (_executeHook == null) {
                return;
            }
            try {
                _executeHook.post(callback);
            } catch (Exception ex) {
                GALogger.warning(_name, "ExecuteHook.post call failed", ex);
            }
        }

        private void doPreExecuteHook(Runnable callback) {
            if (_executeHook == null) {
                return;
            }
            try {
                _executeHook.pre(callback);
            } catch (Exception ex) {
                GALogger.warning(_name, "ExecuteHook.pre call failed", ex);
            }
        }

        private boolean overridePause(Message msg) {
            if (_executeHook == null) {
                return false;
            }
            if (msg.getCallback() == null) {
                return false;
            }
            try {
                return _executeHook.shouldOverideThreadpoolPause(msg.getCallback());
            } catch (Exception ex) {
                GALogger.warning(_name, "ExecuteHook.shouldOverideThreadpoolPause call failed", ex);
                return false;
            }
        }

        private synchronized void pause() {
            this.isPaused = true;
        }

        /**
         * Held messages are popped from the stack, so tasks A, B, C held in that order are resent
         * as C, B, A.
         */
        private void resume() {
            synchronized (this) {
                isPaused = false;
                GALogger.info("DataDownloadManager", "Onresume. Adding %d pending messages", messages.size());
                while (!messages.empty()) {
                    Message msg = messages.pop();
                    GALogger.info("DataDownloadManager", "Onresume. Adding pending message %s, %s", msg.toString(), this.toString());
                    // Resent with no delay; the looper runs them later on the worker thread, not
                    // inline here.
                    sendMessage(msg);
                }
            }
        }

        private void close() {
            this.messages.clear();
        }
    }

    private final class HandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            return true;
        }
    }

    /**
     * A HandlerThread at background priority whose TaskHandler exists only between waitUntilReady
     * and close.
     */
    private final class Worker extends HandlerThread {

        private TaskHandler _taskHandler = null;
        private boolean _isUIThread = false;

        public Worker(String name, boolean isUIThread) {
            super(name, android.os.Process.THREAD_PRIORITY_BACKGROUND);
            this._isUIThread = isUIThread;
        }

        public Worker(String name) {
            this(name, false);
        }


        /**
         * For a UI worker the handler is bound to the main looper, so its tasks run on the main
         * thread rather than this one.
         */
        synchronized void waitUntilReady() {
            if (this.isAlive()) {
                this._taskHandler = new TaskHandler(_isUIThread ? Looper.getMainLooper() : this.getLooper());
            } else {
                throw new IllegalStateException("Should not be called on an unstarted thread");
            }
        }

        /**
         * Throws until waitUntilReady has run, and again after close.
         */
        void postTask(Runnable runnable) {
            if (this._taskHandler == null) {
                throw new IllegalStateException("Worker not yet started");

            }
            _taskHandler.post(runnable);
        }

        void postDelayedTask(Runnable runnable, long msec) {
            if (this._taskHandler == null) {
                throw new IllegalStateException("Worker not yet started");

            }
            _taskHandler.postDelayed(runnable, msec);
        }

        private void pause() {
            if (_taskHandler != null) {
                _taskHandler.pause();
            }
        }

        private void resumex() {
            if (_taskHandler != null) {
                _taskHandler.resume();
            }
        }

        private void close() {
            if (_taskHandler != null) {
                _taskHandler.close();
            }
            _taskHandler = null;
        }
    }
}
