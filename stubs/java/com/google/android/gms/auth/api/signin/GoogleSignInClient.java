/*
 * Stand-in for GoogleSignInClient of Google Play services' sign-in, which no machine here has: its
 * sign-in intent opens DeviceAccountSignInActivity, which signs in the device's own account. The
 * stand-in keeps no signed-in state, so signing out has nothing to clear.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(context, DeviceAccountSignInActivity.class);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
