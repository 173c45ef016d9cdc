/*
 * Holds the getToken reply; only the token and email have getters, while the name fields are read
 * directly.
 */
package com.solnonia.naviBOAT.model;

public class UserLogin {
    public String token;
    public String user_email;
    public String user_nicename;
    public String user_display_name;

    public String getEmail() {
        return user_email;
    }
    public String getToken() {
        return token;
    }
}
