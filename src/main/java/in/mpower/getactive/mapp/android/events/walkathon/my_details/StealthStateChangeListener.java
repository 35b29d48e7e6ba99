/*
 * Receives the refreshed walkathon after a stealth toggle on the details screen succeeds.
 */
package in.mpower.getactive.mapp.android.events.walkathon.my_details;

import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.events.walkathon.Walkathon;

public interface StealthStateChangeListener {

    void onStealthStateChange(@NonNull Walkathon walkathon);

}
