/*
 * Callback that receives the request code and result code of the Google Fit permission request.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.account_selection;

public interface GFitPermissionListener {

	void onGFitPermissionResult(int requestCode, int resultCode);

}
