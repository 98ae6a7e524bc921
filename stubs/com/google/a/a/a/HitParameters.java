/*
 * Stand-in for a helper of an analytics library that cannot be had here.
 */
package com.google.a.a.a;

import java.util.HashMap;
import java.util.Map;

class HitParameters {

    /** The parameters of the hit, in a map of their own. */
    static Map<String, String> from(Map<String, String> hit) {
        return new HashMap<String, String>(hit);
    }
}
