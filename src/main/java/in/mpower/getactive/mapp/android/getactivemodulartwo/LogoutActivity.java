/*
 * Shows a logging-out spinner and stops the run service. A new thread then finishes this activity
 * and asks the communication handler to navigate to the LOGOUT destination, passing this activity
 * along.
 */
package in.mpower.getactive.mapp.android.getactivemodulartwo;

import android.os.Bundle;

import in.mpower.getactive.mapp.android.common.AbstractBaseActivity;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.events.runriot.marvel.RunService;

public class LogoutActivity extends AbstractBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logout);
		showSpinner("Logging out...");

		RunService.stopService(this);

		new Thread(new Runnable() {
			@Override
			public void run() {
				finish();
				CommunicationHandler.getInstance().navigate("LOGOUT", null, LogoutActivity.this);
			}
		}).start();
	}

	@Override
	protected void handleDataRefresh() {
		// Nothing to do here
	}
}
