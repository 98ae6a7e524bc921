/*
 * Holds fixed integer identifiers for three raw resources, one assigned in a static initializer.
 */
package com.gallelix.ocr;

public final class RawResourceIds {

    public static final int pdf_ttf = 2131034113;
    public static final int pdf_ttx = 2131034114;
    public static final int english_trained_data;

    static {
        english_trained_data = 2131034112;
    }
}
