/*
 * Callback that receives a Groupathon after its stealth state has changed.
 */
package in.mpower.getactive.mapp.android.events.groupathon.my_team_details;

import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.events.data.Groupathon;

public interface StealthStateChangeListener {
    void onStealthStateChange(@NonNull Groupathon groupathonUpdatedWithStealthState);
}
