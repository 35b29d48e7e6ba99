/*
 * Callback that AccountsAdapter calls with the account whose radio button has just been checked.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.account_selection;

import android.accounts.Account;
import android.support.annotation.NonNull;

public interface AccountSelectionListener {

	void onAccountSelected(@NonNull Account account);

}
