/*
 * Stand-in for the app's one analytics instance of an analytics library that cannot be had here.
 */
package com.google.a.a.a;

import android.content.Context;

public class ao {

    private static ao instance;
    /** Whether the app opted out of analytics. */
    public boolean appOptOut;

    public static synchronized ao a(Context context) {
        if (instance == null) {
            instance = new ao();
        }
        return instance;
    }

    boolean c() {
        return appOptOut;
    }
}
