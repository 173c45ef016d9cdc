/*
 * Part of the stand-in for Google Play services' sign-in, which no machine here has: the screen the
 * sign-in intent opens. It shows nothing: it answers at once with the first account in Android's
 * AccountManager, or cancels when the device has none.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DeviceAccountSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccounts();
        if (accounts.length == 0) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, accounts[0].name));
        }
        finish();
    }
}
