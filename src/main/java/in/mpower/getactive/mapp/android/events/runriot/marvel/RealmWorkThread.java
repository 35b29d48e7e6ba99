/*
 * HandlerThread running posted Runnables one by one on its looper; start it, then call
 * prepareHandler before postTask.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel;

import android.os.Handler;
import android.os.HandlerThread;

class RealmWorkThread extends HandlerThread {
	private Handler mWorkerHandler;

	public RealmWorkThread(String name) {
		super(name);
	}

	public void postTask(Runnable task) {
		mWorkerHandler.post(task);
	}

	public void prepareHandler() {
		mWorkerHandler = new Handler(getLooper());
	}
}
