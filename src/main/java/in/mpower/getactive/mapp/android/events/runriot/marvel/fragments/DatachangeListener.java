/*
 * Receives new RunData with an int size; OrderChanging passes 40 or 20.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.fragments;

import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunData;

public interface DatachangeListener {
    void onDataChanged(int size, RunData runData);
}
