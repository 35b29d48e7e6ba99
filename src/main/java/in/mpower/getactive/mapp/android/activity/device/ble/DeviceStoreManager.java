/*
 * Keeps at most one paired device, stored as a JSON string under a single key in a private
 * SharedPreferences file named by a string resource. getDevice and hasDevice read that key;
 * storeDevice, updateDevice and removeDevice change it. A static read-write lock guards each
 * individual read and each write. The existence check in storeDevice and updateDevice is made in a
 * separate lock section from the write that follows it.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.content.Context;
import android.content.SharedPreferences;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.common.utils.json.DataException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/** Device Store Manager to manage information about the paired device
 * It uses a single instance instead of a list
 */
public final class DeviceStoreManager {
    // persisted key for the stored device
    private static final String DEV_TAG = "ga_device_tag";
    /**
     * Static, so a single lock covers every caller in the process, whatever Context they pass.
     */
    private static final ReentrantReadWriteLock _deviceUpdLock = new ReentrantReadWriteLock();

    public static DeviceDetails getDevice(Context ctxt) throws DataException{
        String tmp = getStoredDeviceAsString(ctxt);
        // Returns null when no device is stored; otherwise parses the stored JSON into
        // DeviceDetails.
        return (tmp == null) ? null : JSONAdapter.instance(tmp, DeviceDetails.class);
    }
    
    public static boolean removeDevice(Context ctxt){
    	_deviceUpdLock.writeLock().lock();
        try { 
            SharedPreferences sp = ctxt.getSharedPreferences(ctxt.getString(R.string.ble_device_store), Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.remove(DEV_TAG);
            // commit writes synchronously and its result is ignored, so this method returns true
            // even when nothing was stored.
            spe.commit();

        } finally{
            _deviceUpdLock.writeLock().unlock();
        }
        
        return true;
    }

    /** Do we have a device registered
     *
     * @param ctxt Context
     * @return boolean  true if a device is configured, false otherwise
     */
    public static boolean hasDevice(Context ctxt){
        String value = getStoredDeviceAsString(ctxt);
        return (value != null);
    }


    private static String getStoredDeviceAsString(Context ctxt){
        _deviceUpdLock.readLock().lock();
        try {
            SharedPreferences sp = ctxt.getSharedPreferences(ctxt.getString(R.string.ble_device_store), Context.MODE_PRIVATE);
            return sp.getString(DEV_TAG, null);
        } finally {
            _deviceUpdLock.readLock().unlock();
        }
    }

    public static boolean storeDevice(Context ctxt, DeviceDetails dp, boolean overwrite) throws  DataException{
        // With overwrite false and a device already stored, the method returns false and leaves
        // the store unchanged. Otherwise any old entry is removed before the new one is written.
        if(hasDevice(ctxt)){
            if(!overwrite) return false;
            removeDevice(ctxt);
        }

        return storeDeviceInternal(ctxt, dp);
    }

    public static boolean updateDevice(Context ctxt, DeviceDetails dp) throws  DataException{
        // Only replaces an existing entry; with nothing stored it returns false and writes
        // nothing.
        if(!hasDevice(ctxt)) return false;
        return storeDeviceInternal(ctxt, dp);
    }

    private static boolean storeDeviceInternal(Context ctxt, DeviceDetails dp) throws  DataException{
        _deviceUpdLock.writeLock().lock();
        try {
            SharedPreferences sp = ctxt.getSharedPreferences(ctxt.getString(R.string.ble_device_store), Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();

            // If toJSON throws, the finally block still releases the lock and nothing is written.
            String jsonString = dp.toJSON();
            spe.putString(DEV_TAG, jsonString);
            spe.commit();
        } finally{
            _deviceUpdLock.writeLock().unlock();
        }

        return true;
    }


}
