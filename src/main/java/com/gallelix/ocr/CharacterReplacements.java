/*
 * Holds one eagerly created instance. load fills its map, and callers read the map directly
 * through the public replacements field. isLoaded tells callers whether load has run yet.
 */
package com.gallelix.ocr;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

/**
 * The process-wide set of character replacements applied to recognised text, in key order.
 */
public class CharacterReplacements {

    private static final CharacterReplacements instance = new CharacterReplacements();

    public final Map<String, String> replacements = new TreeMap<String, String>();
    private boolean loaded = false;

    public static CharacterReplacements getInstance() {
        return instance;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Takes the set stored in the shared preferences file "name.key" (text to find, its
     * replacement) if there is one, otherwise the defaults.
     */
    public void load(Context context, String name, String key, Map<String, String> defaults) {
        Map<String, ?> stored = context.getSharedPreferences(name + "." + key, Context.MODE_PRIVATE).getAll();
        // Cleared first so that a second load replaces the set instead of mixing in old keys.
        replacements.clear();
        // Stored and default sets are never merged: if any stored entry exists, the defaults are
        // ignored.
        if (stored.isEmpty()) {
            replacements.putAll(defaults);
        } else {
            for (Map.Entry<String, ?> entry : stored.entrySet()) {
                // Values of any stored type become text, so a stored int 1 becomes "1".
                replacements.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        loaded = true;
    }
}
