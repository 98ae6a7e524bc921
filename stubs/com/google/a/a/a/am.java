/*
 * Stand-in for the usage recorder of an analytics library that cannot be had here: it records
 * nothing, it only knows whether recording is off.
 */
package com.google.a.a.a;

class am {

    private static final am instance = new am();
    private boolean off;

    static am a() {
        return instance;
    }

    /** true turns recording off, false on again. */
    void a(boolean off) {
        this.off = off;
    }
}
