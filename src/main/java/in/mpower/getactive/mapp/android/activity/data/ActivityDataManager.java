/*
 * Gives access to activity and nutrition data through one singleton manager. Both backing
 * implementations are static, and init creates and initializes them lazily on each getInstance
 * call. getData and getNutritionData pass them through DataManager's getDataInternal with a
 * refresh policy. shutDown destroys and clears both, and the next getInstance rebuilds them, while
 * the manager instance itself stays the same.
 */
package in.mpower.getactive.mapp.android.activity.data;

import in.mpower.getactive.mapp.android.activity.device.ble.DeviceType;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager;
import in.mpower.getactive.mapp.android.common.data.DataManager;
import in.mpower.getactive.mapp.android.common.data.GetDataResult;
import in.mpower.getactive.mapp.android.common.data.RefreshPolicy;

public class ActivityDataManager extends DataManager {
	/**
	 * Static, so they are shared by the single instance and outlive it across shutDown and init
	 * cycles.
	 */
	private static ActivityData actDataImpl;
	private static NutritionData nutriDataImpl;

	public void addSyncData(Object data, DeviceType deviceType, TaskManager.DEVICE_SYNC_UPLOAD_STATUS deviceSyncStatus) {
		// Needs init to have run, that is getInstance, because actDataImpl is used without a null
		// check.
		actDataImpl.addSyncData(data, deviceType, deviceSyncStatus);
	}

	private ActivityDataManager() {
	}

	/**
	 * Each implementation is built and initialized at most once until shutDown clears it. The lock
	 * keeps two concurrent getInstance calls from creating two.
	 */
	private static synchronized void init(){
		if(actDataImpl == null) {
			actDataImpl = new ActivityDataImpl();
			actDataImpl.initialize();
		}

		if(nutriDataImpl == null) {
			nutriDataImpl = new NutritionDataImpl();
			nutriDataImpl.initialize();
		}
	}

	public static ActivityDataManager getInstance() {
		System.currentTimeMillis();
		init();
		return ActivityDataManager.Loader.INSTANCE;
	}

	/**
	 * False after shutDown, or while the activity implementation reports not ready.
	 */
	public boolean isReady() {
		return actDataImpl != null && actDataImpl.isReady();
	}

	public ActivityData getData(RefreshPolicy<ActivityData> policy) {
		GetDataResult<ActivityData> rPolicy = getDataInternal(actDataImpl, policy);
		return rPolicy.getAvailableData();
	}

	public NutritionData getNutritionData(RefreshPolicy<NutritionData> policy) {
		GetDataResult<NutritionData> rPolicy = getDataInternal(nutriDataImpl, policy);
		return rPolicy.getAvailableData();
	}

	public static boolean shutDown() {
		if(actDataImpl != null) {
			actDataImpl.destroy();
			actDataImpl = null;
		}
		if(nutriDataImpl != null) {
			nutriDataImpl.destroy();
			nutriDataImpl = null;
		}
		return true;
	}

	private static class Loader {
		/**
		 * Created when Loader is first touched, which is the first getInstance, after init has
		 * run.
		 */
		static volatile ActivityDataManager INSTANCE = new ActivityDataManager();
	}
}
