/*
 * Hosts a started and bound Android service that drives BLE devices and uploads their stored data.
 * Each device is a BLEDeviceManager kept in a map by address. Work arrives as Messages whose
 * Bundle carries "ga_task_type" (a TASK_TYPE name) and "ga_device_address". A GATT worker thread
 * connects, reads, writes and sets notifications, and passes upload tasks to a separate HTTP
 * worker. The HTTP worker joins the stored sync records in numeric key order, posts them, deletes
 * them on success, marks the device out of sync on a mismatch code, and otherwise retries later.
 * Both workers start in onStartCommand, and onDestroy stops them and shuts down every device
 * manager.
 */
package in.mpower.getactive.mapp.android.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import in.mpower.getactive.mapp.android.backend.data.DataStoreManager;
import in.mpower.getactive.mapp.android.backend.data.adapter.JSONAdapter;
import in.mpower.getactive.mapp.android.utils.inet.HTTPStatus;
import in.mpower.getactive.mapp.android.utils.inet.InetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BLEService extends Service
{
  private BluetoothManager                 mBluetoothManager;
  private BluetoothAdapter                 mBluetoothAdapter;
  /**
   * A concurrent map, since the binder caller, both worker threads and onDestroy all read or
   * change it.
   */
  private Map<String, BLEDeviceManager>    _devices                      = new ConcurrentHashMap<String, BLEDeviceManager>();
  private WorkerThread                     _gattWorker                   = new WorkerThread(new GABLEWorkerHandler());
  private WorkerThread                     _httpWorker                   = new WorkerThread(new GABLEHttpWorkerHandler());

  public BluetoothAdapter getBluetoothAdapter()
  {
    return mBluetoothAdapter;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // LocalBinder hands back this instance directly, so only clients in the same process can use
    // it.
    return mBinder;
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    return super.onUnbind(intent);
  }

  private void broadcastUpdate(String action)
  {
    final Intent intent = new Intent(action);
    sendBroadcast(intent);
  }

  public class LocalBinder extends Binder
  {
    BLEService getService()
    {
      return BLEService.this;
    }
  }

  private final IBinder mBinder = new LocalBinder();

  /**
   * Looks up the system service and adapter once. Returns false if either is unavailable, and the
   * factory then retries every 10 s.
   */
  public boolean initialize()
  {
    // For API level 18 and above, get a reference to BluetoothAdapter through
    // BluetoothManager.
    if (mBluetoothManager == null)
    {
      mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
      if (mBluetoothManager == null)
      {
        return false;
      }
      mBluetoothAdapter = mBluetoothManager.getAdapter();
      if (mBluetoothAdapter == null)
      {
        return false;
      }
    }
    return true;
  }

  @SuppressLint("NewApi")
  public boolean connect(String address)
  {
    if (mBluetoothAdapter == null || address == null)
    {
      return false;
    }
    else
    {
      BluetoothGatt gatt = null;
      boolean connecting = false;
      BLEDeviceManager dm = _devices.get(address);
      if(dm != null)
      {
        gatt = dm.getDeviceGatt();
        if(gatt != null)
        {
          // A manager that already has a Gatt reconnects it rather than opening a new one.
          if(gatt.connect())
          {
            // 2 = connecting
            dm.setBleConnectionStatus(BLEConstants.BLE_CONNECTING);
            connecting = true;
          }
        }
        else
        {
          BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
          if(device != null)
          {
            // With autoConnect false this is a direct connection attempt, and its events go to the
            // manager's callback.
            gatt = device.connectGatt(this, false, dm.getBLECallbackInstance());
            // Stored so later reads, writes and reconnects reuse this Gatt.
            dm.setBluetoothGatt(gatt);
            dm.setBleConnectionStatus(BLEConstants.BLE_CONNECTING);
            connecting = true;
          }
        }
      }
      return(connecting);
    }
  }

  public void disconnect(String deviceAddress)
  {
    // Expects a registered address, since the manager is dereferenced before the Gatt check.
    final BLEDeviceManager dm = _devices.get(deviceAddress);
    if (mBluetoothAdapter == null || dm.getDeviceGatt() == null)
    {
      return;
    }
    dm.getDeviceGatt().disconnect();
  }

  /**
   * True only means the read request was started; the value comes back later through the GATT
   * callback.
   */
  public boolean readCharacteristic(String deviceAddress, String characteristic)
  {
    boolean status = false;
    final BLEDeviceManager dm = _devices.get(deviceAddress);
    if (mBluetoothAdapter == null || dm.getDeviceGatt() == null)
    {
      return false;
    }
    BluetoothGattCharacteristic gattCharacteristic = dm.getCharacteristicForUuid(characteristic);
    if (gattCharacteristic != null)
    {
      status = dm.getDeviceGatt().readCharacteristic(gattCharacteristic);
    }
    return status;
  }

  public boolean writeCharacteristic(String deviceAddress, String characteristic, byte[] value)
  {
    boolean status = false;
    final BLEDeviceManager dm = _devices.get(deviceAddress);
    if (mBluetoothAdapter == null || dm.getDeviceGatt() == null)
    {
      return status;
    }
    BluetoothGattCharacteristic gattCharacteristic = dm.getCharacteristicForUuid(characteristic);
    if (gattCharacteristic != null)
    {
      // The default write type asks the device for an acknowledgment, so completion is reported
      // through the callback.
      gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
      gattCharacteristic.setValue(value);
      status = dm.getDeviceGatt().writeCharacteristic(gattCharacteristic);
    }
    return status;
  }

  public boolean writeCharacteristicNoResponse(String deviceAddress, String characteristic, byte[] value)
  {
    boolean status = false;
    final BLEDeviceManager dm = _devices.get(deviceAddress);
    if (mBluetoothAdapter == null || dm.getDeviceGatt() == null)
    {
      return status;
    }
    BluetoothGattCharacteristic gattCharacteristic = dm.getCharacteristicForUuid(characteristic);
    if (gattCharacteristic != null)
    {
      // A no-response write gets no acknowledgment, which is why the caller moves on at once with
      // noResponseProceed.
      gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
      gattCharacteristic.setValue(value);
      status = dm.getDeviceGatt().writeCharacteristic(gattCharacteristic);
    }
    return status;
  }

  public boolean setCharacteristicNotification(String deviceAddress, String characteristic, boolean enabled)
  {
    boolean ret = false;
    final BLEDeviceManager dm = _devices.get(deviceAddress);
    if (mBluetoothAdapter == null || dm.getDeviceGatt() == null)
    {
      return ret;
    }

    BluetoothGattCharacteristic gattCharacteristic = dm.getCharacteristicForUuid(characteristic);
    if (gattCharacteristic != null)
    {
      // Enabling notification locally is not enough; the descriptor on the device must also be
      // written, which happens only after the local call succeeds.
      if(dm.getDeviceGatt().setCharacteristicNotification(gattCharacteristic, enabled))
      {
        UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        BluetoothGattDescriptor gattDescriptor = gattCharacteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        // Writes the platform enable value, or two zero bytes to switch notifications off.
        gattDescriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : new byte[] { 0x00, 0x00 });
        ret = dm.getDeviceGatt().writeDescriptor(gattDescriptor);
      }
    }
    return ret;
  }

  @Override
  public void onCreate()
  {
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // start our worker thread
    if(!_gattWorker.isAlive())
    {
      _gattWorker.start();
    }
    if(!_httpWorker.isAlive())
    {
      _httpWorker.start();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * A new address is stored and a connect task is queued. For a known address, the new manager
   * replaces the old one only if the old one is shut down, either already or because it was hung;
   * otherwise the new one is dropped.
   */
  public void registerDevice(BLEDeviceManager dm)
  {
    if(!_devices.containsKey(dm.getDeviceAddress()))
    {
      _devices.put(dm.getDeviceAddress(), dm);
      dm.addConnectTask();
    }
    else
    {
      BLEDeviceManager existing_dm = _devices.get(dm.getDeviceAddress());
      // If the device is in hung state, we will shutdown the device thread
      if(existing_dm.isDeviceHung())
      {
        existing_dm.shutdown();
      }
      if(existing_dm.isShutdown())
      {
        _devices.remove(dm.getDeviceAddress());
        _devices.put(dm.getDeviceAddress(), dm);
        dm.addConnectTask();
      }
    }
  }
  
  /**
   * Only drops the map entry; the manager is neither shut down nor disconnected here.
   */
  public void deregisterDevice(String deviceAddress)
  {
    _devices.remove(deviceAddress);
  }
  
  private class GABLEHttpWorkerHandler implements Handler.Callback
  {

    @Override
    public boolean handleMessage(Message msg)
    {
      boolean handled = false;
      Bundle bundle = msg.getData();
      String strTaskType = bundle.getString("ga_task_type");
      String deviceAddress = bundle.getString("ga_device_address");
      if(null != deviceAddress && null != strTaskType)
      {
        BLEConstants.TASK_TYPE taskType = BLEConstants.TASK_TYPE.valueOf(strTaskType);
        if(null == taskType)
        {
          return handled;
        }
        BLEDeviceManager dm = _devices.get(deviceAddress);
        if(null == dm)
        {
          return handled;
        }
        switch(taskType)
        {
          case INET_UPLOAD:
          {
            // When set, "&f=true" is added to the post URL.
            boolean post = bundle.getBoolean("ga_force_post");
            // Handle out of sync request for the device, the data will be DEVICE's private
            // data which will need to be read and processed separately
            boolean outOfSync = bundle.getBoolean("ga_out_of_sync");
            // While the device is out of sync, ordinary uploads are dropped and not requeued; only
            // out-of-sync uploads go through.
            if(dm.isOutOfSync() && !outOfSync)
            {
              handled = true;
              return handled;
            }
            if(!isOnline())
            {
              // We will re-check if we are online after 30 min
              Message m = new Message();
              m.copyFrom(msg);
              getHttpWorkerHandler().sendMessageDelayed(m, 30*60*1000);
              handled = true;
              return handled;
            }
            // we need to get data for the registered device and post it
            // we need to package the data into a single byte[] and post it to the
            // device specific server endpoint
            Map<String, String> syncData = DataStoreManager.getSyncData(deviceAddress, getApplicationContext());
            if(syncData == null || syncData.size() == 0)
            {
              // No data available for the device, so just return
              handled = true;
              return handled;
            }
            // Get the sorted map
            syncData = getSortedMap(syncData);
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            List<String> keys = new ArrayList<String>();
            Iterator<Map.Entry<String, String> > iter = syncData.entrySet().iterator();
            while(iter.hasNext())
            {
              Map.Entry<String,String> entry = iter.next();
              // Each record is decoded and appended, and its key is kept only if the append
              // succeeds, so only posted records are deleted later.
              byte[] data = BLEUtils.getDecodedData(entry.getValue());
              BLEUtils.printPacket(data);
              try
              {
                bos.write(data);
                keys.add(entry.getKey());
              }
              catch (IOException e)
              {
                // We skip this record and carry on with the next one
                continue;
              }
            }
            final byte[] postData = bos.toByteArray();
            try
            {
              bos.close();
            }
            catch (IOException e)
            {
              // we will ignore this error now
            }
            int length = postData.length;
            try
            {
              String url = "https://api.example/ud/bt?s=" + dm.getServerDeviceId();
              // If we are forcing the post, lets add that too
              if(post)
              {
                url += "&f=true";
              }
              // A null status counts as no answer and is retried after 15*60*1000 = 900,000 ms,
              // which is 15 minutes.
              final HTTPStatus httpStatus = InetManager.doPost(url, postData, "text/plain", length);
              if(httpStatus == null)
              {
                // retry after 15 min
                Message m = new Message();
                m.copyFrom(msg);
                getHttpWorkerHandler().sendMessageDelayed(m, 15*60*1000);
              }
              else
              {
                if(httpStatus.responseCode == HttpURLConnection.HTTP_OK)
                {
                  // On success, lets remove all the records we have sent,
                  // which are already in keys
                  DataStoreManager.removeSyncData(deviceAddress, keys, getApplicationContext());
                  // After this, lets set the device in sync state which will enable us to perform
                  // further operation on the device
                  if(dm.isOutOfSync())
                  {
                    dm.setInSync();
                  }
                }
                // The server reports that the posted data is not in sync with the
                // data it has
                else if(httpStatus.responseCode == BLEConstants.SYNC_DATA_MISMATCH_RESPONSE_CODE)
                {
                  // Parse the error and get the start and end of the packet needed
                  // for this device
                  Map<String, Object> errorResponseMap = JSONAdapter.toMap(new String(httpStatus.dataAsBytes));
                  int start = ((Double)errorResponseMap.get("start")).intValue();
                  int end = ((Double)errorResponseMap.get("end")).intValue();
                  dm.setOutOfSync(start, end);
                }
                else
                {
                  // Any other response code is retried after 15 minutes with the same task data.
                  Message m = new Message();
                  m.copyFrom(msg);
                  getHttpWorkerHandler().sendMessageDelayed(m, 15*60*1000);
                }
              }
            }
            catch(Exception e)
            {
              // Any failure, including one while parsing the mismatch body, requeues the task 15
              // minutes later.
              Message m = new Message();
              m.copyFrom(msg);
              getHttpWorkerHandler().sendMessageDelayed(m, 15*60*1000);
            }
            handled = true;
            break;
          }
        }
      }
      return(handled);
    }
    
    public boolean isOnline()
    {
      ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
      // Offline means there is no active network or it is not yet connected.
      return (networkInfo != null && networkInfo.isConnected());
    }
    
    Map<String, String> getSortedMap(Map<String, String> syncData)
    {
      Map<String, String> sortedMap = new TreeMap<String, String>(new Comparator<String>() {

        @Override
        public int compare(String lhs, String rhs)
        {
          long l_lhs = Long.parseLong(lhs);
          long l_rhs = Long.parseLong(rhs);
          return (l_lhs < l_rhs) ? -1 : 1;
        }
      });
      sortedMap.putAll(syncData);
      return(sortedMap);
    }
  }
  
  private class GABLEWorkerHandler implements Handler.Callback
  {
    
    @Override
    public boolean handleMessage(Message msg)
    {
      boolean handled = false;
      Bundle bundle = msg.getData();
      String strTaskType = bundle.getString("ga_task_type");
      String deviceAddress = bundle.getString("ga_device_address");
      if(null != deviceAddress && null != strTaskType)
      {
        BLEConstants.TASK_TYPE taskType = BLEConstants.TASK_TYPE.valueOf(strTaskType);
        if(null == taskType)
        {
          return(handled);
        }
        BLEDeviceManager dm = _devices.get(deviceAddress);
        // The manager is looked up without a null check, so every task except CONNECT relies on
        // the address being registered.
        switch(taskType)
        {
          case INET_UPLOAD:
          {
            // we will now add the message to the HTTP thread, as that will only handle
            // the http processing
            Message httpMsg = new Message();
            httpMsg.copyFrom(msg);
            getHttpWorkerHandler().sendMessage(httpMsg);
            dm.noResponseProceed();
            handled = true;
            break;
          }
          case CONNECT:
          {
            // On success, nothing more happens here; on failure, a copy of the task is retried
            // after 10000 ms (10 s).
            if(!BLEService.this.connect(deviceAddress))
            {
              // If the device is not yet ready, retry after 10 sec
              Message retryMsg = new Message();
              retryMsg.copyFrom(msg);
              _gattWorker._handler.sendMessageDelayed(retryMsg, 10000);
            }
            handled = true;
            break;
          }
          case READ_CHARAC:
          {
            String uuid = bundle.getString("ga_characteristic");
            BluetoothGattCharacteristic charac = dm.getCharacteristicForUuid(uuid);
            // A missing characteristic gives properties of 0, so the read is treated as failed.
            int charProps = (charac != null) ? charac.getProperties() : 0;
            if ((charProps & BluetoothGattCharacteristic.PROPERTY_READ) > 0)
            {
              boolean status = BLEService.this.readCharacteristic(deviceAddress, uuid);
              if(!status)
              {
                // Only failures are reported here; a successful read completes through the GATT
                // callback.
                dm.handleTaskFailed();
              }
              handled = true;
            }
            else
            {
              dm.handleTaskFailed();
              handled = true;
            }
            break;
          }
          case WRITE_CHARAC:
          {
            String uuid = bundle.getString("ga_characteristic");
            byte charac[] = bundle.getByteArray("ga_characteristic_data");
            boolean ok = BLEService.this.writeCharacteristic(deviceAddress, uuid, charac);
            if(!ok)
            {
              dm.handleTaskFailed();
            }
            handled = true;
            break;
          }
          case WRITE_CHARAC_NR:
          {
            String uuid = bundle.getString("ga_characteristic");
            byte charac[] = bundle.getByteArray("ga_characteristic_data");
            BluetoothGattCharacteristic gattCharacteristic = dm.getCharacteristicForUuid(uuid);
            // if we are writing according to the properties, then good
            int charProps = gattCharacteristic.getProperties();
            // Uses a no-response write when the characteristic supports it and proceeds at once.
            // Otherwise it falls back to an acknowledged write, which waits for the callback like
            // WRITE_CHARAC.
            if ((charProps & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0)
            {
              boolean ok = BLEService.this.writeCharacteristicNoResponse(deviceAddress, uuid, charac);
              if(!ok)
              {
                dm.handleTaskFailed();
              }
              else
              {
                dm.noResponseProceed();
              }
              handled = true;
            }
            else
            {
              boolean ok = BLEService.this.writeCharacteristic(deviceAddress, uuid, charac);
              if(!ok)
              {
                dm.handleTaskFailed();
              }
              handled = true;
            }
            break;
          }
          case NOTIFY:
          {
            String uuid = bundle.getString("ga_characteristic");
            // Defaults to enabling when the bundle has no "ga_enable_notify" entry.
            boolean enable = bundle.getBoolean("ga_enable_notify", true);
            boolean ok = BLEService.this.setCharacteristicNotification(deviceAddress, uuid, enable);
            if(!ok)
            {
              dm.handleTaskFailed();
            }
            else
            {
              // Proceeds once the descriptor write has started, without waiting for its callback.
              dm.noResponseProceed();
            }
            handled = true;
            break;
          }
        }
      }
      return(handled);
    }
  }
  
  /**
   * Runs its own Looper. _handler is set only inside run, so it stays null until the thread has
   * started and reached that line.
   */
  private class WorkerThread extends Thread
  {
    private Handler _handler;
    private boolean _isRunning = false;
    private Handler.Callback _callbackImpl;
    
    public WorkerThread(Handler.Callback callbackImpl)
    {
      super();
      _callbackImpl = callbackImpl;
    }
    
    @Override
    public void run()
    {
      Looper.prepare();
      _handler = new Handler(_callbackImpl);
      Looper.loop();
    }
    
    /**
     * Does nothing if the looper never started. quitSafely handles messages that are already due
     * and drops delayed ones, such as pending 15- or 30-minute retries.
     */
    public void shutdown()
    {
      if(_handler == null)
      {
        return;
      }
      _handler.post(new Runnable(){
        @Override
        public void run()
        {
          Looper.myLooper().quitSafely();
        }});
    }
  }

  public Handler getGattWorkerHandler()
  {
    // Can return null if onStartCommand has not yet started the thread or it has not yet built its
    // handler.
    return(_gattWorker._handler);
  }
  
  public Handler getHttpWorkerHandler()
  {
    return(_httpWorker._handler);
  }
  
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Lets shutdown the worker threads first
    _gattWorker.shutdown();
    _httpWorker.shutdown();
    // Shutdown all the devices
    Iterator<Map.Entry<String, BLEDeviceManager> > iter = _devices.entrySet().iterator();
    while(iter.hasNext())
    {
      Map.Entry<String, BLEDeviceManager> entry = iter.next();
      BLEDeviceManager dm = entry.getValue();
      dm.shutdown();
      // now remove the device from the list
      iter.remove();
    }
  }
}
