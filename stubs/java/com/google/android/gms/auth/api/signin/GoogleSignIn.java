/*
 * Stand-in for GoogleSignIn of Google Play services' sign-in, which no machine here has: signs in
 * the device's own account (the first one in Android's AccountManager) instead of a Google account.
 * The sign-in intent opens DeviceAccountSignInActivity, whose result getSignedInAccountFromIntent
 * reads: the account, whose id token is "google:" followed by its e-mail, or, with no account on
 * the device, a failure with the SDK's "sign-in cancelled" code. GoogleSignInOptions and
 * GoogleSignInAccount are the real classes (play-services-base is served).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;

public final class GoogleSignIn {

    static final String EXTRA_ACCOUNT_NAME = "com.google.android.gms.auth.api.signin.ACCOUNT_NAME";
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_NAME);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        String id = String.valueOf(email.hashCode() & 0x7fffffff);
        String name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        // The served GoogleSignInAccount has no public constructor; zaa(id, idToken, email,
        // displayName, givenName, familyName, photoUrl, expirationTimeSecs, obfuscatedIdentifier,
        // grantedScopes) is its public factory (play-services-base 18.5.0, served with Play Billing).
        return Tasks.forResult(GoogleSignInAccount.zaa(id, "google:" + email, email, name, name, "", null,
                System.currentTimeMillis() / 1000 + 3600, id, new HashSet<Scope>()));
    }
}
