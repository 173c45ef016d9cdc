/*
 * Stand-in for Expected of the Mapbox Maps SDK (com.mapbox.bindgen), which is a native renderer no
 * registry serves: the answer of a map call, holding either a value or an error.
 */
package com.mapbox.bindgen;

public class Expected<E, V> {

    private final E error;
    private final V value;

    private Expected(E error, V value) {
        this.error = error;
        this.value = value;
    }

    public static <E, V> Expected<E, V> createValue(V value) {
        return new Expected<>(null, value);
    }

    public static <E, V> Expected<E, V> createError(E error) {
        return new Expected<>(error, null);
    }

    /**
     * Null when the call failed.
     */
    public V getValue() {
        return value;
    }

    /**
     * Null when the call succeeded.
     */
    public E getError() {
        return error;
    }
}
