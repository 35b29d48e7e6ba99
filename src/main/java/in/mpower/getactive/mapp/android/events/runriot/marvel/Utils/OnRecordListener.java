/*
 * Callback interface declaring three void, no-argument record event hooks.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel.Utils;

public interface OnRecordListener {

    void onRecord();

    void onRecordCancel();

    void onRecordFinish();
}
