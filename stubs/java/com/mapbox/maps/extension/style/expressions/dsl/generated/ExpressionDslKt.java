/*
 * Stand-in for the expression DSL of the Mapbox Maps SDK (compiled from Kotlin as the static class
 * ExpressionDslKt), a native map renderer that no registry serves: builds the literal expression
 * the app passes as a query filter.
 */
package com.mapbox.maps.extension.style.expressions.dsl.generated;

import com.mapbox.bindgen.Value;

public final class ExpressionDslKt {

    private ExpressionDslKt() {
    }

    public static Value literal(boolean value) {
        return new Value(value);
    }
}
