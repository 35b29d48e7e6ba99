/*
 * Callback through which a stamp tile reports the stamp the user tapped.
 */
package in.mpower.getactive.mapp.android.rewards.listener;

import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.rewards.model.StampInfo;

public interface StampSelectionListener {

    void onStampSelected(@NonNull StampInfo stampInfo);
}
