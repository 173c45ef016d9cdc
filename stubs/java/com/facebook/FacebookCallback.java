/*
 * Stand-in for FacebookCallback of the Facebook SDK, whose sign-in service is not rebuilt here: the
 * answer of a login.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
