/*
 * Stand-in for the annotation plugin of the Mapbox Maps SDK, a native map renderer that no
 * registry serves; nothing is drawn, the managers keep what is added:
 * the base of the annotation managers: creates annotations T from options O and keeps them.
 */
package com.mapbox.maps.plugin.annotation;

import java.util.ArrayList;
import java.util.List;

public abstract class AnnotationManager<T, O> {

    private final List<T> annotations = new ArrayList<>();

    public T create(O options) {
        T annotation = build(options);
        annotations.add(annotation);
        return annotation;
    }

    protected abstract T build(O options);

    /**
     * The manager holds the annotation itself, so its changes are already kept; with nothing
     * drawn there is nothing to redraw.
     */
    public void update(T annotation) {
    }

    public void deleteAll() {
        annotations.clear();
    }
}
