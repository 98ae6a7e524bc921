/*
 * Stand-in for the hit store of an analytics library that cannot be had here: it keeps each hit
 * in memory, in order, and sends nothing.
 */
package com.google.a.a.a;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HitStore {

    public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    void putHit(Map<String, String> hit, Long hitTime, String path, boolean flag) {
        hits.add(hit);
    }
}
