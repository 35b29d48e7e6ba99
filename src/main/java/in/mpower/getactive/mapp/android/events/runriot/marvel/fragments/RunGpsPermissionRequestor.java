/*
 * Checks whether the GPS provider is on and, if so, runs the given Runnable at once. Otherwise it
 * asks Play services whether high-accuracy location settings are met and runs the Runnable on
 * success. When the failure is resolvable it shows the resolution dialog; in every other case it
 * falls back to a toast.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.LocationManager;
import android.widget.Toast;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

/**
 * Runs a function once GPS is on. When it is off, the Play services location settings dialog asks
 * the user to turn it on; its result comes back to the activity as request code 1
 * (RunRiotActivity finishes on a cancel).
 */
public class RunGpsPermissionRequestor {

    public static final int REQUEST_CODE_GPS_SETTINGS = 1;

    public static void checkGpsAndInvokeFunction(Activity activity, Context context, Runnable onGpsOn) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A null location service is treated like GPS being off and goes through the settings
        // check.
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            onGpsOn.run();
            return;
        }
        LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                .addLocationRequest(LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY))
                .setAlwaysShow(true)
                .build();
        // Both listeners are bound to the activity, so they are dropped once it stops; neither the
        // Runnable nor the dialog fires for a screen that is gone.
        LocationServices.getSettingsClient(activity).checkLocationSettings(request)
                .addOnSuccessListener(activity, response -> onGpsOn.run())
                .addOnFailureListener(activity, e -> {
                    if (e instanceof ResolvableApiException) {
                        // The user's answer comes back through the activity result, not here, so
                        // the Runnable is not run on this path; a failure to launch the dialog
                        // falls through to the toast.
                        try {
                            ((ResolvableApiException) e).startResolutionForResult(activity, REQUEST_CODE_GPS_SETTINGS);
                            return;
                        } catch (IntentSender.SendIntentException ignored) {
                        }
                    }
                    // Reached for failures that cannot be resolved and when the dialog cannot be
                    // launched.
                    Toast.makeText(context, "Gps required to start race ", Toast.LENGTH_LONG).show();
                });
    }
}
