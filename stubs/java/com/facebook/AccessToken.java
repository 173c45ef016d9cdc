/*
 * Stand-in for AccessToken of the Facebook SDK, whose sign-in service is not rebuilt here: the token
 * of the signed-in device account, "facebook:" followed by its e-mail, with the permissions asked
 * for. The current token is kept for the process; a change is told to every AccessTokenTracker.
 */
package com.facebook;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String userId;
    private final String email;
    private final Set<String> permissions;

    /** Stand-in plumbing (not the SDK's constructor): LoginManager makes the token of a device account. */
    public AccessToken(String userId, String email, Collection<String> permissions) {
        this.token = "facebook:" + email;
        this.userId = userId;
        this.email = email;
        this.permissions = new HashSet<>(permissions);
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        if (old != accessToken) {
            AccessTokenTracker.currentAccessTokenChanged(old, accessToken);
        }
    }

    public String getToken() {
        return token;
    }

    String getUserId() {
        return userId;
    }

    String getEmail() {
        return email;
    }

    Set<String> getPermissions() {
        return permissions;
    }
}
