/*
 * Helps a screen get a Google account for fitness syncing. It checks for Play services and for
 * Google-type accounts on the device, and shows a yes/no dialog when there are none. It also
 * launches the Play services account picker, whose result reaches the calling Activity's
 * onActivityResult under the request code given. The picker preselects the account named by the
 * logged-in user's profile token, but only while an account with that name is still on the device.
 * An account lookup that throws SecurityException is logged and treated as finding nothing.
 */
package in.mpower.getactive.mapp.android.activity.device.nonble.googlefit;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.utils.Assert;

public class GFitAuthUtil {

    //Prompt for user to add a google account
    //passing activity object so that the result can be handled inside calling activity
    public static void showNoGoogleAccountAlert(final Context context,
                                                final int rcSignIn) {
        // Pass an Activity here, because the Yes handler hands this same context to
        // startAccountPicker, which casts it to Activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("No Google accounts found." +
                "Do you want to add a account?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startAccountPicker(context, rcSignIn);
            }
        });
        // No only dismisses the dialog. Nothing is launched and no result is delivered.
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    //prompt for user to chose google account
    public static void startAccountPicker(Context context, int requestCode) {
        // A null context returns quietly. A context that is not an Activity fails at the cast
        // below.
        if (context == null) return;
        Account mAccount = getSelectedAccount(context);
        // Stays null when no earlier account is known, so the picker shows no confirmation text.
        String mConfirmationDescription = null;
        if (mAccount != null) {
            mConfirmationDescription = "Previously registered with "
                    + mAccount.name + ".";
        }
        // Only "com.google" account types are offered, and the true flag always shows the chooser,
        // even for a single account. A non-null mAccount is preselected.
        Intent intent = AccountPicker.newChooseAccountIntent(mAccount, null,
                new String[]{"com.google"}, true, mConfirmationDescription, null, null,
                null);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }


    //returns account selected by user during last sync
    private static Account getSelectedAccount(Context context) {
        // Returns null in three cases: nobody is logged in, the profile token is not valid, or no
        // device account has that name.
        if (AuthManager.getInstance().isLoggedIn()) {
            //retrieve account selected by user during last sync/activity
            UserProfile mUserProfile = ProfileDataManager.getInstance().getData(null);

            if (Assert.isValid(mUserProfile.getUserToken())) {
                String accountName = mUserProfile.getUserToken();

                //make sure the account exists in users device
                if (isAccountPresent(context, accountName)) {
                    // isAccountPresent looked only at Google-type accounts, but this loop scans
                    // every account and returns the first one whose name matches exactly.
                    AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
                    Account[] accountArray = accountManager.getAccounts();

                    for (Account account : accountArray) {
                        if (account.name.equals(accountName)) return account;
                    }
                }
            }
        }
        return null;
    }

    //checks to see if there are any google accounts in the user's device
    public static boolean deviceHasGoogleAccounts(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = new Account[0];
        try {
            // If the app lacks account access this throws SecurityException. The empty array set
            // above then makes the method return false.
            accounts = accountManager.getAccountsByType("com.google");
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return accounts.length >= 1;
    }

    //checks to see if the account is present on the user's device
    public static boolean isAccountPresent(Context context, String accountName) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = new Account[0];
        try {
            accounts = accountManager.getAccountsByType("com.google");
            for (int i = 0; i < accounts.length; i++) {
                // Case-sensitive exact match. accountName must not be null.
                if (accountName.equals(accounts[i].name)) return true;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean hasGPlayServices(Context context) {
        // Any result other than SUCCESS counts as unavailable, such as an update being required or
        // the service being disabled.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
