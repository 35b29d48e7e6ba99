/*
 * Bridges stamp selection to the activity: acting as the StampSelectionListener, it turns a
 * selected StampInfo into its ref id and publishes it through LiveData that StampsActivity
 * observes.
 */
package in.mpower.getactive.mapp.android.rewards;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.rewards.listener.StampSelectionListener;
import in.mpower.getactive.mapp.android.rewards.model.StampInfo;

public class StampViewModel extends ViewModel implements StampSelectionListener {

    //Data holder for selected stamp id
    private MutableLiveData<String> stampIdLiveData = new MutableLiveData<>();

    LiveData<String> getStampIdLiveData() {
        return stampIdLiveData;
    }

    @Override
    public void onStampSelected(@NonNull StampInfo stampInfo) {
        // setValue must run on the main thread, and the last id stays held across configuration
        // changes.
        stampIdLiveData.setValue(stampInfo.getRefId());
    }
}
