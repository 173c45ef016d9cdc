/*
 * Callback that delivers a new subscription status as an Integer code.
 */
package com.solnonia.naviBOAT.interfaces;

public interface SubscriptionListener {
    void changeSubsStatus(Integer status);
}
