package in.mpower.getactive.mapp.android.onboarding.on_boarding.account_selection;

import android.accounts.Account;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import in.mpower.getactive.mapp.android.onboarding.R;

/**
 * Shows one radio button per account and passes the checked account to the listener; only the
 * last checked account stays checked. The array is kept by reference; an empty array gives an
 * empty list.
 */
public class AccountsAdapter extends RecyclerView.Adapter<AccountsAdapter.AccountsViewHolder> {

	private Account[] accounts;
	private AccountSelectionListener accountSelectionListener;
	private Account selectedAccount;

	public AccountsAdapter(@NonNull Account[] accounts, @NonNull AccountSelectionListener accountSelectionListener) {
		this.accounts = accounts;
		this.accountSelectionListener = accountSelectionListener;
	}

	@NonNull
	@Override
	public AccountsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new AccountsViewHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.account_selection_radio, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull AccountsViewHolder holder, int position) {
		holder.setData(accounts[position]);
	}

	@Override
	public int getItemCount() {
		return accounts.length;
	}

	class AccountsViewHolder extends RecyclerView.ViewHolder {

		private RadioButton accountRb;

		private AccountsViewHolder(View itemView) {
			super(itemView);
			// The cast requires the root of account_selection_radio to be a RadioButton, or
			// creating a holder throws ClassCastException.
			accountRb = (RadioButton) itemView;
		}

		void setData(@NonNull final Account account) {
			accountRb.setText(account.name);
			// The listener is replaced on each bind, so a recycled button reports the account it
			// now shows; it is cleared first so that restoring the checked state reports nothing.
			// Unchecking is ignored.
			accountRb.setOnCheckedChangeListener(null);
			accountRb.setChecked(account.equals(selectedAccount));
			accountRb.setOnCheckedChangeListener((buttonView, isChecked) -> {
				if (isChecked) {
					selectedAccount = account;
					notifyDataSetChanged();
					accountSelectionListener.onAccountSelected(account);
				}
			});
		}

	}

}
