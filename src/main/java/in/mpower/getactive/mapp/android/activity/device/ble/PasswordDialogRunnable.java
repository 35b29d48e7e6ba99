/*
 * Wraps a DeviceScreenActivity so that running it opens that activity's password dialog.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

class PasswordDialogRunnable implements Runnable {
	final DeviceScreenActivity activity;
	
	PasswordDialogRunnable (DeviceScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.showPasswordDialog();
	}
}
