/*
 * Stand-in for the usage recorder of an analytics library that cannot be had here: it records
 * nothing, it only knows whether recording is off.
 */
package com.google.a.a.a;

class UsageRecorder {

    private static final UsageRecorder instance = new UsageRecorder();
    private boolean off;

    static UsageRecorder getInstance() {
        return instance;
    }

    /** true turns recording off, false on again. */
    void setDisableUsage(boolean off) {
        this.off = off;
    }
}
