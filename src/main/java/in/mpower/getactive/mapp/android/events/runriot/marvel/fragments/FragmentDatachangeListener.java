/*
 * Receives new RunData; Finished stores it and refreshes its views.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.fragments;

import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunData;

public interface FragmentDatachangeListener {
    void onDataChanged(RunData runData);
}
