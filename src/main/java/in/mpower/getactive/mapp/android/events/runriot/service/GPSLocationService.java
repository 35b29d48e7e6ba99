/*
 * Holds the most recent location for the whole process. The singleton registers itself for GPS
 * updates on the main looper once fine location permission is granted and the GPS provider exists,
 * and it stores each fix. Each getLastLocation call retries that registration, so granting
 * permission later still starts updates. Before any fix arrives, it fills in the newest last-known
 * location of the GPS or network provider. Reads and writes of the location are synchronized on
 * the instance.
 */
package in.mpower.getactive.mapp.android.events.runriot.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/**
 * Keeps the device's latest GPS fix so a race can start from where the runner stands. Updates are
 * requested as soon as location permission is granted; until a fix arrives the last known location
 * of the GPS or network provider is used.
 */
public class GPSLocationService implements LocationListener {

    private static GPSLocationService instance;

    private final Context context;
    private final LocationManager locationManager;
    private Location lastLocation;
    private boolean isListening;

    private GPSLocationService(Context context) {
        // The application context keeps the singleton from holding on to an activity.
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // Returns quietly without permission; getLastLocation tries again.
        startListening();
    }

    public static synchronized GPSLocationService getInstance(Context context) {
        if (instance == null) {
            instance = new GPSLocationService(context);
        }
        return instance;
    }

    /**
     * Null when no location is known yet (or location permission is missing).
     */
    @SuppressLint("MissingPermission")
    public synchronized Location getLastLocation() {
        startListening();
        // The fallback runs only while listening, which also means permission is granted, and only
        // while no location is held; after that, only GPS updates replace it.
        if (lastLocation == null && isListening) {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location known = locationManager.getLastKnownLocation(provider);
                // The newer fix wins: a network location with a later time replaces an older GPS
                // one.
                if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) {
                    lastLocation = known;
                }
            }
        }
        return lastLocation;
    }

    @SuppressLint("MissingPermission")
    private synchronized void startListening() {
        // Registers at most once; the flag is never reset, so updates are never requested a second
        // time.
        if (isListening || locationManager == null
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || !locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            return;
        }
        // Asks for a fix every 1000 ms with no minimum distance, delivered on the main thread.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
        isListening = true;
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
