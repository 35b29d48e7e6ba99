package in.mpower.getactive.mapp.android.common.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.auth.AuthState;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;

//The purpose of this class is to be responsible for the health of GAService. The health is defined as:
//1. GAService"s process is alive, AND
//2. GAService has an appropriate notification (if the user enabled notifications)
public class ServiceContinuityManager {

	public static final String NOTIF_ENABLED_STATUS = "STATUS_NOTIFICATION_ENABLED";
	public static final boolean DEFAULT_VALUE_NOTIF_ENABLED = true;

	private static final String TAG = ServiceHandlerRegistry.LOG_TAG;
	private static final int JOB_SERVICE_THRESHOLD_API_LEVEL = 26; //API 26 is OREO

    private static final int JOBSERVICE_SCHEDULE_INTERVAL_MS = 60 * 1000;   // 60s

	/**
	 * Which container keeps the service handlers alive; the current one is kept in containerType.
	 */
	private enum CONTAINER_TYPES {
		IMMEDIATE,			//Just run the SH when called
		SERVICE_BG,			//Background service
		SERVICE_FG,			//Foreground service with an ongoing notification
		JOBSERVICE			//JobService introduced in Android 5.0 Lollipop.
	};


	/**
	 * A logged-in user gets the registry started at once and then a lasting container; a
	 * logged-out user only gets the in-process run.
	 */
	public static void onStart(Context context) {
		boolean isLoggedIn = AuthManager.getInstance().isLoggedIn();
		GALogger.info(TAG, "SCM:onStart: isLoggedIn=%b", isLoggedIn);
		if(isLoggedIn) {
			GAImmediate.now(context);
			startContainerForLoggedIn(context);
		} else {
			startContainerForLoggedOut(context);
		}
	}

	/**
	 * Does not stop an earlier container; onLogout calls stop before coming here.
	 */
	private static void startContainerForLoggedOut(Context context) {
		GALogger.info(TAG, "SCM:startContainerForLoggedOut: Starting GAImmediate");
		GAImmediate.now(context);
		containerType = CONTAINER_TYPES.IMMEDIATE;
	}

	@SuppressLint("NewApi")
    private static void startContainerForLoggedIn(Context context) {
		CONTAINER_TYPES containerType;
		// The auth user is synced from the profile before any container starts.
		checkAndSetAuthUser(context);
		//First, check to see if the user enabled notification
		boolean isEnabled = isNotificationEnabled();
		GALogger.info(TAG, "SCM:startContainerForLoggedIn: isNotifEnabled=%b", isEnabled);
		if(isEnabled) {
			GALogger.info(TAG, "SCM:startContainerForLoggedIn: Starting GAService as foreground" );
			GAService.startService(context, true);
			containerType = CONTAINER_TYPES.SERVICE_FG;
		} else if(Build.VERSION.SDK_INT >= JOB_SERVICE_THRESHOLD_API_LEVEL) {
			//If the status notification is not enabled and Android Oreo or later, then start GASJobService
			GAJobService.schedule(context, JOBSERVICE_SCHEDULE_INTERVAL_MS);
            GALogger.info(TAG, "SCM:startContainerForLoggedIn: Scheduling JobService for Oreo and later with an interval %d ms", JOBSERVICE_SCHEDULE_INTERVAL_MS);
			containerType = CONTAINER_TYPES.JOBSERVICE;
		} else {
			//Android version is earlier than Oreo, so start GAService as a background service
			GALogger.info(TAG, "SCM:startContainerForLoggedIn: Starting GAService as background. Android verison less than Oreo %d", Build.VERSION.SDK_INT );
			GAService.startService(context, false);
			containerType = CONTAINER_TYPES.SERVICE_BG;
		}

		ServiceContinuityManager.containerType = containerType;

	}
	/**
	 * Does nothing when already foreground; otherwise the current container is stopped before the
	 * foreground service starts.
	 */
	public static void onInfoBarEnabled(Context context) {
		GALogger.info(TAG, "SCM:onInfoBarEnabled");
		//If the status notification is enabled, start GAService as a foreground service, or change the usage from background to foreground service
		//
		if(containerType == CONTAINER_TYPES.SERVICE_FG) {
			GALogger.info(TAG, "SCM:onInfoBarEnabled:containerType is already SERVICE.");
			return;
		}

		//Stop the existing container type and enable GAService as foreground.
		stop(context);
		GAService.startService(context, true);

		containerType = CONTAINER_TYPES.SERVICE_FG;
	}

	@SuppressLint("NewApi")
	public static void onInfoBarDisabled(Context context) {
		GALogger.info(TAG, "SCM:onInfoBarDisabled");

		stop(context);

		if(Build.VERSION.SDK_INT >= JOB_SERVICE_THRESHOLD_API_LEVEL) {
			GAJobService.schedule(context, JOBSERVICE_SCHEDULE_INTERVAL_MS);
            GALogger.info(TAG, "SCM:onInfoBarDisabled: Scheduling JobService for Oreo and later with an interval %d ms", JOBSERVICE_SCHEDULE_INTERVAL_MS);
			containerType = CONTAINER_TYPES.JOBSERVICE;
		} else {
			//Android version is earlier than Oreo, so start GAService as a background service
			GALogger.info(TAG, "SCM:onInfoBarDisabled: Starting Service as background service" );
			GAService.startService(context, false);

			containerType = CONTAINER_TYPES.SERVICE_BG;
		}
	}
	
    /**
     * Handlers hear the logout before the container is stopped; afterwards only the in-process run
     * remains.
     */
    public static void onLogout(Context context, String userName) {
		GALogger.info(TAG, "SCM:onLogout:userID=%s, Propagating event to SH", userName);
		ServiceContinuityManager.getServiceHandlerRegistry().onLogout(userName);
		stop(context);
		startContainerForLoggedOut(context);
	}

    /**
     * Handlers are notified on a new thread, so the container may start before they see the login.
     */
    public static void onLogin(Context context, String userName) {
		GALogger.info(TAG, "SCM:onLogin:userID=%s, Propagating event to SH", userName);
		ServiceContinuityManager.getServiceHandlerRegistry().onLogin(userName);
		startContainerForLoggedIn(context);
	}

	//Stop the current container
	private static void stop(Context context) {
		if(containerType == null)
			return;

		switch (containerType) {
			case SERVICE_FG:
			case SERVICE_BG:
				GAService.stopService(context, containerType == CONTAINER_TYPES.SERVICE_FG);
				break;
			case JOBSERVICE:
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					GAJobService.cancel(context);
				}
				break;
			case IMMEDIATE:
				GAImmediate.stop();
				break;
		}

		containerType = null;
	}


	//*******************
	//	Bridge functions
	//*******************
	private static ServiceHandlerRegistry getServiceHandlerRegistry() {
		// The registry registers itself under CI_MODULE_NAME when it is created, so it must
		// already exist when this is called.
		CommunicationHandler handler = CommunicationHandler.getInstance();
		return (ServiceHandlerRegistry) handler.getCommunicationInterface(ServiceHandlerRegistry.CI_MODULE_NAME).getInterface();
	}

	/**
	 * Static, so it is lost with the process; null means no container.
	 */
	private static CONTAINER_TYPES containerType;

	/**
	 * Reads only the stored setting, default true; the system permission is not checked here.
	 */
	private static boolean isNotificationEnabled() {
		DataStoreManager.StoredItem<Boolean> isEnabled = DataStoreManager.getFromDefault(
				NOTIF_ENABLED_STATUS,
				DataStoreManager.ObjectType.BOOLEAN,
				DEFAULT_VALUE_NOTIF_ENABLED
		);
		return isEnabled.getData();
	}

	/**
	 * Copies the profile user id into the auth state when it differs from the current user.
	 * Returns without change if the profile, its details, the id or the auth state is null.
	 */
	private static void checkAndSetAuthUser(Context context) {
		ProfileDataManager pdm = ProfileDataManager.getInstance();
		UserProfile up = pdm.getData(null);
		String userId;
		if(up == null || up.getPersonalDetails() == null) {
			return;
		}

		userId = up.getPersonalDetails().getId();
		if(userId == null)
			return;

		String earlierId = AuthManager.getInstance().getCurrentLoggedInUser();
		if(userId.equals(earlierId))
			return;

		//Update the auth manager
		AuthState authState = AuthManager.getInstance().getAuthState();
		if(authState == null) {
			return;
		}
		authState.setUser(userId);
		AuthManager.getInstance().setAuthState(authState, context);
	}
}
