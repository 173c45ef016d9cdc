/*
 * Stand-in for FacebookException of the Facebook SDK, whose sign-in service is not rebuilt here: a
 * failed login. The stand-in's login either succeeds or is cancelled, so it never makes one.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
