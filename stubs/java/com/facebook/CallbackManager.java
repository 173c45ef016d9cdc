/*
 * Stand-in for CallbackManager of the Facebook SDK, whose sign-in service is not rebuilt here. The
 * stand-in's login answers without an activity result, so the manager has nothing to carry.
 */
package com.facebook;

public interface CallbackManager {

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
