/*
 * Keeps one process-wide instance that starts and binds BLEService, then registers a
 * BLEDeviceManager for each device that DataStoreManager reports as sync-registered. Registration
 * is asynchronous: startSync only starts and binds the service, and onServiceConnected does the
 * registering once the binder arrives. If the Bluetooth adapter cannot be initialized, the
 * connection callback retries every 10 seconds through a Handler. When no devices are registered,
 * the service is unbound and stopped, and its reference is cleared so the next startSync binds
 * again.
 */
package in.mpower.getactive.mapp.android.ble;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import in.mpower.getactive.mapp.android.backend.data.DataStoreManager;
import in.mpower.getactive.mapp.android.utils.DataException;

import java.util.Iterator;
import java.util.Map;

public class BLEDeviceManagerFactory
{
  /**
   * Retry delay in milliseconds: 10*1000 = 10000 ms, so a failed initialize is retried 10 s later.
   */
  private static int           SERVICE_CONNECTION_RETRY_INTERVAL = 10*1000;
  static final Object          _lock                             = new Object();
  private static BLEDeviceManagerFactory _factoryInstance              = null;
  /**
   * Static and set only by the constructor, so it holds the context from the first getInstance
   * call.
   */
  private static Context       _context                          = null;
  private BLEService           _bleService                       = null;
  /**
   * Created with the no-argument constructor, so retries run on the looper of the thread that
   * built the factory.
   */
  private Handler              _retryHandler                     = new Handler();
  // 0 = not connected, 1 = connected, 2 = connecting, 3 = connection failed
  private int                  _serviceConnectionStatus          = 0;
  
  private BLEDeviceManagerFactory(
      Context applicationContext)
  {
    _context = applicationContext;
  }
  
  /**
   * Uses double-checked creation under _lock. After the first call, applicationContext is ignored.
   */
  public static BLEDeviceManagerFactory getInstance(
      Context applicationContext)
  throws DataException
  {
    if(_factoryInstance == null)
    {
      synchronized(_lock)
      {
        if(_factoryInstance == null)
        {
          _factoryInstance = new BLEDeviceManagerFactory(applicationContext);
        }
      }
    }
    return(_factoryInstance);
  }
  
  /**
   * Without a bound service, this only starts the bind; registration follows later in
   * onServiceConnected.
   */
  public void startSync()
  {
    if(_bleService == null)
    {
      _serviceConnectionStatus = 2;
      final Intent bleServiceIntent = new Intent(_context, BLEService.class);
      // startService runs BLEService.onStartCommand, which starts its two worker threads; binding
      // alone would leave them unstarted.
      _context.startService(bleServiceIntent);
      _context.bindService(bleServiceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      startSyncForAllRegisteredDevices();
    }
  }
  
  /**
   * Requires a non-null _bleService; it is reached only from startSync with a bound service or
   * from a successful onServiceConnected.
   */
  private void startSyncForAllRegisteredDevices()
  {
    // Fetch all the registered devices' data from local storage
    final Map<String, DeviceDetails> devices = DataStoreManager.getAllSyncRegisteredDevices(_context);
    if(devices != null && !devices.isEmpty())
    {
      final Iterator<Map.Entry<String, DeviceDetails> > iterator = devices.entrySet().iterator();
      while(iterator.hasNext())
      {
        final Map.Entry<String, DeviceDetails> deviceSpecEntry = iterator.next();
        final String deviceAddress = deviceSpecEntry.getKey();
        final DeviceDetails deviceDetails = deviceSpecEntry.getValue();
        BLEDeviceManager bleDeviceManager;
        try
        {
          // A new manager is built on each pass, but registerDevice keeps an existing live manager
          // for the same address.
          bleDeviceManager = new BLEDeviceManager(_context, deviceAddress, _bleService, deviceDetails._deviceId);
          _bleService.registerDevice(bleDeviceManager);
        }
        catch(DataException de)
        {
          // Ignored, the remaining devices are still registered
        }
      }
    }
    else
    {
      // we have nothing to do here
      _context.unbindService(_serviceConnection);
      // Clearing the reference after stopping makes the next startSync start and bind a fresh
      // service.
      _bleService.stopSelf();
      _bleService = null;
    }
  }
  
  private final ServiceConnection _serviceConnection = new ServiceConnection()
  {

    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service)
    {
      _bleService = ((BLEService.LocalBinder) service).getService();
      if (!_bleService.initialize())
      {
        _serviceConnectionStatus = 3;
        // We will retry every 10 sec till we get the service up
        _retryHandler.postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            // If the service is still bound, initialize is retried with the same binder; if it
            // disconnected during the wait, the whole start-and-bind cycle is repeated.
            if(_bleService != null)
            {
              onServiceConnected(className, service);
            }
            else
            {
              startSync();
            }
          }
        }, SERVICE_CONNECTION_RETRY_INTERVAL);
      }
      else
      {
        _serviceConnectionStatus = 1;
        // Once the service is connected, lets make sure to connect again for
        // all the devices
        startSyncForAllRegisteredDevices();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
      // Clearing the reference makes the next startSync bind again instead of registering devices
      // with a dead service.
      _bleService = null;
      _serviceConnectionStatus = 0;
    }
  };

}
