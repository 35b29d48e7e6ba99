package in.mpower.getactive.mapp.android;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Start screen of the older tree. Keeps the application context, set again on every onCreate, so
 * static callers (backend.data.DataStoreManager) can reach it; null until it was created.
 */
public class MainActivity extends AppCompatActivity {

	private static Context gContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gContext = getApplicationContext();
	}

	public static Context getCustomAppContext() {
		return gContext;
	}
}
