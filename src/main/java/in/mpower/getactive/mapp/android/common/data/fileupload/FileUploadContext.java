/*
 * Bundles the thread pool and the Android Context that upload code passes around together. Both
 * are final and fixed at construction, and getAppContext returns the Context exactly as given.
 */
package in.mpower.getactive.mapp.android.common.data.fileupload;

import android.content.Context;

import in.mpower.getactive.mapp.android.common.utils.ThreadPool;

final class FileUploadContext {

    private final ThreadPool _threadPool;
    private final Context _context;

    public FileUploadContext(ThreadPool threadPool, Context context) {
        _threadPool = threadPool;
        _context = context;
    }

    public ThreadPool getThreadPool() {
        return _threadPool;
    }

    public Context getAppContext() {
        return _context;
    }
}
