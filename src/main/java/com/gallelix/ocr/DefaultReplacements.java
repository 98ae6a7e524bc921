/*
 * A TreeMap that starts out holding one entry, so it can serve as a map of defaults.
 */
package com.gallelix.ocr;

import android.content.Context;

import java.util.TreeMap;

/**
 * The replacements used when no set is stored: "|" becomes "l".
 */
public class DefaultReplacements extends TreeMap<String, String> {

    public DefaultReplacements(Context context) {
        put("|", "l");
    }
}
