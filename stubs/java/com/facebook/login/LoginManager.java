/*
 * Stand-in for LoginManager of the Facebook SDK, whose sign-in service is not rebuilt here: a login
 * signs in the device's own account (the first one in Android's AccountManager) and answers the
 * registered callback on the main thread with its token, or cancels when the device has no account.
 */
package com.facebook.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Stand-in plumbing (the SDK's takes an activity): what the login button calls. */
    public void logIn(final Context context, final Collection<String> permissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Account[] accounts = AccountManager.get(context).getAccounts();
                if (accounts.length == 0) {
                    callback.onCancel();
                    return;
                }
                String email = accounts[0].name;
                AccessToken token = new AccessToken(String.valueOf(email.hashCode() & 0x7fffffff), email, permissions);
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
