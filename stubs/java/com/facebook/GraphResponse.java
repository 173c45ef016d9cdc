/*
 * Stand-in for GraphResponse of the Facebook SDK, whose Graph service is not rebuilt here: the
 * answer that comes with a GraphRequest's result. No caller reads anything from it.
 */
package com.facebook;

public final class GraphResponse {

    GraphResponse() {
    }
}
