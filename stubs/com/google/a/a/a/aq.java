/*
 * Stand-in for a helper of an analytics library that cannot be had here.
 */
package com.google.a.a.a;

import java.util.HashMap;
import java.util.Map;

class aq {

    /** The hit's parameters as strings. */
    static Map<String, String> a(Map hit) {
        Map<String, String> parameters = new HashMap<String, String>();
        for (Object entry : hit.entrySet()) {
            Map.Entry parameter = (Map.Entry) entry;
            parameters.put(String.valueOf(parameter.getKey()), String.valueOf(parameter.getValue()));
        }
        return parameters;
    }
}
