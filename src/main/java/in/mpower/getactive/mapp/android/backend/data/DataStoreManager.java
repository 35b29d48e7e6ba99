/*
 * Keeps a process-wide cache of bitmaps in memory, backed by image files and by a preferences file
 * that holds one last-touched timestamp per image key. It also stores the cookies of the shared
 * CookieManager as text in the default preferences, a separate preferences file of sync payloads
 * for each BLE device, and a registry of devices as JSON. Building the singleton loads the image
 * cache first and the saved cookies second. Most methods get their Context from
 * MainActivity.getCustomAppContext() and do nothing when it is null; the sync-data methods take
 * their Context as an argument and share one lock.
 */
package in.mpower.getactive.mapp.android.backend.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import in.mpower.getactive.mapp.android.MainActivity;
import in.mpower.getactive.mapp.android.R;
import in.mpower.getactive.mapp.android.backend.data.adapter.DataAdapterException;
import in.mpower.getactive.mapp.android.backend.data.adapter.JSONAdapter;
import in.mpower.getactive.mapp.android.ble.DeviceDetails;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;
import in.mpower.getactive.mapp.android.utils.FileUtility;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DataStoreManager {
	/**
	 * The single instance, created lazily and replaced whenever instance(true) is called.
	 */
	private static DataStoreManager _instance = null;

	// This is in memory map of images
	private static Hashtable<String, Bitmap> _imageMap = new Hashtable<String, Bitmap>();
	// This is to sync the persisted data
	private static Hashtable<String, Date> _imageLRUMap = new Hashtable<String, Date>();

	/**
	 * A null store gives the default in-memory CookieStore; loadSharedPreferencesCookies fills it
	 * and saveSharedPreferencesCookies writes it out.
	 */
	public static CookieManager _cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	/**
	 * Prefixed to the lowercased device address to name one preferences file per device, so
	 * "AA:BB" and "aa:bb" share a file.
	 */
	private static final String SYNCDATA_PREF = "ga_ble_sync_data__";

	/**
	 * Passing refresh as true builds a fresh instance, which reloads the images and cookies. On
	 * failure the field goes back to null so the next call tries again.
	 */
	public static synchronized DataStoreManager instance(boolean refresh) throws DataException {
		if (_instance == null || refresh) {
			try {
				_instance = new DataStoreManager();
			} catch (Exception e) {
				_instance = null;
				throw new DataException("Unable to instantiate DataStoreManager.", e);
			}
		}
		return _instance;
	}

	/**
	 * Images load before cookies; each loader reads the app Context and skips its work when the
	 * Context is missing.
	 */
	private DataStoreManager() {
		long curr = System.currentTimeMillis();
		try {
			loadImageMap();
		} finally {
			long end = (System.currentTimeMillis() - curr);
		}

		curr = System.currentTimeMillis();
		try {
			// Load Persistent Cookies
			loadSharedPreferencesCookies();
		} finally {
			long end = (System.currentTimeMillis() - curr);
		}
	}

	/**
	 * Writes cookies only; image timestamps are written by updatePreferencesForKey or
	 * syncPreferences.
	 */
	public void sync() {
		saveSharedPreferencesCookies();
	}

	public static Bitmap getImageForKey(String pKey) {
		Bitmap retImg = null;
		if (pKey == null || pKey.trim().length() == 0) {
			retImg = null;
		} else {
			String key = pKey.replaceAll("http://www.fitness-portal.example/", "").replaceAll("/", "_");

			retImg = _imageMap.get(key);
			if (retImg != null) {
				// touched when serviced from in memory
				if (!_imageLRUMap.containsKey(key)) {
					_imageLRUMap.put(key, new Date(System.currentTimeMillis()));
					updatePreferencesForKey(key, System.currentTimeMillis());
				}
			}
		}
		return retImg;
	}

	/**
	 * The memory copy is always replaced. The file is written only for a key with no timestamp; if
	 * that write fails no timestamp is kept, so the next store tries again. A known key only gets
	 * a new time in preferences.
	 */
	public static void storeImageForKey(String pKey, Bitmap pBitmap) {
		boolean status = false;
		if (pKey != null && pKey.trim().length() != 0) {
			String key = pKey.replaceAll("http://www.fitness-portal.example/", "").replaceAll("/", "_");

			_imageMap.put(key, pBitmap);
			if (!_imageLRUMap.containsKey(key)) {
				status = FileUtility.storeImage(MainActivity.getCustomAppContext(), pBitmap, key);
				if (status) {
					_imageLRUMap.put(key, new Date(System.currentTimeMillis()));
					updatePreferencesForKey(key, System.currentTimeMillis());
				}
			} else {
				updatePreferencesForKey(key, System.currentTimeMillis());
			}
		}
	}

	/**
	 * Writes one key with a synchronous commit.
	 */
	public static void updatePreferencesForKey(String pKey, long pTimeMillis) {
		Context ctx = MainActivity.getCustomAppContext();
		if (ctx != null) {
			SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.image_pref), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putLong(pKey, pTimeMillis);
			editor.commit();
		}
	}

	/**
	 * Holding the Hashtable's own lock stops puts and clears during the iteration, since Hashtable
	 * methods lock on the same object; all times go out in one commit.
	 */
	public void syncPreferences() {
		Context ctx = MainActivity.getCustomAppContext();
		if (ctx != null) {
			SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.image_pref), Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = sharedPref.edit();
			synchronized (_imageLRUMap) {
				for (Map.Entry<String, Date> entry : _imageLRUMap.entrySet()) {
					long millis = entry.getValue().getTime();
					editor.putLong(entry.getKey(), millis);
				}
			}
			editor.commit();
		}
	}

	/**
	 * Every stored key gets a timestamp entry, but only keys whose file loads get a bitmap. The
	 * newest-first order sets only the loading sequence, because Hashtable keeps no order.
	 */
	private void loadImageMap() {
		Context ctx = MainActivity.getCustomAppContext();
		if (ctx != null) {
			SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.image_pref), Context.MODE_PRIVATE);
			// The cast assumes every value in this file is a Long, which the comparator needs.
			Map<String, Long> prefMap = (Map<String, Long>) sharedPref.getAll();
			prefMap = sortByComparator(prefMap);
			if (prefMap != null) {
				for (Map.Entry<String, Long> entry : prefMap.entrySet()) {

					_imageLRUMap.put(entry.getKey(), new Date(entry.getValue()));
					Bitmap bmp = FileUtility.loadImage(ctx, entry.getKey());
					if (bmp != null) {
						_imageMap.put(entry.getKey(), bmp);
					}
				}
			}
		}
	}

	/**
	 * Sorts entries by value, highest first, into an insertion-ordered map. Values 100, 300, 200
	 * come out as 300, 200, 100; equal values keep their order because the sort is stable.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Map sortByComparator(Map unsortMap) {

		List list = new LinkedList(unsortMap.entrySet());

		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((Comparable) ((Map.Entry) (o2)).getValue()).compareTo(((Map.Entry) (o1)).getValue());
			}
		});

		Map sortedMap = new LinkedHashMap();
		for (Iterator it = list.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		return sortedMap;
	}

	/**
	 * Each cookie's toString text goes on its own line under "gahttpcookie", the format
	 * loadSharedPreferencesCookies splits back.
	 */
	public void saveSharedPreferencesCookies() {
		Context ctx = MainActivity.getCustomAppContext();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = sharedPref.edit();

		CookieStore cookieJar = _cookieManager.getCookieStore();
		List<HttpCookie> cookies = cookieJar.getCookies();
		editor.putString("gahttpcookie", TextUtils.join("\n", cookies));
		editor.commit();
	}

	/**
	 * Removes only the saved text; cookies already in the in-memory store stay.
	 */
	public void removeSharedPreferncesCookies() {
		Context ctx = MainActivity.getCustomAppContext();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("gahttpcookie");
		editor.commit();
	}

	/**
	 * Removes only the password entry from the default preferences file.
	 */
	public void resetUserDetails() {

		Context ctx = MainActivity.getCustomAppContext();
		SharedPreferences sharedPref = ctx.getSharedPreferences(ctx.getString(R.string.defaultPref), Context.MODE_PRIVATE);
		String rsPassword = ctx.getString(R.string.password);
		SharedPreferences.Editor edit = sharedPref.edit();
		edit.remove(rsPassword);
		edit.commit();
	}

	/**
	 * Splits each line at the first "=" only, so "sid=a=b" gives name "sid" and value "a=b". An
	 * empty saved string yields no cookies. Every cookie is attached to the same single URI.
	 */
	public void loadSharedPreferencesCookies() {
		Context ctx = MainActivity.getCustomAppContext();
		if (ctx == null) {
			Log.wtf("TRACE", "context null");
		} else {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

			for (String cookie : TextUtils.split(sharedPref.getString("gahttpcookie", ""), "\n")) {
				String[] split = cookie.split("=", 2);

				HttpCookie httpCookie = new HttpCookie(split[0], split[1]);
				CookieStore cookieJar = _cookieManager.getCookieStore();
				try {
					cookieJar.add(new URI("http://www.fitness-portal.example/"), httpCookie);
				} catch (URISyntaxException e) {
					Log.e("TRACE", "Error adding cookie", e);
				}
			}
		}
	}

	/**
	 * Clears memory only; files and stored timestamps stay, so a refreshed instance loads them
	 * again.
	 */
	public void invalidateAllImages() {
		_imageMap.clear();
		_imageLRUMap.clear();
	}

	/**
	 * Writes one entry into the device's file, replacing any value already under the same key. All
	 * four sync-data methods hold _syncLock so their edits do not interleave.
	 */
	public static void persistSyncData(String p_deviceAddress, String p_data, String p_key, Context p_appContext) {

		synchronized (_syncLock) {
			Log.d("TRACE", "Persisting Data. Length - " + p_data.length() + ", Key - " + p_key + ", device - " + p_deviceAddress);
			SharedPreferences sharedPref = p_appContext.getSharedPreferences((SYNCDATA_PREF + p_deviceAddress.toLowerCase()), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(p_key, new String(p_data));
			editor.commit();
		}
		Log.d("TRACE", "Persisted");
	}

	private static final Object _syncLock = new Object();

	/**
	 * The cast assumes every value in the device's file is a String.
	 */
	public static Map<String, String> getSyncData(String p_deviceAddress, Context p_appContext) {

		synchronized (_syncLock) {
			SharedPreferences sharedPref = p_appContext.getSharedPreferences((SYNCDATA_PREF + p_deviceAddress.toLowerCase()), Context.MODE_PRIVATE);
			return (Map<String, String>) sharedPref.getAll();
		}
	}

	/**
	 * All listed keys are removed in one commit; keys that are not present are ignored.
	 */
	public static void removeSyncData(String p_deviceAddress, List<String> p_keys, Context p_appContext) {

		synchronized (_syncLock) {
			SharedPreferences sharedPref = p_appContext.getSharedPreferences((SYNCDATA_PREF + p_deviceAddress.toLowerCase()), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			for (String key : p_keys) {
				Log.d("TRACE", "Removing key - " + key);
				editor.remove(key);
			}
			editor.commit();
		}
	}

	/**
	 * Removes every entry in the device's file.
	 */
	public static void clearSyncData(String p_deviceAddress, Context p_appContext) {

		synchronized (_syncLock) {
			Context ctx = MainActivity.getCustomAppContext();
			SharedPreferences sharedPref = p_appContext.getSharedPreferences((SYNCDATA_PREF + p_deviceAddress.toLowerCase()), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.clear();
			editor.commit();
		}
		Log.d("TRACE", "Cleared Sync data.");
	}

	/**
	 * Keyed by device address, so a second add for the same address replaces the first. If toJSON
	 * fails the error is logged and the commit runs with nothing to change.
	 */
	public static void addDeviceToSyncList(Context p_applicationContext, DeviceDetails p_device) {
		SharedPreferences sharedPref = p_applicationContext.getSharedPreferences(p_applicationContext.getString(R.string.ble_devices_pref), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		try {
			editor.putString(p_device._deviceAddress, p_device.toJSON());
		} catch (DataAdapterException e) {
			Log.e("TRACE", "ERROR", e);
		}
		editor.commit();
	}

	/**
	 * Entries that fail to parse are logged and left out, so the result can hold fewer devices
	 * than the file.
	 */
	public static Map<String, DeviceDetails> getAllSyncRegisteredDevices(Context p_applicationContext) {
		SharedPreferences sharedPref = p_applicationContext.getSharedPreferences(p_applicationContext.getString(R.string.ble_devices_pref), Context.MODE_PRIVATE);
		Map<String, String> allDevices = (Map<String, String>) sharedPref.getAll();
		Map<String, DeviceDetails> retMap = new HashMap<String, DeviceDetails>();
		Iterator<Map.Entry<String, String>> iterator = allDevices.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> next = iterator.next();
			String deviceAddress = next.getKey();
			String deviceDetailsJson = next.getValue();
			try {
				DeviceDetails details = JSONAdapter.toObject(deviceDetailsJson, DeviceDetails.class);
				retMap.put(deviceAddress, details);
			} catch (DataAdapterException e) {
				Log.e("TRACE", "ERROR", e);
			}
		}
		return retMap;
	}

}
