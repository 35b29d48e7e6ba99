/*
 * Asks a server, on a background thread, whether a paired device is registered, and reports the
 * outcome to a callback on the UI thread. The constructor fixes the user id: the logged-in user if
 * there is one, otherwise the email passed in. getRequestString builds a form body from the
 * wrapped device's details. doInBackground posts that body and maps the reply to one of the
 * STATUS_ constants in _statusCode. onPostExecute hands _statusCode and the parsed response to the
 * callback. For accepted statuses, the user id and display name in the response are written into
 * the wrapped DeviceDetails from the worker thread.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.os.AsyncTask;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/** Check the status of device id with server */
public class DeviceStatusCheckAsyncTask extends AsyncTask<Void, Void, Boolean> {
		private static final String LOG_TAG = "SERVER_CHECK";

		// logged in user if any, otherwise the email id passed in
		private final String emailID;

		private static final String REQUEST_PARAM_DEVICE_ID = "deviceid";
		private static final String REQUEST_PARAM_USER_ID = "userid";
		private static final String REQUEST_PARAM_CLIENT_TOKEN = "clienttoken";
		private static final String REQUEST_PARAM_APP_VERSION = "appversion";
		private static final String REQUEST_PARAM_TIMEZONE = "timezone";
		private static final String REQUEST_PARAM_SYSTEM_VERSION = "systemversion";

		private static final String REQUEST_PARAM_DEVICE_NAME = "devicename";

		private static final String REQUEST_PARAM_DEVICE_TYPE = "devicetype";

		private static final String REQUEST_PARAM_ORG_CODE = "orgcode";

		
		/**
		 * Only 0, 1 and 5 are taken from the server reply as they are; the other codes are set by
		 * this class to describe failures.
		 */
		public static final int STATUS_REGISTERED = 0;
		public static final int STATUS_NOT_REGISTERED = 1;
		public static final int STATUS_INVALID_DEVICE = 2;
		public static final int STATUS_WHITELIST_FAILED = 5;
		public static final int STATUS_SERVER_ERROR = 6;
		public static final int STATUS_UNKNOWN_ERROR = 7;
		public static final int STATUS_INVALID_ORG_CODE = 8;
		public static final int STATUS_INET_ERROR = 10;

		private DeviceStatusCheckCallback _callback = null;
		/**
		 * Stays -1 when the request body cannot be built or the response has no body, so in those
		 * cases the callback receives -1.
		 */
		private int _statusCode = -1;
		/**
		 * Stays null for any failure before parsing, but is still set and passed on when the
		 * server returns an unaccepted status.
		 */
		private CheckDevRegResponse _checkDevResponse = null;

		private String _appVersion;
		private String _systemVersion;
		
		private DeviceWrapper _deviceWrapper;

		public DeviceStatusCheckAsyncTask(DeviceWrapper deviceWrapper,
				String appVersion, String systemVersion, DeviceStatusCheckCallback callback, String emailID) {
			super();
			_deviceWrapper = deviceWrapper;
			_appVersion = appVersion;
			_systemVersion = systemVersion;
			_callback = callback;
			// A logged-in user takes precedence, so the emailID argument is ignored whenever
			// someone is logged in.
			if (AuthManager.getInstance().isLoggedIn()){
				this.emailID = AuthManager.getInstance().getCurrentLoggedInUser();
			} else {
				this.emailID = emailID;
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			GALogger.info(LOG_TAG, "Checking the device id status with server.");
			String reqStr = getRequestString(_deviceWrapper);

			// A null body means JSON or URL encoding failed; the task returns without setting
			// _statusCode.
			if(reqStr == null){
				GALogger.warning(LOG_TAG, "No request string constructed. Aborting server check");
				return false;
			}

			
			GALogger.debug(LOG_TAG, "requestString length=" + reqStr.length());
			
			// Any exception thrown in this block, whether from the network call or from handling
			// the response, is reported as STATUS_INET_ERROR.
			try{
				 DataDownloadManager.DownloadStatus ds = DataDownloadManager.getInstance().download(
							new DataDownloadManager.DownloadRequest.Builder(
									"https://www.server.example/cr", null).method(
									HTTP_METHOD.POST).postData(reqStr.getBytes("UTF-8"))
									.build());
				 
				 // A null DownloadStatus has no response code, so it is reported as
				 // STATUS_SERVER_ERROR.
				 if(ds == null || !ds.isSuccess()){
					 // 653 is the server's response code for an unknown org code
					 _statusCode = (ds != null && ds.responseCode == 653) ? STATUS_INVALID_ORG_CODE : STATUS_SERVER_ERROR;
					 GALogger.warning(LOG_TAG, "Server access failed code=" + (ds != null ? String.valueOf(ds.responseCode) : "none"));
					 return false;
				 }
				 
				 if(ds.dataAsBytes == null){
					 return false;
				 }
				 
				 String data = new String(ds.dataAsBytes);
					GALogger.debug(LOG_TAG, "response data=" + data);
					_checkDevResponse = CheckDevRegResponse.instance(data, CheckDevRegResponse.class);
					int regStatus = _checkDevResponse.getUserstatus();

					GALogger.info(LOG_TAG, "registrationStatus=" + regStatus);

					// Any other value is rejected; for example a reply status of 3 sets
					// STATUS_INVALID_DEVICE and returns false.
					if ((regStatus == STATUS_NOT_REGISTERED)
							|| (regStatus == STATUS_REGISTERED)
							|| (regStatus == STATUS_WHITELIST_FAILED)) {
						_statusCode = regStatus;
						// Without a user object the status is still kept, but the device details
						// are left unchanged.
						CheckDevRegResponse.ChkDRUserInfo user = _checkDevResponse.getUser();
						if(user != null){
							_deviceWrapper.getDeviceDetails().setUserEmailId(user.getId());
							_deviceWrapper.getDeviceDetails().setDisplayName(user.getDisplayName());
						}
					} else {
						_statusCode = STATUS_INVALID_DEVICE;
						return false;
					}


			} catch(Exception ex){
				GALogger.warning(LOG_TAG, "Server access failed with exception. " + ex);
				_statusCode = STATUS_INET_ERROR;
				return false;
			}
			
			// True only for the three accepted registration statuses.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean status) {
			// The Boolean result is not forwarded, so the callback must rely on statusCode. A null
			// callback silently drops the result.
			if (_callback != null)
				_callback.handleDeviceStatusCheckResult(_statusCode,
						_checkDevResponse);
		}
		/**
		 * including user email ID in the request string of server
		 * @param deviceWrapper
		 * @return request string, or null if it could not be built
		 */
		private String getRequestString(DeviceWrapper deviceWrapper) {
			DeviceDetails dd = deviceWrapper.getDeviceDetails();
			
			// Keys are the REQUEST_PARAM_ names. Values may be null, for example when emailID or
			// the client token is missing.
			Map<String, String> reg = new HashMap<String, String>();
			reg.put(REQUEST_PARAM_USER_ID, emailID);
			reg.put(REQUEST_PARAM_DEVICE_ID, dd.getDeviceId()); // ${deviceid}
																// [Device's
																// generated id]
			reg.put(REQUEST_PARAM_APP_VERSION, _appVersion); // ${appversion}
			reg.put(REQUEST_PARAM_SYSTEM_VERSION, _systemVersion); // ${systemversion}
			reg.put(REQUEST_PARAM_TIMEZONE, TimeZone.getDefault().getID()); // ${timezone}
			reg.put(REQUEST_PARAM_DEVICE_TYPE, dd.getDeviceType()); // device
																	// type
			
			if("garmin".equalsIgnoreCase(deviceWrapper.getDeviceType().getDisplayName())){
				reg.put(REQUEST_PARAM_CLIENT_TOKEN, dd.getClientToken());
				reg.put(REQUEST_PARAM_ORG_CODE, dd.orgCode);
			}else if("fitbit".equalsIgnoreCase(deviceWrapper.getDeviceType().getDisplayName())){
				reg.put(REQUEST_PARAM_CLIENT_TOKEN, dd.getClientToken());
				reg.put(REQUEST_PARAM_ORG_CODE, dd.orgCode);
			}else if("gfit".equalsIgnoreCase(deviceWrapper.getDeviceType().getDisplayName())){
				reg.put(REQUEST_PARAM_ORG_CODE, dd.orgCode);
			}
			else{
				// The device name starts as the org code. It falls back to the Bluetooth device's
				// name when Assert.isValid rejects the org code and a BluetoothDevice is present.
				String dName = deviceWrapper.getDeviceDetails().orgCode;
				
				if(!Assert.isValid(dName)){
					if(deviceWrapper.getDevice() != null){
						dName = deviceWrapper.getDevice().getName();
					}
				}						
					// A null name is left out of the map rather than sent as null.
					if(dName != null) {
						reg.put(REQUEST_PARAM_DEVICE_NAME, dName);
					}
			}

			String jsonString = null;
			try {
				// The map is first serialised to JSON and then URL-encoded as UTF-8. Either
				// failure returns null, which aborts the check.
				jsonString = URLEncoder.encode(JSONAdapter.toJSON((Object) reg), "UTF-8");
			} catch (DataAdapterException e) {
				return null;
			} catch (UnsupportedEncodingException e) {
				return null;
			}
			
			
			// The body is one form field holding the URL-encoded JSON map, for example
			// d={"userid":"...","deviceid":"..."}. Values may be null.
			return "d="+jsonString;
		}

		/**
		 * Called once in onPostExecute with the final status code and the response, which may be
		 * null.
		 */
		public interface DeviceStatusCheckCallback {

			void handleDeviceStatusCheckResult(int statusCode,
					CheckDevRegResponse response);
		}

	}
