/*
 * Wraps Android SharedPreferences in static helpers that all use the one Context passed to
 * setContext, so setContext must run before any of them. Typed values travel as StoredItem pairs,
 * and their ObjectType picks the matching put or get call, either in the default preferences or in
 * a named private file. A comma-joined list of device ids sits under a resource-named key and is
 * guarded by a read-write lock. BLE sync payloads are stored per address and date under their
 * hash, with a residue set of addresses that still hold data; persistSyncData, getSyncData,
 * decodeData and removeSyncData are the write, read, decode and cleanup steps, serialized on one
 * lock.
 */
package in.mpower.getactive.mapp.android.common.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import in.mpower.getactive.mapp.android.common.R;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.BLEUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DataStoreManager
{
	/**
	 * Shared by every method and null until setContext; calls that dereference it directly, such
	 * as removeFromFile, then throw NullPointerException.
	 */
	private static Context context;
	/**
	 * Guards only the device-id list, so concurrent storeUserDetails calls cannot lose each
	 * other's read-modify-write, while readers may run together.
	 */
	private static final ReentrantReadWriteLock _userDetailsLock = new ReentrantReadWriteLock();
	/**
	 * Serializes persistSyncData, getSyncData and removeSyncData, so the residue set and the
	 * per-address files change as one step.
	 */
	private static final Object _syncLock = new Object();

	public static String[] getUserDetails()
	{
		// Returns null before setContext, but an empty array when Assert.isValid rejects the
		// stored string, so callers must handle both.
		if (context == null)
			return null;

		_userDetailsLock.readLock().lock();

		try
		{
			String dataStr = context.getSharedPreferences(context.getString(R.string.defaultPref),
					Context.MODE_PRIVATE).getString(context.getString(R.string.user),null);

			// For example, stored "a,b" yields {"a","b"}; entries come back exactly as split,
			// without trimming.
			return Assert.isValid(dataStr) ? dataStr.split(",") : new String[0];
		}
		finally
		{
			_userDetailsLock.readLock().unlock();
		}
	}

	/**
	 * Adds deviceId unless it is already present; an id containing a comma would read back as
	 * several ids.
	 */
	public static void storeUserDetails(String deviceId)
	{
		if (context == null)
			return;

		_userDetailsLock.writeLock().lock();

		try
		{
			SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.defaultPref),
					Context.MODE_PRIVATE);
			String key = context.getString(R.string.user);
			String dataStr = pref.getString(key, null);
			Set<String> ids = new HashSet<>();
			if (Assert.isValid(dataStr))
				Collections.addAll(ids, dataStr.split(","));

			// Returning inside try still releases the write lock through finally; the check
			// compares against the untrimmed stored entries.
			if (ids.contains(deviceId))
				return;

			ids.add(deviceId);


			// Rebuilt from a HashSet, so stored order is not kept: adding "c" to "a,b" may save
			// the three ids in any order.
			StringBuilder builder = new StringBuilder();

			for (String entry : ids)
			{
				// Entries rejected by Assert.isValid are dropped, and kept ones are trimmed before
				// joining.
				if (Assert.isValid(entry))
				{
					builder.append(entry.trim());
					builder.append(",");
				}
			}

			// Strips the trailing comma; an empty builder saves an empty string.
			dataStr = builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "";

			SharedPreferences.Editor editor = pref.edit();
			editor.putString(key, dataStr);

			// apply writes to disk asynchronously, but it updates the in-memory value at once, so
			// a following getUserDetails sees the new id.
			editor.apply();
		}
		finally
		{
			_userDetailsLock.writeLock().unlock();
		}
	}


	public static void setContext(Context context)
	{
		DataStoreManager.context = context;
	}

	/**
	 * The one-argument StoredItem has type STRING, so data must be a String or the cast in the map
	 * form throws ClassCastException.
	 */
	public static boolean saveToDefault(String key, Object data)
	{
		Map<String, StoredItem> tempMap = new HashMap<>();
		tempMap.put(key, new StoredItem(data));

		return saveToDefault(tempMap);
	}

	public static boolean saveToDefault(String key, Object data, ObjectType type)
	{
		Map<String, StoredItem> tempMap = new HashMap<>();
		tempMap.put(key, new StoredItem(data, type));

		return saveToDefault(tempMap);
	}

	/**
	 * Throws when setContext was never called; a map that Assert.isNonEmpty rejects writes nothing
	 * and still returns true.
	 */
	public static boolean saveToDefault(Map<String, StoredItem> data)
	{
		if (context == null)
			throw new IllegalArgumentException("Valid context not provided");

		if (!Assert.isNonEmpty(data))
			return true;

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		for (String key : data.keySet())
		{
			// A null map value makes item null and the switch throws NullPointerException; data
			// must match its declared type, for example a Long under INT throws
			// ClassCastException.
			StoredItem item = data.get(key);
			switch (item.getType())
			{
				case STRING:
					editor.putString(key, (String) item.getData());
					break;
				case INT:
					editor.putInt(key, (int) item.getData());
					break;
				case LONG:
					editor.putLong(key, (long) item.getData());
					break;
				case FLOAT:
					editor.putFloat(key, (float) item.getData());
					break;
				case BOOLEAN:
					editor.putBoolean(key, (boolean) item.getData());
					break;
				case STRINGSET:
					editor.putStringSet(key, (Set<String>) item.getData());
					break;
			}
		}

		// One apply commits every key together, and true is returned before the disk write
		// finishes.
		editor.apply();

		return true;
	}

	/**
	 * Defaults to STRING, so data must be a String.
	 */
	public static boolean saveToFile(String filename, String key, Object data)
	{
		return saveToFile(filename, key, data, ObjectType.STRING);
	}

	public static boolean saveToFile(String filename, String key, Object data, ObjectType type)
	{
		Map<String, StoredItem> tempMap = new HashMap<>();
		tempMap.put(key, new StoredItem(data, type));

		return saveToFile(filename, tempMap);
	}

	/**
	 * Same type dispatch as the default-preferences version, but writes into the private file
	 * named filename.
	 */
	public static boolean saveToFile(String filename, Map<String, StoredItem> data)
	{
		if (context == null)
			throw new IllegalArgumentException("Valid context not provided");

		if (!Assert.isNonEmpty(data))
			return true;

		SharedPreferences.Editor editor = context.getSharedPreferences(filename, Context.MODE_PRIVATE).edit();

		for (String key : data.keySet())
		{
			StoredItem item = data.get(key);
			switch (item.getType())
			{
				case STRING:
					editor.putString(key, (String) item.getData());
					break;
				case INT:
					editor.putInt(key, (int) item.getData());
					break;
				case LONG:
					editor.putLong(key, (long) item.getData());
					break;
				case FLOAT:
					editor.putFloat(key, (float) item.getData());
					break;
				case BOOLEAN:
					editor.putBoolean(key, (boolean) item.getData());
					break;
				case STRINGSET:
					editor.putStringSet(key, (Set<String>) item.getData());
					break;
			}
		}

		editor.apply();
		return true;
	}

	/**
	 * Reads as STRING; an absent key gives a StoredItem holding null.
	 */
	public static StoredItem getFromDefault(String key)
	{
		return getFromDefault(key, ObjectType.STRING);
	}

	public static StoredItem getFromDefault(String key, ObjectType type, Object defaultValue)
	{
		if (context == null)
			throw new IllegalArgumentException("Valid context not provided");

		// A key that fails Assert.isValid returns null data typed STRING, whatever type was asked
		// for.
		if (!Assert.isValid(key))
			return new StoredItem(null);

		return getValue(PreferenceManager.getDefaultSharedPreferences(context), key, type, defaultValue);
	}

	public static StoredItem getFromDefault(String key, ObjectType type)
	{
		if (context == null)
			throw new IllegalArgumentException("Valid context not provided");

		if (!Assert.isValid(key))
			return new StoredItem(null);

		return getValue(PreferenceManager.getDefaultSharedPreferences(context), key, type);
	}

	public static StoredItem getFromFile(String filename, String key)
	{
		return getFromFile(filename, key, ObjectType.STRING);
	}

	public static StoredItem getFromFile(String filename, String key, ObjectType type, Object defaultValue)
	{
		if (context == null)
			throw new IllegalArgumentException("Valid context not provided");

		if (!Assert.isValid(key))
			return new StoredItem(null);

		return getValue(context.getSharedPreferences(filename, Context.MODE_PRIVATE), key, type, defaultValue);
	}

	public static StoredItem getFromFile(String filename, String key, ObjectType type)
	{
		if (context == null)
			throw new IllegalArgumentException("Valid context not provided");

		if (!Assert.isValid(key))
			return new StoredItem(null);

		return getValue(context.getSharedPreferences(filename, Context.MODE_PRIVATE), key, type);
	}

	/**
	 * Absent keys fall back to fixed defaults: null for STRING and STRINGSET, 0 for the numeric
	 * types and false for BOOLEAN; a null type throws NullPointerException at the switch.
	 */
	private static StoredItem getValue(SharedPreferences prefs, String key, ObjectType type)
	{
		switch (type)
		{
			case STRING:
				return new StoredItem(prefs.getString(key, null), type);
			case INT:
				return new StoredItem(prefs.getInt(key, 0), type);
			case FLOAT:
				return new StoredItem(prefs.getFloat(key, 0f), type);
			case LONG:
				return new StoredItem(prefs.getLong(key, 0), type);
			case BOOLEAN:
				return new StoredItem(prefs.getBoolean(key, false), type);
			case STRINGSET:
				return new StoredItem(prefs.getStringSet(key, null), type);
		}

		return null;
	}

	/**
	 * The default is cast to the boxed type that matches the ObjectType, so for INT, LONG, FLOAT
	 * or BOOLEAN a null default throws NullPointerException on unboxing, and a default of the
	 * wrong class throws ClassCastException.
	 */
	private static StoredItem getValue(SharedPreferences prefs, String key, ObjectType type, Object defaultValue)
	{
		switch (type)
		{
			case STRING:
				return new StoredItem(prefs.getString(key, (String) defaultValue), type);
			case INT:
				return new StoredItem(prefs.getInt(key, (Integer) defaultValue), type);
			case FLOAT:
				return new StoredItem(prefs.getFloat(key, (Float) defaultValue), type);
			case LONG:
				return new StoredItem(prefs.getLong(key, (Long) defaultValue), type);
			case BOOLEAN:
				return new StoredItem(prefs.getBoolean(key, (Boolean) defaultValue), type);
			case STRINGSET:
				return new StoredItem(prefs.getStringSet(key, (Set<String>) defaultValue), type);
		}

		return null;
	}

	/**
	 * Unlike the save and get methods, this and the remove and clear methods below do no context
	 * check, so setContext must have run.
	 */
	public static boolean removeFromDefault(String key)
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
		return true;
	}

	public static boolean removeFromFile(String filename, String key)
	{
		context.getSharedPreferences(filename, Context.MODE_PRIVATE).edit().remove(key).apply();
		return true;
	}

	public static boolean clearDefault()
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
		return true;
	}

	public static boolean clearFileData(String filename)
	{
		context.getSharedPreferences(filename, Context.MODE_PRIVATE).edit().clear().apply();
		return true;
	}

	/**
	 * A null context falls back to the stored one; if both are null, nothing is written.
	 */
	public static void persistSyncData(String address, String data, String hash, Context context, String currentDate)
	{
		synchronized (_syncLock)
		{
			if (context == null)
				context = DataStoreManager.context;

			if (context != null)
			{
				// For example, address "AB:CD" with currentDate X gives the file
				// "ga_ble_sync_X__ab:cd", so one address in any letter case maps to one file per
				// date.
				SharedPreferences dataPref = context.getSharedPreferences(getSyncDataName(address, currentDate), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = dataPref.edit();
				// The payload is keyed by its hash, so writing the same hash again replaces the
				// earlier payload.
				editor.putString(hash, new String(data));
				editor.apply();

				/*persist HashMap String to get which user data in left in SharePref*/
				SharedPreferences residueSyncDataPref = context.getSharedPreferences("RESIDUE_SYNC_DATA_TO_UPLOAD", Context.MODE_PRIVATE);
				editor = residueSyncDataPref.edit();

				Set<String> ls;
				try
				{
					// Copied because the set returned by getStringSet must not be changed in
					// place.
					ls = new HashSet<>(residueSyncDataPref.getStringSet("SYNC_DATA_DEVICE_ID", new HashSet<String>()));
				}
				catch (ClassCastException ex)
				{
					// If the key holds a plain string instead of a set, that string is carried
					// into the new set.
					ls = new HashSet<>();
					ls.add(residueSyncDataPref.getString("SYNC_DATA_DEVICE_ID", null));
				}
				// The address is lowercased here and in removeSyncData, so both agree on set
				// membership.
				ls.add(address.toLowerCase());
				editor.putStringSet("SYNC_DATA_DEVICE_ID", ls);
				editor.apply();
			}
		}
	}

	/**
	 * Returns every hash-to-payload entry for that address and date, or null with no context; the
	 * cast is unchecked, so a non-string value fails only when it is used.
	 */
	public static Map<String, String> getSyncData(String address, Context context, String currentDate)
	{
		synchronized (_syncLock)
		{
			if (context == null)
				context = DataStoreManager.context;

			if (context != null)
			{
				SharedPreferences dataPref = context.getSharedPreferences(getSyncDataName(address, currentDate), Context.MODE_PRIVATE);
				return (Map<String, String>) dataPref.getAll();
			}
		}
		return null;
	}

	/**
	 * Removes the given hashes from the file, then drops the address from the residue set once no
	 * keys remain in the file.
	 */
	public static void removeSyncData(String address, List<String> keys, Context context, String currentDate)
	{
		synchronized (_syncLock)
		{
			if (context == null)
				context = DataStoreManager.context;

			if (context != null)
			{
				SharedPreferences dataPref = context.getSharedPreferences(getSyncDataName(address, currentDate), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = dataPref.edit();
				// A null keys list throws NullPointerException here.
				for (String key : keys)
				{
					editor.remove(key);
				}
				// apply updates the in-memory values at once, so the getAll check below already
				// sees these removals.
				editor.apply();

				/*remove data from residue SharedPreferences*/
				SharedPreferences residueSyncDataPref = context.getSharedPreferences("RESIDUE_SYNC_DATA_TO_UPLOAD", Context.MODE_PRIVATE);

				Set<String> ls;
				try
				{
					ls = new HashSet<>(residueSyncDataPref.getStringSet("SYNC_DATA_DEVICE_ID", new HashSet<String>()));
				}
				catch (ClassCastException ex)
				{
					ls = new HashSet<>();
					ls.add(residueSyncDataPref.getString("SYNC_DATA_DEVICE_ID", null));
				}

				// ls.size() > 0 skips the write when the set is empty; a partial removal leaves
				// the address listed.
				if (ls.size() > 0 && dataPref.getAll().isEmpty())
				{
					editor = residueSyncDataPref.edit();
					ls.remove(address.toLowerCase());
					editor.putStringSet("SYNC_DATA_DEVICE_ID", ls);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Null input does nothing; otherwise entries are handled in the order BLEUtils.getSortedMap
	 * gives, and each value is decoded by BLEUtils.getDecodedData and appended to outstream.
	 */
	public static void decodeData(Map<String, String> unsyncedData, ByteArrayOutputStream outstream, List<String> successfullyProcessed)
	{
		if (unsyncedData == null)
			return;

		unsyncedData = BLEUtils.getSortedMap(unsyncedData);

		for (Map.Entry<String, String> entry : unsyncedData.entrySet())
		{
			String data = entry.getValue();
			byte[] encD = BLEUtils.getDecodedData(data);

			try
			{
				outstream.write(encD);
				// Only keys written without an IOException are recorded, so passing this list to
				// removeSyncData leaves entries that failed in the file.
				if (successfullyProcessed != null)
					successfullyProcessed.add(entry.getKey());
			}
			catch (IOException ignored)
			{
				// entries that fail to write are skipped
			}
		}
	}

	private static String getSyncDataName(String address, String currentDate)
	{
		return "ga_ble_sync_" + currentDate + "__" + address.toLowerCase();
	}

	private static String getSleepSyncDataName(String address, String currentDate)
	{
		return "ga_ble_sleep_sync_" + currentDate + "__" + address.toLowerCase();
	}

	/**
	 * Each of the settings below lives in its own private file, so its clear method wipes only
	 * that setting.
	 */
	public static void setFirebaseAuthToken(String firebaseAuthToken)
	{
		context.getSharedPreferences("FIREBASE_TOKEN",Context.MODE_PRIVATE)
				.edit().putString("firebaseToken",firebaseAuthToken).apply();
	}

	/*Get firebase auth token*/

	public static String getFirebaseAuthToken(){

		// Returns an empty string when no token was saved.
		return context.getSharedPreferences("FIREBASE_TOKEN",Context.MODE_PRIVATE).
				getString("firebaseToken","");
	}

	public static boolean clearFirebaseToken()
	{
		context.getSharedPreferences("FIREBASE_TOKEN", Context.MODE_PRIVATE).edit().clear().apply();
		return true;
	}
	
	public static void setReauth(boolean isReAuth){

		context.getSharedPreferences("ACTIVITY_REAUTH",Context.MODE_PRIVATE).
				edit().putBoolean("isReauth",isReAuth).apply();
	}
	
	public static boolean getReauth(){

		return context.getSharedPreferences("ACTIVITY_REAUTH",Context.MODE_PRIVATE).
				getBoolean("isReauth",false);
	}

	public static boolean clearReauth()
	{
		context.getSharedPreferences("ACTIVITY_REAUTH", Context.MODE_PRIVATE).edit().clear().apply();
		return true;
	}

    // whether the user is on first login
    public static boolean isFirstLogin()
    {
        // Reads false until setFirstLogin stores a value, and again after clearFirstLogin.
        return context.getSharedPreferences("IS_FIRST_LOGIN",Context.MODE_PRIVATE)
                .getBoolean("isLogin",false);

    }

    /*
    set whether the user is on first login
    * */
    public static void setFirstLogin(boolean isFirstLogin){

        context.getSharedPreferences("IS_FIRST_LOGIN",Context.MODE_PRIVATE)
                .edit().putBoolean("isLogin",isFirstLogin).apply();
    }

    public static void clearFirstLogin()
    {
        context.getSharedPreferences("IS_FIRST_LOGIN",Context.MODE_PRIVATE)
                .edit().clear().apply();
    }

	/**
	 * Selects which typed SharedPreferences call a StoredItem is written or read with.
	 */
	public enum ObjectType
	{
		STRING,
		LONG,
		FLOAT,
		INT,
		BOOLEAN,
		STRINGSET
	}

	/**
	 * Pairs a value with its ObjectType; the one-argument constructor leaves the type as STRING.
	 */
	public static class StoredItem<T>
	{
		private T data;
		private ObjectType type = ObjectType.STRING;

		public StoredItem(T data)
		{
			this.data = data;
		}

		public StoredItem(T data, ObjectType type)
		{
			this.data = data;
			this.type = type;
		}


		public T getData()
		{
			return data;
		}

		public ObjectType getType()
		{
			return type;
		}
	}
}
