/*
 * Stand-in for FacebookSdk of the Facebook SDK, whose sign-in service is not rebuilt here: gives the
 * application context. The SDK has its own content provider set it at start; the stand-in asks
 * Android's ActivityThread for the running application instead, which needs no manifest entry and
 * also works under Robolectric, which does not start manifest providers.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
