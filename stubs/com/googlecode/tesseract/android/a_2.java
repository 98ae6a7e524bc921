/*
 * Stand-in for the progress interface of the tess-two engine, which cannot be had here.
 */
package com.googlecode.tesseract.android;

public interface a_2 {
    /**
     * Told the percentage of the recognition done.
     */
    void a(int percent);
}
