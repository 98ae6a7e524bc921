/*
 * Stand-in for the app's one analytics instance of an analytics library that cannot be had here.
 */
package com.google.a.a.a;

import android.content.Context;

public class Analytics {

    private static Analytics instance;
    /** Whether the app opted out of analytics. */
    public boolean appOptOut;

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    boolean getAppOptOut() {
        return appOptOut;
    }
}
